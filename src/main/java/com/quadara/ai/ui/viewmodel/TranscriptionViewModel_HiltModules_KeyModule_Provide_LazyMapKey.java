/*
 * Gives the lazy class key of TranscriptionViewModel's key-set entry as a class-name string.
 */
package com.quadara.ai.ui.viewmodel;

public final class TranscriptionViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TranscriptionViewModel keepFieldType;

  public static String lazyClassKeyName = "com.quadara.ai.ui.viewmodel.TranscriptionViewModel";
}
