/*
 * Assembles AudioCoverViewModel instances from six providers: the AudioRepository, four use cases
 * for converting, trimming, editing metadata and listing local audio files, and an Android
 * Context. create() stores the providers. get() resolves each one once, in constructor order, and
 * forwards the values to newInstance, which calls the ViewModel constructor. The factory keeps no
 * other state, so a single instance can serve many get() calls.
 */
package com.example.audiocover.presentation.viewmodel;

import android.content.Context;

import com.example.audiocover.domain.repository.AudioRepository;
import com.example.audiocover.domain.usecase.ConvertAudioUseCase;
import com.example.audiocover.domain.usecase.EditMetadataUseCase;
import com.example.audiocover.domain.usecase.GetLocalAudioFilesUseCase;
import com.example.audiocover.domain.usecase.TrimAudioUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioCoverViewModel_Factory implements Factory<AudioCoverViewModel> {
  private final Provider<AudioRepository> repositoryProvider;

  private final Provider<ConvertAudioUseCase> convertAudioUseCaseProvider;

  private final Provider<TrimAudioUseCase> trimAudioUseCaseProvider;

  private final Provider<EditMetadataUseCase> editMetadataUseCaseProvider;

  private final Provider<GetLocalAudioFilesUseCase> getLocalAudioFilesUseCaseProvider;

  private final Provider<Context> contextProvider;

  /**
   * The parameter order here, in create() and in newInstance() follows the ViewModel constructor.
   * All six types differ, so a swapped argument fails to compile, but new parameters must be added
   * at the same position in all three places.
   */
  private AudioCoverViewModel_Factory(Provider<AudioRepository> repositoryProvider,
      Provider<ConvertAudioUseCase> convertAudioUseCaseProvider,
      Provider<TrimAudioUseCase> trimAudioUseCaseProvider,
      Provider<EditMetadataUseCase> editMetadataUseCaseProvider,
      Provider<GetLocalAudioFilesUseCase> getLocalAudioFilesUseCaseProvider,
      Provider<Context> contextProvider) {
    this.repositoryProvider = repositoryProvider;
    this.convertAudioUseCaseProvider = convertAudioUseCaseProvider;
    this.trimAudioUseCaseProvider = trimAudioUseCaseProvider;
    this.editMetadataUseCaseProvider = editMetadataUseCaseProvider;
    this.getLocalAudioFilesUseCaseProvider = getLocalAudioFilesUseCaseProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioCoverViewModel get() {
    // Java evaluates these arguments left to right, so a provider that throws stops construction
    // before any later provider is asked for a value.
    return newInstance(repositoryProvider.get(), convertAudioUseCaseProvider.get(), trimAudioUseCaseProvider.get(), editMetadataUseCaseProvider.get(), getLocalAudioFilesUseCaseProvider.get(), contextProvider.get());
  }

  public static AudioCoverViewModel_Factory create(Provider<AudioRepository> repositoryProvider,
      Provider<ConvertAudioUseCase> convertAudioUseCaseProvider,
      Provider<TrimAudioUseCase> trimAudioUseCaseProvider,
      Provider<EditMetadataUseCase> editMetadataUseCaseProvider,
      Provider<GetLocalAudioFilesUseCase> getLocalAudioFilesUseCaseProvider,
      Provider<Context> contextProvider) {
    return new AudioCoverViewModel_Factory(repositoryProvider, convertAudioUseCaseProvider, trimAudioUseCaseProvider, editMetadataUseCaseProvider, getLocalAudioFilesUseCaseProvider, contextProvider);
  }

  public static AudioCoverViewModel newInstance(AudioRepository repository,
      ConvertAudioUseCase convertAudioUseCase, TrimAudioUseCase trimAudioUseCase,
      EditMetadataUseCase editMetadataUseCase,
      GetLocalAudioFilesUseCase getLocalAudioFilesUseCase, Context context) {
    // Code outside Dagger can call this to build the ViewModel with dependencies it creates
    // itself.
    return new AudioCoverViewModel(repository, convertAudioUseCase, trimAudioUseCase, editMetadataUseCase, getLocalAudioFilesUseCase, context);
  }
}
