/*
 * Builds MoreViewModel objects for Dagger from a Context provider and a SecureStorage provider,
 * which create captures and get reads once per call before handing both to newInstance.
 */
package com.quadara.ai.ui.viewmodel;

import android.content.Context;

import com.quadara.ai.data.storage.SecureStorage;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MoreViewModel_Factory implements Factory<MoreViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SecureStorage> secureStorageProvider;

  private MoreViewModel_Factory(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider) {
    this.contextProvider = contextProvider;
    this.secureStorageProvider = secureStorageProvider;
  }

  @Override
  public MoreViewModel get() {
    // The Context is fetched before the SecureStorage, matching the constructor's parameter order,
    // and each call yields a new view model.
    return newInstance(contextProvider.get(), secureStorageProvider.get());
  }

  public static MoreViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SecureStorage> secureStorageProvider) {
    return new MoreViewModel_Factory(contextProvider, secureStorageProvider);
  }

  public static MoreViewModel newInstance(Context context, SecureStorage secureStorage) {
    return new MoreViewModel(context, secureStorage);
  }
}
