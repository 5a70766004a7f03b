/*
 * Builds RSAKeyStore through its constructor and pulls a SecureStorage from the provider on each
 * get(). Nothing is cached here, so any reuse comes from the component's scoping.
 */
package com.quadara.ai.data.crypto;

import com.quadara.ai.data.storage.SecureStorage;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RSAKeyStore_Factory implements Factory<RSAKeyStore> {
  private final Provider<SecureStorage> secureStorageProvider;

  private RSAKeyStore_Factory(Provider<SecureStorage> secureStorageProvider) {
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public RSAKeyStore get() {
    return newInstance(secureStorageProvider.get());
  }

  /**
   * This is the only way to obtain the factory, since the constructor is private.
   */
  public static RSAKeyStore_Factory create(Provider<SecureStorage> secureStorageProvider) {
    return new RSAKeyStore_Factory(secureStorageProvider);
  }

  public static RSAKeyStore newInstance(SecureStorage secureStorage) {
    return new RSAKeyStore(secureStorage);
  }
}
