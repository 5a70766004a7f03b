/*
 * Supplies RegisterApi by passing a provider-supplied Retrofit to AppModule's provide method.
 * RegisterService_Factory consumes this type as its dependency.
 */
package com.quadara.ai.di;

import com.quadara.ai.data.network.RegisterApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class AppModule_ProvideRegisterApiFactory implements Factory<RegisterApi> {
  private final Provider<Retrofit> retrofitProvider;

  private AppModule_ProvideRegisterApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public RegisterApi get() {
    // A fresh Retrofit lookup and module call happen on every get().
    return provideRegisterApi(retrofitProvider.get());
  }

  public static AppModule_ProvideRegisterApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvideRegisterApiFactory(retrofitProvider);
  }

  public static RegisterApi provideRegisterApi(Retrofit retrofit) {
    // Rejects a null result from the module with NullPointerException.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRegisterApi(retrofit));
  }
}
