/*
 * Holds the newest release's version code, name, APK URL and optional notes.
 */
package com.pritarel.planning.data

data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val notes: String? = null,
)
