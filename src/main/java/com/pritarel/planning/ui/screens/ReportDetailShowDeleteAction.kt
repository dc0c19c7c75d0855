/*
 * Opens the delete confirmation by setting its shared flag to true.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState

private class ReportDetailShowDeleteAction(
    private val showDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = true
    }
}
