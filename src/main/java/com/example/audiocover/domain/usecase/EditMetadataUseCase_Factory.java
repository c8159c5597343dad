/*
 * Builds EditMetadataUseCase instances, each wrapping one AudioRepository obtained from the stored
 * provider; create() is the entry point because the constructor is private.
 */
package com.example.audiocover.domain.usecase;

import com.example.audiocover.domain.repository.AudioRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EditMetadataUseCase_Factory implements Factory<EditMetadataUseCase> {
  private final Provider<AudioRepository> repositoryProvider;

  private EditMetadataUseCase_Factory(Provider<AudioRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public EditMetadataUseCase get() {
    return newInstance(repositoryProvider.get());
  }

  public static EditMetadataUseCase_Factory create(Provider<AudioRepository> repositoryProvider) {
    return new EditMetadataUseCase_Factory(repositoryProvider);
  }

  /**
   * Static, so callers that already hold an AudioRepository can build the use case without a
   * factory or a provider.
   */
  public static EditMetadataUseCase newInstance(AudioRepository repository) {
    return new EditMetadataUseCase(repository);
  }
}
