/*
 * Builds the app-wide network and data objects for Dagger: one Gson, an OkHttp client, and a
 * Retrofit AppApi that uses both. The client's interceptor reads the access token from
 * SqlPersistentStore on each request. The module also provides the event bus and an injector for
 * SocketService. Providers sit in the companion with @JvmStatic, so Dagger can call them as static
 * methods.
 */
package com.ralvalix.pegasus.di

import android.content.Context
import com.google.gson.Gson
import com.mivitra.lib.library.BusProvider
import com.ralvalix.pegasus.R
import com.ralvalix.pegasus.data.network.AppApi
import com.ralvalix.pegasus.data.source.db.SqlPersistentStore
import com.ralvalix.pegasus.data.source.remote.SocketService
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

@Module
abstract class DataModule {
    /**
     * Gives SocketService its own injector subcomponent, so the service can be field-injected like
     * the activities.
     */
    @ContributesAndroidInjector
    abstract fun socketService(): SocketService

    companion object {
        @Provides
        @Singleton
        @JvmStatic
        fun gson(): Gson = Gson()

        @Provides
        @Singleton
        @JvmStatic
        fun okHttpClient(store: SqlPersistentStore): OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->   // every call carries the stored access token, which retryIO refreshes
                val token = store.getAccessToken()
                // The token is read for each request, not once when the client is built, so a
                // token stored later applies to the next call. An empty token sends the request
                // untouched, with no Authorization header.
                chain.proceed(if (token.isEmpty()) chain.request() else chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        /** Every call passes its full URL (server from the store), so the base URL is only the default server. */
        @Provides
        @Singleton
        @JvmStatic
        fun appApi(context: Context, client: OkHttpClient, gson: Gson): AppApi = Retrofit.Builder()
            .baseUrl(context.getString(R.string.default_server).trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(AppApi::class.java)

        @Provides
        @JvmStatic
        fun busProvider(): BusProvider = BusProvider.getInstance()
    }
}
