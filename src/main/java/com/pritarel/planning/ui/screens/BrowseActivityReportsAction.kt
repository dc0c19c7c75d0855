/*
 * Callback that passes the department id plus the selected activity's id and title to the
 * activity-reports handler.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.WorkplanActivity

private class BrowseActivityReportsAction(
    private val onBrowseActivityReports: (Int, Int?, String?) -> Unit,
    private val departmentId: Int,
    private val selectedActivity: MutableState<WorkplanActivity?>,
) : () -> Unit {
    override fun invoke() {
        // The selection is read at click time, and a null selection throws.
        val act = selectedActivity.value!!
        onBrowseActivityReports(departmentId, act.id, act.title)
    }
}
