/*
 * Builds one Retrofit client lazily, on first use of api. Its OkHttp interceptor reads the current
 * token on every request, so a later setToken applies to the next call without rebuilding the
 * client.
 */
package com.restaurant.kitchen

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one client of the backend. Its base URL is the setting "kitchen.api.url", read when the client
 * is first used. Every request after setToken carries "Authorization: Bearer <token>".
 */
object RetrofitClient {
    /**
     * This is read once, when the object is first initialised, so a later change to the property
     * has no effect.
     */
    private val baseUrl = System.getProperty("kitchen.api.url", "http://127.0.0.1:8080/api/")

    @Volatile
    private var token: String? = null

    fun setToken(token: String) {
        this.token = token
    }

    val api: KitchenApi by lazy {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                token?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }
            .build()
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(KitchenApi::class.java)
    }
}
