/*
 * Validates the report form and sends it to the server, falling back to an offline queue when the
 * request throws. Three checks run in order: workplan loaded, reporting choice made, pillar
 * chosen. The first one that fails sets errorMessage and returns without launching anything. Past
 * them, both messages are cleared, submitting is set, and a coroutine in scope builds the request
 * from the shared form states. A failure reported by the server keeps the form for another try,
 * while success or offline queueing resets it.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.OfflineStore
import com.pritarel.planning.data.Pillar
import com.pritarel.planning.data.ReportSubmitRequest
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.UserDept
import com.pritarel.planning.data.WorkplanActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SubmitReport(
  private val scope: CoroutineScope,
  private val plannedActivitiesLoaded: MutableState<Boolean>,
  private val errorMessage: MutableState<String?>,
  private val reportingChoiceMade: MutableState<Boolean>,
  private val selectedPillar: MutableState<Pillar?>,
  private val successMessage: MutableState<String?>,
  private val submitting: MutableState<Boolean>,
  private val department: UserDept,
  private val dateFormatter: SimpleDateFormat,
  private val selectedPlannedActivity: MutableState<WorkplanActivity?>,
  private val isUnplanned: MutableState<Boolean>,
  private val activityTitle: MutableState<String>,
  private val selectedDate: MutableState<Calendar>,
  private val location: MutableState<String>,
  private val activityDone: MutableState<String>,
  private val outcomes: MutableState<String>,
  private val participantsTotal: MutableState<String>,
  private val beneficiariesTotal: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    if (!plannedActivitiesLoaded.value) {
      errorMessage.value =
        "The department workplan could not be loaded. Connect to the server and try again."
      return
    }
    if (!reportingChoiceMade.value) {
      errorMessage.value =
        "Please choose the workplan activity, or explicitly choose Unplanned activity."
      return
    }
    // The run block both sets the message and leaves invoke, so pillar is non-null below.
    val pillar = selectedPillar.value ?: run {
      errorMessage.value = "Please choose a pillar first."
      return
    }

    errorMessage.value = null
    successMessage.value = null
    submitting.value = true
    scope.launch {
      // Text fields are trimmed, and blank optional ones become null. Counts that are empty or
      // don't fit an Int, such as "99999999999", become 0 for participants and null for
      // beneficiaries.
      val body = ReportSubmitRequest(
        departmentId = department.departmentId,
        pillarId = pillar.id,
        plannedActivityId = selectedPlannedActivity.value?.id,
        isUnplanned = isUnplanned.value,
        activityTitle = activityTitle.value.trim(),
        activityDate = dateFormatter.format(selectedDate.value.time),
        location = location.value.trim().ifBlank { null },
        activityDone = activityDone.value.trim().ifBlank { null },
        outcomes = outcomes.value.trim().ifBlank { null },
        participantsMale = participantsTotal.value.toIntOrNull() ?: 0,
        beneficiariesCount = beneficiariesTotal.value.toIntOrNull(),
        reportedByName = SessionManager.getFullName(),
        reportedByPhone = SessionManager.getPhone(),
      )

      // Resets the fields and choices but keeps selectedDate, so the next report starts on the
      // same date. Setting reportingChoiceMade to false means the checks above must be passed
      // again.
      fun clearForm() {
        activityTitle.value = ""
        location.value = ""
        participantsTotal.value = ""
        beneficiariesTotal.value = ""
        activityDone.value = ""
        outcomes.value = ""
        selectedPlannedActivity.value = null
        reportingChoiceMade.value = false
        isUnplanned.value = false
        selectedPillar.value = null
      }

      try {
        val response = RetrofitClient.api.submitReport(body = body)
        // Cleared before unwrapping, so the indicator stops on both success and failure.
        submitting.value = false
        RetrofitClient.unwrap(response).fold(
          onSuccess = {
            successMessage.value = "Report submitted and synced successfully."
            clearForm()
          },
          onFailure = {
            errorMessage.value = it.message ?: "Could not submit the report."
          },
        )
      } catch (e: Exception) {
        // Request failed: keep the report in the offline queue for a later sync.
        val queued = OfflineStore.queueReport(body)
        // Any exception lands in this branch, not only network errors, and the same body is
        // queued. The value returned by queueReport is shown to the user as the queue number.
        submitting.value = false
        successMessage.value = "Saved offline (queue #$queued). It will sync automatically when this phone next has internet access."
        clearForm()
      }
    }
  }
}
