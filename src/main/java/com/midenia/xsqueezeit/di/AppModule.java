/*
 * Supplies app-wide singletons to Hilt: default shared preferences, a text built from the about
 * resource, OkHttp and Retrofit builders, and a Glide request manager with default image options.
 * The builders are shared, so every injector gets the same mutable instance and must finish and
 * build it itself. Three fragment classes are bound into a class-keyed multibound map.
 */
package com.midenia.xsqueezeit.di;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.midenia.xsqueezeit.R;
import com.midenia.xsqueezeit.ui.main.ArtyFragment;
import com.midenia.xsqueezeit.ui.main.LoginDialog;
import com.midenia.xsqueezeit.ui.main.PlaylistFragment;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;
import dagger.multibindings.IntoMap;

import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@dagger.Module
@InstallIn(SingletonComponent.class)
abstract
public class AppModule {
	//region Providers
	@Singleton
	@Provides
	static SharedPreferences provideSharedPreferences(@ApplicationContext Context context) {
		return PreferenceManager.getDefaultSharedPreferences( context );
	}

	@Singleton
	@Provides
	@Named("StringApp")
	static String provideString( Application app, @ApplicationContext Context context ) {
		// Only the null branch puts a " - " separator before the about text.
		if (app == null) return "App is null :-(" + " - " + context.getString( R.string.about );
		return "App is not null :-)" + context.getString( R.string.about );
	}

	@Singleton
	@Provides
	static OkHttpClient.Builder provideOkHttpBuilder() {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		// NONE logs nothing; the redactions mask Authorization and Cookie values only if the level
		// is raised.
		logging.setLevel( HttpLoggingInterceptor.Level.NONE );
		logging.redactHeader("Authorization");
		logging.redactHeader("Cookie");
		return new OkHttpClient().newBuilder()
														 .connectTimeout(10, TimeUnit.SECONDS)
		                         .addInterceptor(logging)
		                         .readTimeout(30, TimeUnit.SECONDS);
	}

	@Singleton
	@Provides
	static Retrofit.Builder provideRetrofitInstance() {
		// No base URL is set, and Retrofit cannot build without one, so consumers must add it.
		return new Retrofit.Builder()
			.addCallAdapterFactory( RxJava2CallAdapterFactory.create() )
			.addConverterFactory( GsonConverterFactory.create() );
	}

	@Singleton
	@Provides
	static RequestManager provideGlideInstance( @ApplicationContext Context context ) {
		// The application context ties requests to the app lifecycle rather than a screen's; 60000
		// ms is 60 seconds, and the grey cover shows on failure or when the model is null.
		return Glide.with( context )
			.setDefaultRequestOptions(
				new RequestOptions()
				.fitCenter()
				.timeout(60000)
				.placeholder( R.drawable.loading_animation )
				.error( R.drawable.cover_missing_grey )
				.fallback( R.drawable.cover_missing_grey )
			);
	}
	//endregion

	@Binds
	@IntoMap
	@FragmentKey( ArtyFragment.class )
	public abstract Fragment bindArtyFragment( ArtyFragment fragment );

	/**
	 * Like the binding above, these need no body; each entry maps a concrete fragment to Fragment
	 * under its own class key.
	 */
	@Binds
	@IntoMap
	@FragmentKey( PlaylistFragment.class )
	public abstract Fragment bindPlaylistFragment( PlaylistFragment fragment );

	@Binds
	@IntoMap
	@FragmentKey( LoginDialog.class )
	public abstract Fragment bindLoginDialog( LoginDialog fragment );

}
