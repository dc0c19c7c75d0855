package com.pritarel.planning.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Thin OkHttp client that reads the server's version file to find out
 * whether a newer app build is available.
 */
object UpdateChecker {

    // Served beside the API, under the server address RetrofitClient reads.
    private const val VERSION_PATH = "apks/version.json"

    private val client = OkHttpClient.Builder().build()
    /**
     * Maps JSON keys such as latest_version_code onto latestVersionCode.
     */
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    /** @return [AppUpdateInfo] if a newer build is available, else null. */
    fun checkForUpdate(currentVersionCode: Int): AppUpdateInfo? {
        return try {
            val request = Request.Builder().url(RetrofitClient.serverUrl() + VERSION_PATH).build()
            // execute blocks the calling thread. use closes the response on every path.
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val text = resp.body?.string() ?: return null
                val remote = gson.fromJson(text, AppUpdateInfo::class.java) ?: return null
                // Only a strictly higher code counts. With current 12, a remote 12 gives null and
                // 13 gives the info.
                if (remote.latestVersionCode <= currentVersionCode) null else remote
            }
        } catch (e: Exception) {
            null
        }
    }
}
