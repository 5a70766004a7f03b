/*
 * Declares the injection method that ActivityC implements to fill MainActivity's fields.
 */
package com.quadara.ai;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
