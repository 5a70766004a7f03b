/*
 * Builds UserSession objects for Dagger from four providers: a Context, a SecureStorage, an
 * RSAKeyStore and a RegisterService. create captures the providers, get pulls one value from each
 * in that fixed order, and newInstance passes those values straight to the UserSession
 * constructor.
 */
package com.quadara.ai.domain.session;

import android.content.Context;

import com.quadara.ai.data.crypto.RSAKeyStore;
import com.quadara.ai.data.network.RegisterService;
import com.quadara.ai.data.storage.SecureStorage;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UserSession_Factory implements Factory<UserSession> {
  private final Provider<Context> contextProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private final Provider<RSAKeyStore> rsaKeyStoreProvider;

  private final Provider<RegisterService> registerServiceProvider;

  /**
   * The constructor is private, so providers come in only through create, and they are stored
   * exactly as given.
   */
  private UserSession_Factory(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider, Provider<RSAKeyStore> rsaKeyStoreProvider,
      Provider<RegisterService> registerServiceProvider) {
    this.contextProvider = contextProvider;
    this.secureStorageProvider = secureStorageProvider;
    this.rsaKeyStoreProvider = rsaKeyStoreProvider;
    this.registerServiceProvider = registerServiceProvider;
  }

  @Override
  public UserSession get() {
    // Every get call queries all four providers again and returns a new UserSession, and the
    // argument order follows newInstance's parameter list.
    return newInstance(contextProvider.get(), secureStorageProvider.get(), rsaKeyStoreProvider.get(), registerServiceProvider.get());
  }

  public static UserSession_Factory create(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider, Provider<RSAKeyStore> rsaKeyStoreProvider,
      Provider<RegisterService> registerServiceProvider) {
    return new UserSession_Factory(contextProvider, secureStorageProvider, rsaKeyStoreProvider, registerServiceProvider);
  }

  /**
   * Static entry point that builds a session from values that already exist, with no providers
   * involved.
   */
  public static UserSession newInstance(Context context, SecureStorage secureStorage,
      RSAKeyStore rsaKeyStore, RegisterService registerService) {
    return new UserSession(context, secureStorage, rsaKeyStore, registerService);
  }
}
