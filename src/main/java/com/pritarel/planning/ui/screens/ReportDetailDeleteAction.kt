/*
 * Runs a confirmed report delete. It hides the confirmation, marks deleting, and calls the delete
 * endpoint in a coroutine on the given scope. On success it sets deleted and calls onBack. A
 * server-reported failure or any thrown exception puts a message in errorMessage instead.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ReportDetailDeleteAction(
    private val scope: CoroutineScope,
    private val showDeleteConfirm: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
    private val reportId: Int,
    private val onBack: () -> Unit,
    private val deleted: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // These two flags change at once, before the coroutine starts, so the dialog closes and
        // progress shows right away.
        showDeleteConfirm.value = false
        deleting.value = true
        scope.launch {
            try {
                val response = RetrofitClient.api.deleteReport(id = reportId)
                // Deleting is cleared before unwrapping, so both the success and failure branches
                // already see it as false.
                deleting.value = false
                RetrofitClient.unwrap(response)
                    .onSuccess {
                        deleted.value = true
                        onBack()
                    }
                    .onFailure { error ->
                        errorMessage.value = error.message ?: "Could not delete the report."
                    }
            } catch (e: Exception) {
                deleting.value = false
                errorMessage.value =
                    "Could not reach the server. Check your internet connection and try again."
            }
        }
    }
}
