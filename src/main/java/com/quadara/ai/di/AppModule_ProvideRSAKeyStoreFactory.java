/*
 * Supplies RSAKeyStore through AppModule's provide method rather than the constructor call
 * RSAKeyStore_Factory uses. A SecureStorage comes from the provider on each get().
 */
package com.quadara.ai.di;

import com.quadara.ai.data.crypto.RSAKeyStore;
import com.quadara.ai.data.storage.SecureStorage;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideRSAKeyStoreFactory implements Factory<RSAKeyStore> {
  private final Provider<SecureStorage> secureStorageProvider;

  private AppModule_ProvideRSAKeyStoreFactory(Provider<SecureStorage> secureStorageProvider) {
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public RSAKeyStore get() {
    return provideRSAKeyStore(secureStorageProvider.get());
  }

  /**
   * This is the only entry point, because the private constructor keeps callers on this method.
   */
  public static AppModule_ProvideRSAKeyStoreFactory create(
      Provider<SecureStorage> secureStorageProvider) {
    return new AppModule_ProvideRSAKeyStoreFactory(secureStorageProvider);
  }

  public static RSAKeyStore provideRSAKeyStore(SecureStorage secureStorage) {
    // Throws NullPointerException if the module returns null.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRSAKeyStore(secureStorage));
  }
}
