/*
 * Shows a gray note with the offline report count, read from shared state so it redraws whenever
 * the count changes.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
fun ColumnScope.HomeScreenPendingText( pendingReports: MutableState<Int>) {
    // The plural s is dropped only at exactly 1, giving "1 report" but "0 reports" and "2
    // reports".
    Text(
        "${pendingReports.value} report${if (pendingReports.value == 1) "" else "s"} saved offline and waiting to sync.",
        style = MaterialTheme.typography.bodyMedium,
        color = Color.Gray
    )
}
