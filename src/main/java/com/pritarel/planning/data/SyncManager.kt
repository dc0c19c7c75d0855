package com.pritarel.planning.data

import java.io.IOException

/**
 * Synchronises the local offline store with the server.
 *
 * Two directions:
 *  - **Push**  :  pending offline reports in [OfflineStore] -> server. One POST per report.
 *  - **Pull**  :  pillars and department workplans from the server -> [OfflineStore].
 */
object SyncManager {

    data class SyncSummary(
        val refreshedDepartments: Int,
        val totalDepartments: Int,
        val syncedReports: Int,
        val errors: List<String>
    ) {
        val successful: Boolean get() = errors.isEmpty()
    }

    suspend fun refreshPillars(): Result<List<Pillar>> =
        try {
            val resp = RetrofitClient.api.getPillars()
            // The cache is written only on success, so a failed refresh keeps the previously saved
            // pillars.
            RetrofitClient.unwrap(resp).also { pillars ->
                if (pillars.isSuccess) OfflineStore.savePillars(pillars.getOrThrow())
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    suspend fun refreshWorkplan(departmentId: Int): Result<List<WorkplanActivity>> =
        try {
            val resp = RetrofitClient.api.getWorkplanActivities(departmentId = departmentId)
            RetrofitClient.unwrap(resp).map { it.activities }.also { activities ->
                if (activities.isSuccess) {
                    OfflineStore.saveWorkplan(departmentId, activities.getOrThrow())
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }

    /** Refresh the pillars and the workplans of all of the user's departments from the server. */
    suspend fun refreshMyWorkplans() {
        refreshPillars()
        SessionManager.getDepartments().forEach { dept ->
            refreshWorkplan(dept.departmentId)
        }
    }

    /** Push every pending report to the server. Returns # successfully sent. */
    suspend fun syncPendingReports(): Int {
        val pending = OfflineStore.getPendingReports()
        var sent = 0
        for (p in pending) {
            try {
                val resp = RetrofitClient.api.submitReport(body = p.report)
                val ok = RetrofitClient.unwrap(resp)
                if (ok.isSuccess) {
                    OfflineStore.deletePendingReport(p.id)
                    sent++
                } else {
                    // The report is kept with the message, since only a success deletes it.
                    OfflineStore.setPendingError(p.id, ok.exceptionOrNull()?.message ?: "Server rejected report")
                }
            } catch (e: Exception) {
                // A thrown exception ends the whole push, so this report and all later ones stay
                // pending. A server rejection only marks that report, and the loop moves on.
                break      // stop at the first exception
            }
        }
        return sent
    }

    /**
     * Sends a new report. When the server can't be reached the report is queued in [OfflineStore]
     * for a later push; a rejection is a failure carrying the server's message.
     */
    suspend fun saveReport(
        departmentId: Int,
        pillarId: Int,
        workplanActivityId: Int?,
        isUnplanned: Boolean,
        activityTitle: String,
        reportDate: String,
        location: String,
        participantsTotal: Int?,
        beneficiariesTotal: Int?,
        activityDone: String,
        outcomes: String,
    ): Result<SyncResult> {
        val report = ReportSubmitRequest(
            departmentId = departmentId,
            pillarId = pillarId,
            plannedActivityId = workplanActivityId,
            isUnplanned = isUnplanned,
            activityTitle = activityTitle,
            activityDate = reportDate,
            location = location.ifBlank { null },
            activityDone = activityDone.ifBlank { null },
            outcomes = outcomes.ifBlank { null },
            participantsMale = participantsTotal,
            beneficiariesCount = beneficiariesTotal,
            reportedByName = SessionManager.getFullName(),
            reportedByPhone = SessionManager.getPhone(),
        )
        return try {
            RetrofitClient.unwrap(RetrofitClient.api.submitReport(body = report)).map { SyncResult.SentToServer }
        } catch (e: IOException) {
            Result.success(SyncResult.Queued(OfflineStore.queueReport(report)))
        }
    }

    suspend fun syncNow(): SyncSummary {
        if (!SessionManager.isLoggedIn()) {
            return SyncSummary(0, 0, 0, listOf("Not logged in"))
        }
        val errors = mutableListOf<String>()

        val pillarsRes = refreshPillars()
        pillarsRes.exceptionOrNull()?.let { errors.add("Pillars: ${it.message ?: "refresh failed"}") }

        val depts = SessionManager.getDepartments()
        var refreshedDepts = 0
        for (dept in depts) {
            // One department failing does not stop the rest. With three departments and one
            // failure, the summary holds 2 of 3.
            refreshWorkplan(dept.departmentId)
                .onSuccess { refreshedDepts++ }
                .onFailure { errors.add("${dept.name}: ${it.message ?: "workplan refresh failed"}") }
        }

        // Push runs after the pull and is only counted. The error list holds pull failures alone.
        val sent = syncPendingReports()
        return SyncSummary(refreshedDepts, depts.size, sent, errors)
    }
}
