/*
 * Wraps a report search as a no-argument callback: invoking it launches a coroutine in the given
 * scope that calls search with the stored department, date formatter, activity id and screen
 * state, with resetOffset set to true.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.Pillar
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState holders are handed to search as the same objects, so any value search writes
 * into them shows up in the caller's state.
 */
internal class ReportsBrowseInitialLoad(private val scope: CoroutineScope,private val departmentId: Int,private val dateFormatter: SimpleDateFormat,private val activityId: Int?,private val offset: MutableState<Int>,private val loading: MutableState<Boolean>,private val reports: MutableState<List<ActivityReport>>,private val loadingMore: MutableState<Boolean>,private val fromDate: MutableState<Calendar>,private val toDate: MutableState<Calendar>,private val selectedPillar: MutableState<Pillar?>,private val total: MutableState<Int>,private val errorMessage: MutableState<String?>) : () -> Unit {
    override operator fun invoke() {
        // invoke returns at once, and the search runs later inside scope.
        scope.launch {
            search(
                departmentId,
                dateFormatter,
                activityId,
                offset,
                loading,
                reports,
                loadingMore,
                fromDate,
                toDate,
                selectedPillar,
                total,
                errorMessage,
                resetOffset = true
            )
        }
    }
}
