/*
 * Builds RegisterService through its constructor with a RegisterApi taken from the provider. Each
 * get() fetches the API anew and returns a new service.
 */
package com.quadara.ai.data.network;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RegisterService_Factory implements Factory<RegisterService> {
  private final Provider<RegisterApi> apiProvider;

  private RegisterService_Factory(Provider<RegisterApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public RegisterService get() {
    return newInstance(apiProvider.get());
  }

  public static RegisterService_Factory create(Provider<RegisterApi> apiProvider) {
    return new RegisterService_Factory(apiProvider);
  }

  /**
   * Static path for callers that already hold a RegisterApi and can skip the provider.
   */
  public static RegisterService newInstance(RegisterApi api) {
    return new RegisterService(api);
  }
}
