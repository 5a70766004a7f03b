/*
 * Builds TranscriptionViewModel objects for Dagger from five providers: a user session, an MQTT
 * client service, an audio recorder service, a PC login service and an RSA key store. create
 * captures the providers, get reads one value from each, and newInstance hands those values to the
 * view model constructor in that same order. No instance is cached here, so every get call
 * produces a new view model.
 */
package com.quadara.ai.ui.viewmodel;

import com.quadara.ai.data.crypto.RSAKeyStore;
import com.quadara.ai.domain.audio.AudioRecorderService;
import com.quadara.ai.domain.mqtt.MQTT5ClientService;
import com.quadara.ai.domain.pclogin.PCLoginService;
import com.quadara.ai.domain.session.UserSession;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TranscriptionViewModel_Factory implements Factory<TranscriptionViewModel> {
  private final Provider<UserSession> userSessionProvider;

  private final Provider<MQTT5ClientService> mqttProvider;

  private final Provider<AudioRecorderService> audioProvider;

  private final Provider<PCLoginService> pcLoginServiceProvider;

  private final Provider<RSAKeyStore> rsaKeyStoreProvider;

  /**
   * The constructor is private, so callers must go through create, and the providers are kept
   * unchanged for later get calls.
   */
  private TranscriptionViewModel_Factory(Provider<UserSession> userSessionProvider,
      Provider<MQTT5ClientService> mqttProvider, Provider<AudioRecorderService> audioProvider,
      Provider<PCLoginService> pcLoginServiceProvider, Provider<RSAKeyStore> rsaKeyStoreProvider) {
    this.userSessionProvider = userSessionProvider;
    this.mqttProvider = mqttProvider;
    this.audioProvider = audioProvider;
    this.pcLoginServiceProvider = pcLoginServiceProvider;
    this.rsaKeyStoreProvider = rsaKeyStoreProvider;
  }

  @Override
  public TranscriptionViewModel get() {
    // The providers are read in field order, and each provider's get runs on every call, so
    // whether the services are shared is decided by the providers, not by this factory.
    return newInstance(userSessionProvider.get(), mqttProvider.get(), audioProvider.get(), pcLoginServiceProvider.get(), rsaKeyStoreProvider.get());
  }

  public static TranscriptionViewModel_Factory create(Provider<UserSession> userSessionProvider,
      Provider<MQTT5ClientService> mqttProvider, Provider<AudioRecorderService> audioProvider,
      Provider<PCLoginService> pcLoginServiceProvider,
      Provider<RSAKeyStore> rsaKeyStoreProvider) {
    return new TranscriptionViewModel_Factory(userSessionProvider, mqttProvider, audioProvider, pcLoginServiceProvider, rsaKeyStoreProvider);
  }

  /**
   * Lets callers build the view model without providers when all five dependencies already exist.
   */
  public static TranscriptionViewModel newInstance(UserSession userSession,
      MQTT5ClientService mqtt, AudioRecorderService audioRecorder, PCLoginService pcLoginService,
      RSAKeyStore rsaKeyStore) {
    return new TranscriptionViewModel(userSession, mqtt, audioRecorder, pcLoginService, rsaKeyStore);
  }
}
