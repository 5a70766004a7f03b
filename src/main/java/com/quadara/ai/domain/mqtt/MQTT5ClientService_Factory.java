/*
 * Builds MQTT5ClientService objects for Dagger from a Context provider: create wraps the provider
 * once, and each get call asks it for a Context and passes that to a new service.
 */
package com.quadara.ai.domain.mqtt;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MQTT5ClientService_Factory implements Factory<MQTT5ClientService> {
  private final Provider<Context> contextProvider;

  private MQTT5ClientService_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MQTT5ClientService get() {
    // Nothing is cached here, so every get call yields a separate service, even if the provider
    // returns the same Context.
    return newInstance(contextProvider.get());
  }

  public static MQTT5ClientService_Factory create(Provider<Context> contextProvider) {
    return new MQTT5ClientService_Factory(contextProvider);
  }

  public static MQTT5ClientService newInstance(Context context) {
    return new MQTT5ClientService(context);
  }
}
