/*
 * Produces GetLocalAudioFilesUseCase objects: get() asks the repository provider for an
 * AudioRepository, and newInstance passes it to the constructor.
 */
package com.example.audiocover.domain.usecase;

import com.example.audiocover.domain.repository.AudioRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GetLocalAudioFilesUseCase_Factory implements Factory<GetLocalAudioFilesUseCase> {
  private final Provider<AudioRepository> repositoryProvider;

  private GetLocalAudioFilesUseCase_Factory(Provider<AudioRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public GetLocalAudioFilesUseCase get() {
    // Nothing is cached here; every get() returns a new use case, while whether the repository is
    // the same object across calls depends on the provider.
    return newInstance(repositoryProvider.get());
  }

  public static GetLocalAudioFilesUseCase_Factory create(
      Provider<AudioRepository> repositoryProvider) {
    return new GetLocalAudioFilesUseCase_Factory(repositoryProvider);
  }

  public static GetLocalAudioFilesUseCase newInstance(AudioRepository repository) {
    return new GetLocalAudioFilesUseCase(repository);
  }
}
