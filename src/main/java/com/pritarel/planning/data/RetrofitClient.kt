package com.pritarel.planning.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One Retrofit client for the server. The server's address is the `igac.server` system property,
 * read each time [api] is asked for, so pointing it elsewhere takes effect on the next call.
 */
object RetrofitClient {
    const val DEFAULT_SERVER_URL = "https://updates.example/api/"

    // The server speaks snake_case JSON, e.g. department_id for departmentId.
    private val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    private var built: Pair<String, IgacApiService>? = null

    fun serverUrl(): String = System.getProperty("igac.server") ?: DEFAULT_SERVER_URL

    val api: IgacApiService
        @Synchronized get() {
            val url = serverUrl()
            built?.let { (builtUrl, service) -> if (builtUrl == url) return service }
            val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor()).build()
            val service = Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(IgacApiService::class.java)
            built = url to service
            return service
        }

    /** Success needs HTTP 2xx and an envelope with success and data; else the envelope's error. */
    fun <T> unwrap(response: Response<ApiEnvelope<T>>): Result<T> {
        val body = response.body()
        val data = body?.data
        if (response.isSuccessful && body != null && body.success && data != null) return Result.success(data)
        // An error status carries its envelope in the error body.
        val error = body?.error ?: try {
            response.errorBody()?.string()?.let { gson.fromJson(it, ApiEnvelope::class.java)?.error }
        } catch (_: Exception) {
            null
        }
        return Result.failure(Exception(error ?: "Request failed (HTTP ${response.code()})."))
    }
}
