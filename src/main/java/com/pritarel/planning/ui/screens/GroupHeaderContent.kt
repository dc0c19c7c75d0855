/*
 * Renders a report group's header inside a column: the group title, then a muted summary line
 * giving the group's report count and the most recent report's date.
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

private class GroupHeaderContent(
    private val title: String,
    private val reportsInGroup: List<ActivityReport>,
    private val mostRecent: ActivityReport?,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(2.dp))
        // With no most-recent report or no date, the text ends after "most recent ", so three
        // reports give "3 reports · most recent ".
        Text(
            "${reportsInGroup.size} reports · most recent ${mostRecent?.activityDate ?: ""}",
            color = IgacMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
