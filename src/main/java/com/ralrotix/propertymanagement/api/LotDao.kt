/*
 * Holds a single Retrofit client for the lot backend, built when LotDao is first used. It exposes
 * one call, which runs asynchronously and reports through the caller's Callback.
 */
package com.ralrotix.propertymanagement.api

import com.ralrotix.propertymanagement.base.LotResult
import com.ralrotix.propertymanagement.bean.StructResult

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object LotDao {
    const val BASE_URL = "http://lot.example/ci/"

    private val services = getServices()

    private fun getServices(): LotService {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.NONE
        // Level NONE makes both logging interceptors print nothing. Connection attempts time out
        // after 15 seconds.
        val client = OkHttpClient.Builder().addInterceptor(logging).retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS).addNetworkInterceptor(logging).build()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        return retrofit.create(LotService::class.java)
    }

    fun queryCommunityStructure(
        pid: Int,
        type: Int,
        callback: Callback<LotResult<StructResult>>
    ) {
        // The Int arguments are converted to strings. For example, pid 3 and type 1 are sent as
        // "3" and "1".
        services.queryCommunityStructure(pid.toString(), type.toString()).enqueue(callback)
    }

}
