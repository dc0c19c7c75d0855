/*
 * Planned and reported counts default to zero; code is the only nullable field.
 */
package com.pritarel.planning.data

data class DashboardPillarStat(
    val id: Int,
    val code: String? = null,
    val name: String,
    val planned: Int = 0,
    val reported: Int = 0,
)
