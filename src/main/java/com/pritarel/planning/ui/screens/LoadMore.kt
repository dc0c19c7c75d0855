/*
 * Fetches another page of activity reports by calling search with the same shared filter, paging
 * and status state that a new search uses.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.Pillar
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Passes false as the final search argument, whereas PillarSelected passes true, so the two calls
 * differ only in that flag.
 */
internal suspend fun loadMore(departmentId: Int, dateFormatter: SimpleDateFormat, activityId: Int?, offset: MutableState<Int>, loading: MutableState<Boolean>, reports: MutableState<List<ActivityReport>>, loadingMore: MutableState<Boolean>, fromDate: MutableState<Calendar>, toDate: MutableState<Calendar>, selectedPillar: MutableState<Pillar?>, total: MutableState<Int>, errorMessage: MutableState<String?>) = search(departmentId, dateFormatter, activityId, offset, loading, reports, loadingMore, fromDate, toDate, selectedPillar, total, errorMessage, false)
