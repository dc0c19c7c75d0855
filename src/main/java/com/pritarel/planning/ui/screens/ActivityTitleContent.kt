/*
 * Renders an activity heading inside a column: the title in the medium title style, optionally
 * followed by a pillar chip.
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
import com.pritarel.planning.data.WorkplanActivity
import com.pritarel.planning.ui.components.IgacChip

private class ActivityTitleContent(
    private val act: WorkplanActivity,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Text(act.title, style = MaterialTheme.typography.titleMedium)
        // A null, empty or whitespace-only pillar name skips both the 6dp spacer and the chip, so
        // no gap is left.
        act.pillarName?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            IgacChip(it)
        }
    }
}
