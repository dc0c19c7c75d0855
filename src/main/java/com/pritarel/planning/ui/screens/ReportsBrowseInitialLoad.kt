package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.Pillar
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A () -> Unit so it can be handed over as a plain callback. It keeps the MutableState holders
 * rather than their values, so each call reads the current filters and offset.
 */
internal class ReportsBrowseInitialLoad(private val scope: CoroutineScope,private val departmentId: Int,private val dateFormatter: SimpleDateFormat,private val activityId: Int?,private val offset: androidx.compose.runtime.MutableState<Int>,private val loading: androidx.compose.runtime.MutableState<Boolean>,private val reports: androidx.compose.runtime.MutableState<List<ActivityReport>>,private val loadingMore: androidx.compose.runtime.MutableState<Boolean>,private val fromDate: androidx.compose.runtime.MutableState<Calendar>,private val toDate: androidx.compose.runtime.MutableState<Calendar>,private val selectedPillar: androidx.compose.runtime.MutableState<Pillar?>,private val total: androidx.compose.runtime.MutableState<Int>,private val errorMessage: androidx.compose.runtime.MutableState<String?>) : () -> Unit {
    override operator fun invoke() {
        // Every call starts a new coroutine; this class neither cancels nor waits for an earlier
        // one.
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
