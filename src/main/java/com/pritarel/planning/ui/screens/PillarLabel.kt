/*
 * Labels a pillar by its name, showing "All pillars" for null.
 */
package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.Pillar

internal object PillarLabel : (Pillar?) -> String {
    override fun invoke(it: Pillar?): String = it?.name ?: "All pillars"
}
