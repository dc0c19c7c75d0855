/*
 * Asks UpdateChecker about builds newer than the installed version code and stores the answer in
 * the shared updateInfo state.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.BuildConfig
import com.pritarel.planning.data.AppUpdateInfo
import com.pritarel.planning.data.UpdateChecker

internal fun homeScreenUpdateCheck(updateInfo: MutableState<AppUpdateInfo?>) {

    updateInfo.value = UpdateChecker.checkForUpdate(BuildConfig.VERSION_CODE)
}
