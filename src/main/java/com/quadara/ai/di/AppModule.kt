/*
 * Supplies app-wide singletons: an OkHttpClient with 15-second connect and read timeouts, and a
 * Retrofit over it using Gson and the configured base URL. It also supplies both API interfaces,
 * created from that Retrofit, and the RSAKeyStore over SecureStorage.
 */
package com.quadara.ai.di

import com.quadara.ai.data.config.AppConfig
import com.quadara.ai.data.crypto.RSAKeyStore
import com.quadara.ai.data.network.PCLoginApi
import com.quadara.ai.data.network.RegisterApi
import com.quadara.ai.data.storage.SecureStorage
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(AppConfig.getServerBaseUrl())
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    @Provides
    @Singleton
    fun provideRegisterApi(retrofit: Retrofit): RegisterApi = retrofit.create(RegisterApi::class.java)

    @Provides
    @Singleton
    fun providePCLoginApi(retrofit: Retrofit): PCLoginApi = retrofit.create(PCLoginApi::class.java)

    @Provides
    @Singleton
    fun provideRSAKeyStore(secureStorage: SecureStorage): RSAKeyStore = RSAKeyStore(secureStorage)
}
