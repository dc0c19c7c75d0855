/*
 * Renders one report's list entry inside a column: the activity title in the medium title style,
 * then a muted line with the report's date and attendance.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.ui.theme.IgacMuted

private class ReportItemContent(
    private val report: ActivityReport,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // A null title falls back to "Activity".
        Text(report.activityTitle ?: "Activity", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(2.dp))
        // A null date leaves an empty prefix and a null total shows 0, giving " · 0 attended".
        Text(
            "${report.activityDate ?: ""} · ${report.participantsTotal ?: 0} attended",
            color = IgacMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
