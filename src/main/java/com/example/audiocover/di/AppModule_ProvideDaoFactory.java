/*
 * Supplies an AudioDao by asking the database provider for an AudioDatabase and passing it to
 * AppModule's provideDao; create() wraps the provider and get() runs the lookup.
 */
package com.example.audiocover.di;

import com.example.audiocover.data.database.AudioDao;
import com.example.audiocover.data.database.AudioDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvideDaoFactory implements Factory<AudioDao> {
  private final Provider<AudioDatabase> dbProvider;

  private AppModule_ProvideDaoFactory(Provider<AudioDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public AudioDao get() {
    return provideDao(dbProvider.get());
  }

  public static AppModule_ProvideDaoFactory create(Provider<AudioDatabase> dbProvider) {
    return new AppModule_ProvideDaoFactory(dbProvider);
  }

  public static AudioDao provideDao(AudioDatabase db) {
    // A null from the module method is rejected with an exception here instead of being passed on
    // to consumers.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDao(db));
  }
}
