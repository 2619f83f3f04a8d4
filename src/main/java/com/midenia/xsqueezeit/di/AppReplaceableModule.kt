/*
 * Hilt module in the singleton component that binds the repository, dispatcher-provider and
 * environment-status interfaces to their default implementations. Each binding is marked
 * Singleton, so one instance is kept for the app's lifetime.
 */
package com.midenia.xsqueezeit.di

import android.content.Context
import com.midenia.xsqueezeit.DefaultDispatcherProvider
import com.midenia.xsqueezeit.DispatcherProvider
import com.midenia.xsqueezeit.EnvironmentStatus
import com.midenia.xsqueezeit.EnvironmentStatusImpl
import com.midenia.xsqueezeit.PlaylistRepo
import com.midenia.xsqueezeit.PlaylistRepository
import com.midenia.xsqueezeit.di.AppModule.provideOkHttpBuilder
import com.midenia.xsqueezeit.di.AppModule.provideRetrofitInstance
import com.midenia.xsqueezeit.di.AppModule.provideSharedPreferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppReplaceableModule {

    /**
     * Only the Context is injected, and it is the application context. Retrofit, the OkHttp
     * builder and SharedPreferences come from calling the AppModule provider functions directly,
     * not from Hilt parameters.
     */
    @Singleton
    @Provides
    fun providePlaylistRepository(@ApplicationContext context: Context): PlaylistRepository =
        PlaylistRepo(provideRetrofitInstance(), provideOkHttpBuilder(), provideSharedPreferences(context))

    /**
     * Supplies the default coroutine dispatcher set behind the DispatcherProvider interface.
     */
    @Singleton
    @Provides
    fun provideDispatcherProvider(): DispatcherProvider = DefaultDispatcherProvider()

    @Singleton
    @Provides
    fun provideEnvironmentStatus(): EnvironmentStatus = EnvironmentStatusImpl()
}
