package com.pritarel.planning.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pritarel.planning.ui.theme.IgacNavy
import java.text.SimpleDateFormat
import java.util.Calendar

internal class ToDateLabel(private val displayFormatter: SimpleDateFormat, private val toDate: MutableState<Calendar>) : (RowScope, Composer, Int) -> Unit {
    @Composable
    override fun invoke(`$this$TextButton`: RowScope, `$composer`: Composer, `$changed`: Int) {
        // Skip when the inputs are unchanged and the composer allows skipping
        if (((`$changed` and 0x51) != 16 || !`$composer`.skipping)) {
            // Tracing only runs while a trace is recording; each traceEventStart must pair with
            // the traceEventEnd below.
            if (isTraceInProgress()) traceEventStart(1429803947, `$changed`, -1, "com.pritarel.planning.ui.screens.ReportsBrowseScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ReportsBrowseScreen.kt:162)")
            // Reading toDate.value here makes this label recompose whenever the end date changes.
            Text(text = "To: ${displayFormatter.format(toDate.value.time)}", color = IgacNavy)
            if (isTraceInProgress()) traceEventEnd()
        } else `$composer`.skipToGroupEnd()
    }
}
