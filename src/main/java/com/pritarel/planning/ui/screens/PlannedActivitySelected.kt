/*
 * Applies a reporting choice, either a planned activity or null for unplanned, to the shared form
 * state so that the choice flag, title, pillar and unplanned flag agree.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.Pillar
import com.pritarel.planning.data.WorkplanActivity

class PlannedActivitySelected(
    private val reportingChoiceMade: MutableState<Boolean>,
    private val selectedPlannedActivity: MutableState<WorkplanActivity?>,
    private val isUnplanned: MutableState<Boolean>,
    private val activityTitle: MutableState<String>,
    private val pillars: MutableState<List<Pillar>>,
    private val selectedPillar: MutableState<Pillar?>,
    private val errorMessage: MutableState<String?>,
) : (WorkplanActivity?) -> Unit {
    override fun invoke(activity: WorkplanActivity?) {
        reportingChoiceMade.value = true
        selectedPlannedActivity.value = activity
        // Unplanned is exactly the null choice.
        isUnplanned.value = activity == null
        if (activity != null) {
            activityTitle.value = activity.title
            // When the activity already has a pillar, reflect it in the selected pillar;
            // an unknown pillar id keeps the current selection.
            activity.pillarId?.let { pillarId ->
                selectedPillar.value = pillars.value.firstOrNull { it.id == pillarId }
                    ?: selectedPillar.value
            }
        } else {
            // An unplanned choice starts with a blank title and no pillar, which
            // PillarSelectedWhenUnplanned then lets the user set.
            activityTitle.value = ""
            selectedPillar.value = null
        }
        // Any earlier error is cleared on every choice.
        errorMessage.value = null
    }
}
