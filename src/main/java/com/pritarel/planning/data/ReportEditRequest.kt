/*
 * Carries edits for one report, keyed by the required reportId; every other field is nullable and
 * defaults to null.
 */
package com.pritarel.planning.data

/**
 * Totals and their male and female splits are separate fields; nothing here checks that they add
 * up.
 */
data class ReportEditRequest(
    val reportId: Int,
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
    val pillarId: Int? = null,
    val workplanActivityId: Int? = null,
    val reporterName: String? = null,
    val reporterPhone: String? = null,
)
