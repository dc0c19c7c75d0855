/*
 * Renders the from-date as navy text using displayFormatter; reading fromDate.value here lets
 * Compose redraw it when the date changes.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pritarel.planning.ui.theme.IgacNavy
import java.text.SimpleDateFormat
import java.util.Calendar

/** Label showing current from-date inside the "From:" TextButton. */
internal class FromDateLabel(
    private val displayFormatter: SimpleDateFormat,
    private val fromDate: MutableState<Calendar>,
) {
    /**
     * Takes the RowScope as an argument because it is called inside the button's row content.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Text("From: ${displayFormatter.format(fromDate.value.time)}", color = IgacNavy)
    }
}
