/*
 * Gives Hilt's singleton component one Room database, the DAO taken from it, and the repository
 * binding, so each is built once and shared by every injection site.
 */
package com.example.audiocover.di

import android.content.Context
import androidx.room.Room
import com.example.audiocover.data.database.AudioDao
import com.example.audiocover.data.database.AudioDatabase
import com.example.audiocover.data.repository.AudioRepositoryImpl
import com.example.audiocover.domain.repository.AudioRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AudioDatabase {
        // With destructive fallback, a schema version change that has no migration drops and
        // recreates the tables, so stored rows are lost.
        return Room.databaseBuilder(
            context,
            AudioDatabase::class.java,
            "audiocover_db"
        ).fallbackToDestructiveMigration().build()
    }

    @Provides
    @Singleton
    fun provideDao(db: AudioDatabase): AudioDao {
        return db.audioDao()
    }

    @Provides
    @Singleton
    fun provideRepository(impl: AudioRepositoryImpl): AudioRepository {
        // Returning the injected implementation binds the domain interface to it, so consumers
        // depend only on AudioRepository.
        return impl
    }
}
