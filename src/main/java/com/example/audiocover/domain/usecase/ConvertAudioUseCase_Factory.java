/*
 * Constructs ConvertAudioUseCase objects around an AudioRepository taken from the provider held in
 * repositoryProvider.
 */
package com.example.audiocover.domain.usecase;

import com.example.audiocover.domain.repository.AudioRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConvertAudioUseCase_Factory implements Factory<ConvertAudioUseCase> {
  private final Provider<AudioRepository> repositoryProvider;

  private ConvertAudioUseCase_Factory(Provider<AudioRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public ConvertAudioUseCase get() {
    // The repository is fetched when get() runs, not when the factory is created, so each call
    // sees whatever the provider yields then and returns a new use case.
    return newInstance(repositoryProvider.get());
  }

  public static ConvertAudioUseCase_Factory create(Provider<AudioRepository> repositoryProvider) {
    return new ConvertAudioUseCase_Factory(repositoryProvider);
  }

  public static ConvertAudioUseCase newInstance(AudioRepository repository) {
    return new ConvertAudioUseCase(repository);
  }
}
