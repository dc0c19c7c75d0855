/*
 * Handles a pillar choice by writing it to the shared selectedPillar state and then launching
 * search in the supplied coroutine scope. The write happens before the launch, so the search,
 * which is handed the same selectedPillar holder, sees the new pillar.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.Pillar
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PillarSelected(private val scope: CoroutineScope, private val selectedPillar: MutableState<Pillar?>, private val departmentId: Int, private val dateFormatter: SimpleDateFormat, private val activityId: Int?, private val offset: MutableState<Int>, private val loading: MutableState<Boolean>, private val reports: MutableState<List<ActivityReport>>, private val loadingMore: MutableState<Boolean>, private val fromDate: MutableState<Calendar>, private val toDate: MutableState<Calendar>, private val total: MutableState<Int>, private val errorMessage: MutableState<String?>) : (Pillar?) -> Unit {
    override fun invoke(pillar: Pillar?) {
        selectedPillar.value = pillar
        // The launch returns at once, so invoke finishes before the search does. The final
        // argument is true here, unlike the false passed by loadMore.
        scope.launch { search(departmentId, dateFormatter, activityId, offset, loading, reports, loadingMore, fromDate, toDate, selectedPillar, total, errorMessage, true) }
    }
}
