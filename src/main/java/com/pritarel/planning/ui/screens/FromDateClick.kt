/*
 * Opens a date picker seeded with the current from-date, stores the chosen Calendar and starts
 * search in the given coroutine scope. Every filter and result state is held here only to pass it
 * through to search, which gets the MutableState objects rather than their values.
 */
package com.pritarel.planning.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.Pillar
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** onClick lambda for the "From:" TextButton — picks a date, stores it and searches again. */
internal class FromDateClick(
    private val fromDate: MutableState<Calendar>,
    private val scope: CoroutineScope,
    private val departmentId: Int,
    private val dateFormatter: SimpleDateFormat,
    private val activityId: Int?,
    private val offset: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val reports: MutableState<List<ActivityReport>>,
    private val loadingMore: MutableState<Boolean>,
    private val toDate: MutableState<Calendar>,
    private val selectedPillar: MutableState<Pillar?>,
    private val total: MutableState<Int>,
    private val errorMessage: MutableState<String?>,
    private val context: Context,
) {
    operator fun invoke() {
        pickDate(context, fromDate.value) {
            // Set before the launch so that search, reading fromDate, sees the new date.
            fromDate.value = it
            scope.launch {
                // resetOffset = true is passed because the date range changed, while toDate,
                // pillar and activity filters go through as they stand.
                search(departmentId, dateFormatter, activityId, offset, loading, reports, loadingMore,
                    fromDate, toDate, selectedPillar, total, errorMessage, resetOffset = true)
            }
        }
    }
}
