/*
 * Creates TrimAudioUseCase objects, each built with an AudioRepository pulled from
 * repositoryProvider when get() runs.
 */
package com.example.audiocover.domain.usecase;

import com.example.audiocover.domain.repository.AudioRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TrimAudioUseCase_Factory implements Factory<TrimAudioUseCase> {
  private final Provider<AudioRepository> repositoryProvider;

  private TrimAudioUseCase_Factory(Provider<AudioRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TrimAudioUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  /**
   * The private constructor leaves this static method as the way to obtain a factory; it stores
   * the provider without calling it.
   */
  public static TrimAudioUseCase_Factory create(Provider<AudioRepository> repositoryProvider) {
    return new TrimAudioUseCase_Factory(repositoryProvider);
  }

  public static TrimAudioUseCase newInstance(AudioRepository repository) {
    return new TrimAudioUseCase(repository);
  }
}
