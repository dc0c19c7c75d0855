/*
 * Per-department workplan and report tallies: the counts default to zero, hasWorkplan to false,
 * and year and lastReportDate to null.
 */
package com.pritarel.planning.data

data class DepartmentSummary(
    val id: Int,
    val name: String,
    val hasWorkplan: Boolean = false,
    val plannedCount: Int = 0,
    val reportedCount: Int = 0,
    val year: String? = null,
    val monthsReported: Int = 0,
    val lastReportDate: String? = null,
)
