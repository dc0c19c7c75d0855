package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.Pillar

/** Applies the picked pillar only while the activity is unplanned. */
class PillarSelectedWhenUnplanned(
    private val isUnplanned: MutableState<Boolean>,
    private val selectedPillar: MutableState<Pillar?>,
) : (Pillar) -> Unit {
    override fun invoke(it: Pillar) {
        // Picks are ignored while a planned activity is selected; its pillar comes from pillarId.
        if (isUnplanned.value) selectedPillar.value = it
    }
}
