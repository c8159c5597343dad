/*
 * Keeps the string form of the @LazyClassKey used by BindsModule.binds, the ViewModel's qualified
 * class name.
 */
package com.example.audiocover.presentation.viewmodel;

public final class AudioCoverViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AudioCoverViewModel keepFieldType = null;

  public static String lazyClassKeyName = "com.example.audiocover.presentation.viewmodel.AudioCoverViewModel";
}
