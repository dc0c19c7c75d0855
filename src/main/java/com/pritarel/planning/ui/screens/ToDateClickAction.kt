/*
 * Opens a date picker that starts at the current end date. When a date is chosen, it passes the
 * result to a ToDatePicked built from the same shared search state. The Context is used only to
 * show the picker.
 */
package com.pritarel.planning.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.Pillar
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope

internal class ToDateClickAction(private val toDate: MutableState<Calendar>, private val scope: CoroutineScope, private val departmentId: Int, private val dateFormatter: SimpleDateFormat, private val activityId: Int?, private val offset: MutableState<Int>, private val loading: MutableState<Boolean>, private val reports: MutableState<List<ActivityReport>>, private val loadingMore: MutableState<Boolean>, private val fromDate: MutableState<Calendar>, private val selectedPillar: MutableState<Pillar?>, private val total: MutableState<Int>, private val errorMessage: MutableState<String?>, private val context: Context) : () -> Unit {
    /**
     * A new ToDatePicked is built on each click. It receives the MutableState holders themselves,
     * not snapshots of their values, so state changed after the click is still reachable when the
     * date arrives.
     */
    override fun invoke() = pickDate(
        context,
        toDate.value,
        ToDatePicked(toDate, scope, departmentId, dateFormatter, activityId, offset, loading, reports, loadingMore, fromDate, selectedPillar, total, errorMessage)::invoke
    )
}
