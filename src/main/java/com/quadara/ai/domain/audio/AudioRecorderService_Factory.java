/*
 * Supplies AudioRecorderService objects to Dagger: create always hands back one shared factory
 * object, built lazily the first time the holder class loads, and each get call builds a fresh
 * service with no dependencies.
 */
package com.quadara.ai.domain.audio;

import dagger.internal.Factory;

public final class AudioRecorderService_Factory implements Factory<AudioRecorderService> {
  @Override
  public AudioRecorderService get() {
    return newInstance();
  }

  public static AudioRecorderService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AudioRecorderService newInstance() {
    return new AudioRecorderService();
  }

  private static final class InstanceHolder {
    static final AudioRecorderService_Factory INSTANCE = new AudioRecorderService_Factory();
  }
}
