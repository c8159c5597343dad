/*
 * Supplies the Boolean for KeyModule's map entry by delegating to KeyModule.provide(), which
 * always returns true.
 */
package com.example.audiocover.presentation.viewmodel;

import dagger.internal.Factory;

public final class AudioCoverViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AudioCoverViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // Returns one shared instance, created lazily by the holder class on first use; sharing works
    // because the factory has no state.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AudioCoverViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final AudioCoverViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AudioCoverViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
