/*
 * Back handler: a press with an activity selected only clears the selection, and with nothing
 * selected it calls onBack instead.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.WorkplanActivity

private class ClearSelectionOrBack(
    private val onBack: () -> Unit,
    private val selectedActivity: MutableState<WorkplanActivity?>,
) : () -> Unit {
    override fun invoke() {
        if (selectedActivity.value != null) {
            selectedActivity.value = null
        } else {
            onBack()
        }
    }
}
