/*
 * Registers AudioCoverViewModel with Hilt's ViewModel multibindings. BindsModule puts the
 * ViewModel into a map keyed by its class, and KeyModule adds a true entry under the same key in a
 * map of booleans.
 */
package com.example.audiocover.presentation.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class AudioCoverViewModel_HiltModules {
  private AudioCoverViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AudioCoverViewModel.class)
    public abstract ViewModel binds(AudioCoverViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AudioCoverViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
