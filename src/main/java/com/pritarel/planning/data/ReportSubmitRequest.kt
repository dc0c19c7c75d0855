package com.pritarel.planning.data

/** A new report, as sent to the server or kept in the offline queue. */
data class ReportSubmitRequest(
    val departmentId: Int,
    val pillarId: Int,
    val plannedActivityId: Int? = null,
    val isUnplanned: Boolean,
    val activityTitle: String,
    val activityDate: String,
    val location: String? = null,
    val activityDone: String? = null,
    val outcomes: String? = null,
    val participantsMale: Int? = null,
    val beneficiariesCount: Int? = null,
    val reportedByName: String? = null,
    val reportedByPhone: String? = null,
)
