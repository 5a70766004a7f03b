/*
 * Registers TranscriptionViewModel with Hilt's view-model maps. BindsModule binds the instance
 * into the map keyed by the class, and KeyModule marks the same class in the key set.
 */
package com.quadara.ai.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TranscriptionViewModel_HiltModules {
  private TranscriptionViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TranscriptionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TranscriptionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TranscriptionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The returned value is a fixed marker, and the map key carries the meaning.
      return true;
    }
  }
}
