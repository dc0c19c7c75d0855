/*
 * Starts a manual refresh of one department's workplan data, exposed as a no-argument callback. It
 * holds the screen's shared state holders, the department and the initial workplan activity id,
 * and hands all of them to refreshThisDepartment with manualRefresh set to true. The work runs in
 * a coroutine on the given scope, so the refresh finishes after invoke has returned.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.Pillar
import com.pritarel.planning.data.UserDept
import com.pritarel.planning.data.WorkplanActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LaunchThisDepartmentRefresh(
    private val scope: CoroutineScope,
    private val department: UserDept,
    private val syncingWorkplan: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val pillars: MutableState<List<Pillar>>,
    private val selectedPlannedActivity: MutableState<WorkplanActivity?>,
    private val selectedPillar: MutableState<Pillar?>,
    private val plannedActivities: MutableState<List<WorkplanActivity>>,
    private val plannedActivitiesLoaded: MutableState<Boolean>,
    private val plannedActivitiesLoadError: MutableState<String?>,
    private val workplanSourceMessage: MutableState<String?>,
    private val initialWorkplanActivityId: Int?,
    private val reportingChoiceMade: MutableState<Boolean>,
    private val isUnplanned: MutableState<Boolean>,
    private val activityTitle: MutableState<String>,
) : () -> Unit {
    /**
     * Each call launches a separate coroutine; the trailing let drops the Job so invoke returns
     * Unit, which keeps the () -> Unit signature and leaves callers no handle to await or cancel
     * it.
     */
    override fun invoke() = scope.launch {
        refreshThisDepartment(
            department, syncingWorkplan, errorMessage, successMessage,
            pillars, selectedPlannedActivity, selectedPillar,
            plannedActivities, plannedActivitiesLoaded,
            plannedActivitiesLoadError, workplanSourceMessage,
            initialWorkplanActivityId,
            reportingChoiceMade, isUnplanned, activityTitle,
            manualRefresh = true,
        )
    }.let { _ -> }
}
