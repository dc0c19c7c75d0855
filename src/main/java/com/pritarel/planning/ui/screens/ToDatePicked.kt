/*
 * Takes a Calendar already chosen in a picker, stores it as the to-date and starts search in the
 * given scope. Unlike the from-date click, it opens no picker and needs no Context; the other
 * states pass through to search unchanged.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.Pillar
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Callback for the picked "To:" date — sets toDate and searches again. */
internal class ToDatePicked(
    private val toDate: MutableState<Calendar>,
    private val scope: CoroutineScope,
    private val departmentId: Int,
    private val dateFormatter: SimpleDateFormat,
    private val activityId: Int?,
    private val offset: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val reports: MutableState<List<ActivityReport>>,
    private val loadingMore: MutableState<Boolean>,
    private val fromDate: MutableState<Calendar>,
    private val selectedPillar: MutableState<Pillar?>,
    private val total: MutableState<Int>,
    private val errorMessage: MutableState<String?>,
) {
    operator fun invoke(cal: Calendar) {
        // Assigned before the launch so that search reads the new end date from toDate.
        toDate.value = cal
        scope.launch {
            // resetOffset = true because the range changed; fromDate goes through as it stands.
            search(departmentId, dateFormatter, activityId, offset, loading, reports, loadingMore,
                fromDate, toDate, selectedPillar, total, errorMessage, resetOffset = true)
        }
    }
}
