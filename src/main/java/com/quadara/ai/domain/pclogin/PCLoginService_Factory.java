/*
 * Builds PCLoginService objects for Dagger: create stores a PCLoginApi provider, and each get call
 * fetches an API object from it and passes it to a new service.
 */
package com.quadara.ai.domain.pclogin;

import com.quadara.ai.data.network.PCLoginApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PCLoginService_Factory implements Factory<PCLoginService> {
  private final Provider<PCLoginApi> apiProvider;

  private PCLoginService_Factory(Provider<PCLoginApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public PCLoginService get() {
    // Each call returns a new service, so two get calls give two distinct instances.
    return newInstance(apiProvider.get());
  }

  public static PCLoginService_Factory create(Provider<PCLoginApi> apiProvider) {
    return new PCLoginService_Factory(apiProvider);
  }

  public static PCLoginService newInstance(PCLoginApi api) {
    return new PCLoginService(api);
  }
}
