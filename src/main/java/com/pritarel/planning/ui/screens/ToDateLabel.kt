/*
 * Shows the current end date as a navy "To:" label in a row, formatted with the supplied display
 * formatter.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pritarel.planning.ui.theme.IgacNavy
import java.text.SimpleDateFormat
import java.util.Calendar

internal class ToDateLabel(private val displayFormatter: SimpleDateFormat, private val toDate: MutableState<Calendar>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reads toDate.value during composition, so the label recomposes whenever that state
        // changes.
        Text(text = "To: ${displayFormatter.format(toDate.value.time)}", color = IgacNavy)
    }
}
