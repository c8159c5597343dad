/*
 * Builds AudioRepositoryImpl objects from three providers: an AudioDao, a BillingManager and an
 * Android Context. get() pulls one value from each provider in that order and passes them to
 * newInstance, which calls the constructor. The constructor is private, so create() is how callers
 * obtain the factory.
 */
package com.example.audiocover.data.repository;

import android.content.Context;

import com.example.audiocover.data.database.AudioDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioRepositoryImpl_Factory implements Factory<AudioRepositoryImpl> {
  private final Provider<AudioDao> audioDaoProvider;

  private final Provider<BillingManager> billingManagerProvider;

  private final Provider<Context> contextProvider;

  private AudioRepositoryImpl_Factory(Provider<AudioDao> audioDaoProvider,
      Provider<BillingManager> billingManagerProvider, Provider<Context> contextProvider) {
    this.audioDaoProvider = audioDaoProvider;
    this.billingManagerProvider = billingManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AudioRepositoryImpl get() {
    // Each call constructs a new repository; whether its dependencies are shared instances is up
    // to the providers.
    return newInstance(audioDaoProvider.get(), billingManagerProvider.get(), contextProvider.get());
  }

  public static AudioRepositoryImpl_Factory create(Provider<AudioDao> audioDaoProvider,
      Provider<BillingManager> billingManagerProvider, Provider<Context> contextProvider) {
    return new AudioRepositoryImpl_Factory(audioDaoProvider, billingManagerProvider, contextProvider);
  }

  public static AudioRepositoryImpl newInstance(AudioDao audioDao, BillingManager billingManager,
      Context context) {
    return new AudioRepositoryImpl(audioDao, billingManager, context);
  }
}
