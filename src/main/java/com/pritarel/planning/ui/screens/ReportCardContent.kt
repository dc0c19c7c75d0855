/*
 * Draws the text of a report card inside a column: the activity title, a 2 dp gap, then a muted
 * line with the date and attendance count.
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

internal class ReportCardContent(private val report: ActivityReport) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Falls back to "Activity" when the report has no title.
        Text(text = report.activityTitle ?: "Activity", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(2.dp))
        // A null date renders as empty and a null count as 0. For example, a report with neither
        // shows " · 0 attended".
        Text(text = "${report.activityDate ?: ""} · ${report.participantsTotal ?: 0} attended", style = MaterialTheme.typography.bodyMedium, color = IgacMuted)
    }
}
