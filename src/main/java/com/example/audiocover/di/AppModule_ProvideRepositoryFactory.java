/*
 * Exposes AudioRepositoryImpl under the AudioRepository interface: get() takes an impl from its
 * provider and passes it through AppModule's provideRepository, so consumers that depend on the
 * interface receive whatever that method returns.
 */
package com.example.audiocover.di;

import com.example.audiocover.data.repository.AudioRepositoryImpl;
import com.example.audiocover.domain.repository.AudioRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideRepositoryFactory implements Factory<AudioRepository> {
  private final Provider<AudioRepositoryImpl> implProvider;

  private AppModule_ProvideRepositoryFactory(Provider<AudioRepositoryImpl> implProvider) {
    this.implProvider = implProvider;
  }

  @Override
  public AudioRepository get() {
    return provideRepository(implProvider.get());
  }

  public static AppModule_ProvideRepositoryFactory create(
      Provider<AudioRepositoryImpl> implProvider) {
    return new AppModule_ProvideRepositoryFactory(implProvider);
  }

  public static AudioRepository provideRepository(AudioRepositoryImpl impl) {
    // Throws if the module method returns null, so AudioRepository consumers never receive null
    // from this path.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideRepository(impl));
  }
}
