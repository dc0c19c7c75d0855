/*
 * Callback that writes its activity into the shared selection state that the browse, report-form
 * and back actions read.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.WorkplanActivity

private class SelectActivityAction(
    private val act: WorkplanActivity,
    private val selectedActivity: MutableState<WorkplanActivity?>,
) : () -> Unit {
    override fun invoke() {
        selectedActivity.value = act
    }
}
