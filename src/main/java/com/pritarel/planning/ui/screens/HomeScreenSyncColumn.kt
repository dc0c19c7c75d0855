/*
 * Renders the home screen's sync panel: connectivity, last workplan refresh, pending count, any
 * result banner and a Sync now button. Every value lives in MutableState holders owned by the
 * caller and shared with homeScreenSyncNow, which writes results back so this column recomposes.
 * Tapping the button clears both banners and marks syncing before the sync is launched in the
 * caller's scope.
 */
package com.pritarel.planning.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.planning.data.DashboardData
import com.pritarel.planning.ui.components.ErrorBanner
import com.pritarel.planning.ui.components.PrimaryButton
import com.pritarel.planning.ui.components.SuccessBanner
import com.pritarel.planning.ui.theme.IgacNavy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.HomeScreenSyncColumn(
    context: Context,
    lastSyncedAt: MutableState<Long?>,
    pendingReports: MutableState<Int>,
    syncMessage: MutableState<String?>,
    syncError: MutableState<String?>,
    syncing: MutableState<Boolean>,
    scope: CoroutineScope,
    dashboard: MutableState<DashboardData?>
) {
    Text(
        "Sync status",
        style = MaterialTheme.typography.titleMedium,
        color = IgacNavy,
        fontWeight = FontWeight.Bold
    )
    Spacer(Modifier.height(4.dp))
    Text(
        if (isOnline(context)) "Online" else "Offline",
        style = MaterialTheme.typography.bodyMedium,
        color = Color.Gray
    )
    // A null timestamp shows Never; otherwise the value is treated as epoch milliseconds and
    // formatted as day, short month, year and 24-hour time in the device locale.
    Text(
        lastSyncedAt.value?.let { "Last workplan refresh: ${SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(it))}" }
            ?: "Last workplan refresh: Never",
        style = MaterialTheme.typography.bodyMedium,
        color = Color.Gray
    )
    Text(
        "Pending reports: ${pendingReports.value}",
        style = MaterialTheme.typography.bodyMedium,
        color = Color.Gray
    )
    Spacer(Modifier.height(8.dp))
    // Each banner appears only while its message is non-null, and both are reset before every sync
    // so an old result does not stay on screen.
    syncMessage.value?.let {
        SuccessBanner(it)
        Spacer(Modifier.height(8.dp))
    }
    syncError.value?.let {
        ErrorBanner(it)
        Spacer(Modifier.height(8.dp))
    }
    PrimaryButton(
        "Sync now",
        {
            // These writes happen synchronously before the launch, so the button shows loading and
            // old banners vanish at once; homeScreenSyncNow is what sets syncing back to false.
            syncing.value = true
            syncMessage.value = null
            syncError.value = null
            scope.launch {
                homeScreenSyncNow( pendingReports,
                    lastSyncedAt,
                    syncing,
                    syncMessage,
                    dashboard,
                    syncError)
            }
        },
        loading = syncing.value
    )
}
