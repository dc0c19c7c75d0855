/*
 * Every count and completionPct is a nullable Int, but byPillar defaults to an empty list, so
 * callers can iterate it without a null check.
 */
package com.pritarel.planning.data

data class DashboardData(
    val year: PlanningYear? = null,
    val totalDepartments: Int? = null,
    val activitiesPlanned: Int? = null,
    val activitiesReported: Int? = null,
    val totalParticipants: Int? = null,
    val totalBeneficiaries: Int? = null,
    val completionPct: Int? = null,
    val byPillar: List<DashboardPillarStat> = emptyList(),
)
