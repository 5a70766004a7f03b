/*
 * Gives the lazy class key of MoreViewModel's binding as a class-name string.
 */
package com.quadara.ai.ui.viewmodel;

public final class MoreViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MoreViewModel keepFieldType;

  public static String lazyClassKeyName = "com.quadara.ai.ui.viewmodel.MoreViewModel";
}
