/*
 * Supplies PCLoginApi by handing a Retrofit instance from the provider to AppModule's provide
 * method and checking the result for null.
 */
package com.quadara.ai.di;

import com.quadara.ai.data.network.PCLoginApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class AppModule_ProvidePCLoginApiFactory implements Factory<PCLoginApi> {
  private final Provider<Retrofit> retrofitProvider;

  private AppModule_ProvidePCLoginApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PCLoginApi get() {
    // Pulls a Retrofit on every call, so the API object is recreated unless the component caches
    // this binding.
    return providePCLoginApi(retrofitProvider.get());
  }

  public static AppModule_ProvidePCLoginApiFactory create(Provider<Retrofit> retrofitProvider) {
    return new AppModule_ProvidePCLoginApiFactory(retrofitProvider);
  }

  /**
   * A null from the module method throws NullPointerException here.
   */
  public static PCLoginApi providePCLoginApi(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.providePCLoginApi(retrofit));
  }
}
