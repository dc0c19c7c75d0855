/*
 * Holds one activity report as an immutable value, with id as its only required field; as a data
 * class it gets value equality and copy for building changed versions.
 */
package com.pritarel.planning.data

/**
 * Every field except id defaults to null, so a report can be built from partial data, while
 * attachments defaults to an empty list so it can be iterated without a null check. Dates stay
 * unparsed strings, and the total, male and female counts are stored separately with nothing
 * checking that they add up.
 */
data class ActivityReport(
    val id: Int,
    val departmentId: Int? = null,
    val pillarId: Int? = null,
    val workplanActivityId: Int? = null,
    val activityTitle: String? = null,
    val activityDescription: String? = null,
    val activityDate: String? = null,
    val location: String? = null,
    val activityDone: String? = null,
    val outputs: String? = null,
    val outcomes: String? = null,
    val participantsTotal: Int? = null,
    val participantsMale: Int? = null,
    val participantsFemale: Int? = null,
    val beneficiariesTotal: Int? = null,
    val beneficiariesMale: Int? = null,
    val beneficiariesFemale: Int? = null,
    val reportedBy: Int? = null,
    val reporterName: String? = null,
    val reporterPhone: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
    val pillarCode: String? = null,
    val pillarName: String? = null,
    val reporterFull: String? = null,
    val plannedActivityTitle: String? = null,
    val deptName: String? = null,
    val attachments: List<Attachment> = emptyList()
)
