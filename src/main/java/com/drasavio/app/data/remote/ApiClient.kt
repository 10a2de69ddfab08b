package com.drasavio.app.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Singleton that provides the Retrofit [ApiService] instance and the shared
 * [OkHttpClient].
 *
 * Configuration:
 * - Base URL: the system property `tevi.backend`, by default `https://api.chat-service.example/`
 * - Gson converter for JSON serialization
 * - Logging interceptor at BASIC level
 * - 30-second connect and read timeouts
 */
object ApiClient {

    /** Base URL of the backend API; every backend address (REST, socket, downloads) is built from it */
    val BASE_URL: String = System.getProperty("tevi.backend") ?: "https://api.chat-service.example/"

    /**
     * One client serves Retrofit and httpClient callers, so both share these timeouts and this
     * logging.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor().apply {
            // BASIC: logs request line + response status — avoids logging full body/auth headers
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // Only connect and read are limited here; each waits at most 30 seconds.
        OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Lazily-created Retrofit API service */
    val apiService: ApiService by lazy {
        // BASE_URL ends with a slash, so relative paths like api/login resolve beneath it.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /** Exposes the shared OkHttpClient */
    val httpClient: OkHttpClient get() = okHttpClient
}
