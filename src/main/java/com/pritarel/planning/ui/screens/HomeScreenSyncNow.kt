/*
 * Runs one sync through SyncManager and turns its summary into UI state. Pending count and last
 * refresh time are reloaded from OfflineStore whatever the outcome. Then either a success message
 * is set and the dashboard reloaded, or an error message is set.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.DashboardData
import com.pritarel.planning.data.OfflineStore
import com.pritarel.planning.data.SyncManager

internal suspend fun homeScreenSyncNow(
    pendingReports: MutableState<Int>,
    lastSyncedAt: MutableState<Long?>,
    syncing: MutableState<Boolean>,
    syncMessage: MutableState<String?>,
    dashboard: MutableState<DashboardData?>,
    syncError: MutableState<String?>
) {
    val summary = SyncManager.syncNow()
    pendingReports.value = OfflineStore.pendingReportCount()
    lastSyncedAt.value = OfflineStore.getLatestWorkplanUpdatedAt()
    // Cleared before branching, so loading stops on success and failure alike.
    syncing.value = false
    if (summary.successful) {
        syncMessage.value = buildString {
            append("Sync completed. ")
            append(summary.refreshedDepartments)
            append(" department workplan")
            append(if (summary.refreshedDepartments == 1) "" else "s")
            append(" refreshed; ")
            append(summary.syncedReports)
            append(" pending report")
            append(if (summary.syncedReports == 1) "" else "s")
            append(" uploaded.")
        }
        loadDashboard(dashboard)
    } else {
        syncError.value = buildString {
            if (summary.refreshedDepartments > 0) {
                append(summary.refreshedDepartments)
                append(" workplan(s) refreshed. ")
            }
            // Only the first error is shown, and a missing or blank one falls back to the generic
            // text; for example, 2 refreshed with no error text gives "2 workplan(s) refreshed.
            // Sync could not be completed...".
            append(summary.errors.firstOrNull().orEmpty().ifBlank {
                "Sync could not be completed. Check your connection and try again."
            })
        }
    }
}
