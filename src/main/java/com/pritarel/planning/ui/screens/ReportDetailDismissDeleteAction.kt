/*
 * Closes the delete confirmation by clearing its shared flag; no request is sent.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState

private class ReportDetailDismissDeleteAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
