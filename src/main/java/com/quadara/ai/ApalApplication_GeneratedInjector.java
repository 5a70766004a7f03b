/*
 * Declares the single injection method that SingletonC implements for ApalApplication.
 */
package com.quadara.ai;

public interface ApalApplication_GeneratedInjector {
  void injectApalApplication(ApalApplication apalApplication);
}
