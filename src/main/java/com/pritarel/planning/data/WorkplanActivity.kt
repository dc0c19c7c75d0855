/*
 * Describes one workplan activity: its title, optional pillar details, planned dates held as
 * strings, and a count of reports.
 */
package com.pritarel.planning.data

data class WorkplanActivity(
    val id: Int,
    val title: String,
    val description: String? = null,
    val expectedOutcome: String? = null,
    val targetNumber: Int? = null,
    val pillarId: Int? = null,
    val pillarCode: String? = null,
    val pillarName: String? = null,
    val plannedDates: List<String>? = null,
    val reportedCount: Int? = null,
)
