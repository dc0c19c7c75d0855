package com.pritarel.planning.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the bearer token and the viewed year scope to every request,
 * so individual call sites never have to repeat them.
 *
 * The year scope is sent as the `year_id` query parameter.
 */
internal class AuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val urlBuilder = original.url.newBuilder()
        // Added only while a year is viewed; addQueryParameter appends, so an existing year_id
        // would repeat.
        SessionManager.getViewYearId()?.let { urlBuilder.addQueryParameter("year_id", it.toString()) }

        val builder = original.newBuilder().url(urlBuilder.build())
        val token = SessionManager.getToken()
        // A null or blank token sends no Authorization header instead of an empty Bearer value.
        if (!token.isNullOrBlank()) {
            builder.addHeader("Authorization", "Bearer $token")
        }

        return chain.proceed(builder.build())
    }
}
