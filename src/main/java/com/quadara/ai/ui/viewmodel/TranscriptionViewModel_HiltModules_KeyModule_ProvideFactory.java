/*
 * Exposes KeyModule's constant key-set flag for TranscriptionViewModel as a Dagger factory. One
 * shared instance is created lazily through the holder class, and get and provide both return the
 * flag from KeyModule.
 */
package com.quadara.ai.ui.viewmodel;

import dagger.internal.Factory;

public final class TranscriptionViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TranscriptionViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TranscriptionViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final TranscriptionViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TranscriptionViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
