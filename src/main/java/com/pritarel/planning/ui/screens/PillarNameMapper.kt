/*
 * Maps a pillar to its name field, unchanged.
 */
package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.Pillar

object PillarNameMapper : (Pillar) -> String {
    override fun invoke(it: Pillar): String = it.name
}
