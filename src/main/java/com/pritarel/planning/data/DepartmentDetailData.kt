/*
 * Bundles one department with its activities, recent reports, two lock flags and an optional
 * completionPct.
 */
package com.pritarel.planning.data

data class DepartmentDetailData(
    val department: Department,
    val activities: List<WorkplanActivity> = emptyList(),
    val recentReports: List<ActivityReport> = emptyList(),
    val planLocked: Boolean = false,
    val reportLocked: Boolean = false,
    val completionPct: Int? = null,
)
