/*
 * A click handler usable wherever a () -> Unit is expected. It opens the update's APK URL through
 * an ACTION_VIEW intent, with the installed version code appended as the vc query parameter.
 */
package com.pritarel.planning.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pritarel.planning.BuildConfig
import com.pritarel.planning.data.AppUpdateInfo

class HomeScreenUpdateOpen(
    private val update: AppUpdateInfo,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val uri = update.apkUrl + "?vc=${BuildConfig.VERSION_CODE}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        context.startActivity(intent)
    }
}
