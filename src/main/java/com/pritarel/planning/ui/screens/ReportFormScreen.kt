/*
 * Builds the Compose form that records one department's activity report and links it to an
 * approved workplan activity or marks it unplanned. On entry it loads pillars and any cached
 * workplan from OfflineStore, applies an optional preselected activity, then silently refreshes
 * pillars, workplan and pending uploads through SyncManager. The screen state lives in
 * MutableState holders that are passed to top-level helpers, so the helpers write the same values
 * the UI reads. Submitting validates the choices and numbers, hands the report to
 * SyncManager.saveReport, and clears the form on success.
 */
package com.pritarel.planning.ui.screens

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pritarel.planning.data.OfflineStore
import com.pritarel.planning.data.Pillar
import com.pritarel.planning.data.SyncManager
import com.pritarel.planning.data.SyncResult
import com.pritarel.planning.data.UserDept
import com.pritarel.planning.data.WorkplanActivity
import com.pritarel.planning.ui.components.ErrorBanner
import com.pritarel.planning.ui.components.IgacDropdownField
import com.pritarel.planning.ui.components.IgacTextField
import com.pritarel.planning.ui.components.IgacTopBar
import com.pritarel.planning.ui.components.PrimaryButton
import com.pritarel.planning.ui.components.ScreenScaffoldPadding
import com.pritarel.planning.ui.components.SuccessBanner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Report submission for one department.
 *
 *  - Activity must be chosen from the approved departmental workplan.
 *  - Choosing an approved activity auto-fills title and pillar.
 *  - If the activity was not in the workplan, user must explicitly choose
 *    "Unplanned activity" before entering the title.
 *  - Number in attendance uses a numeric keyboard.
 */
@Composable
fun ReportFormScreen(
    department: UserDept,
    initialWorkplanActivityId: Int? = null,
    onBack: () -> Unit,
    onGoHome: () -> Unit
) {
    // The context is used only to build the date picker dialog; the scope runs the sync and submit
    // coroutines and is cancelled when this composable leaves the composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each value is kept both as a MutableState holder and as a delegated var. The holder is what
    // applyInitialSelection and refreshThisDepartment receive, so their writes recompose this
    // screen.
    val pillarsState = remember { mutableStateOf<List<Pillar>>(emptyList()) }
    var pillars by pillarsState
    val selectedPillarState = remember { mutableStateOf<Pillar?>(null) }
    var selectedPillar by selectedPillarState
    val plannedActivitiesState = remember { mutableStateOf<List<WorkplanActivity>>(emptyList()) }
    var plannedActivities by plannedActivitiesState
    val plannedActivitiesLoadedState = remember { mutableStateOf(false) }
    var plannedActivitiesLoaded by plannedActivitiesLoadedState
    val plannedActivitiesLoadErrorState = remember { mutableStateOf<String?>(null) }
    var plannedActivitiesLoadError by plannedActivitiesLoadErrorState
    val workplanSourceMessageState = remember { mutableStateOf<String?>(null) }
    var workplanSourceMessage by workplanSourceMessageState
    val selectedPlannedActivityState = remember { mutableStateOf<WorkplanActivity?>(null) }
    var selectedPlannedActivity by selectedPlannedActivityState
    // Three cases: no choice yet (reportingChoiceMade false), a planned activity
    // (reportingChoiceMade true, isUnplanned false, selectedPlannedActivity set), or unplanned
    // (both true, selectedPlannedActivity null).
    val reportingChoiceMadeState = remember { mutableStateOf(false) }
    var reportingChoiceMade by reportingChoiceMadeState
    val isUnplannedState = remember { mutableStateOf(false) }
    var isUnplanned by isUnplannedState

    val activityTitleState = remember { mutableStateOf("") }
    var activityTitle by activityTitleState
    var location by remember { mutableStateOf("") }
    var participantsTotal by remember { mutableStateOf("") }
    var beneficiariesTotal by remember { mutableStateOf("") }
    var activityDone by remember { mutableStateOf("") }
    var outcomes by remember { mutableStateOf("") }

    // dateFormat produces the value sent with the report; displayDateFormat is only for the
    // read-only field. Both are remembered so they are not rebuilt on every recomposition.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    val displayDateFormat = remember { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()) }
    // The report date starts as the current day and changes only through openDatePicker.
    val selectedDateState = remember { mutableStateOf(Calendar.getInstance()) }
    var selectedDate by selectedDateState

    var submitting by remember { mutableStateOf(false) }
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val successMessageState = remember { mutableStateOf<String?>(null) }
    var successMessage by successMessageState
    val syncingWorkplanState = remember { mutableStateOf(false) }
    var syncingWorkplan by syncingWorkplanState

    // The Unit key makes this run once for each time the screen enters the composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        pillars = OfflineStore.getPillars()
        // When a cached workplan exists, the form is usable offline at once, before any network
        // call. If no refresh time is stored, the let yields null and no source message is shown.
        if (OfflineStore.hasWorkplanCache(department.departmentId)) {
            plannedActivities = OfflineStore.getWorkplan(department.departmentId)
            plannedActivitiesLoaded = true
            workplanSourceMessage = OfflineStore.getWorkplanUpdatedAt(department.departmentId)?.let { millis ->
                val sdf = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
                "Offline copy available - last refreshed ${sdf.format(Date(millis))}."
            }
        }
        // This runs after the cached list is set, so a preselected activity id can be matched even
        // while offline. An id that is not in the list leaves the form with no choice made.
        applyInitialSelection(initialWorkplanActivityId, plannedActivitiesState, selectedPlannedActivityState, reportingChoiceMadeState, isUnplannedState, activityTitleState, pillarsState, selectedPillarState)
        // This is the silent refresh, so failures set no banner messages. On success it applies
        // the initial selection again against the fresh list, which replaces a choice the user
        // made in the meantime when that id is present.
        refreshThisDepartment(
            department, syncingWorkplanState, errorMessageState, successMessageState, pillarsState, selectedPlannedActivityState, selectedPillarState, plannedActivitiesState, plannedActivitiesLoadedState, plannedActivitiesLoadErrorState, workplanSourceMessageState,
            initialWorkplanActivityId, reportingChoiceMadeState, isUnplannedState, activityTitleState, manualRefresh = false,
        )
    }

    Scaffold(
        topBar = {
            IgacTopBar(
                "Report - ${department.name}",
                onBack,
                onGoHome
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(ScreenScaffoldPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This is only a warning. canSubmit below does not read canReportBool.
            if (!department.canReportBool) {
                ErrorBanner("Your position in this department doesn't have reporting permission. Ask an admin if this looks wrong.")
                Spacer(Modifier.height(14.dp))
            }

            Text("Workplan activity", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "Choose the approved workplan activity this report relates to. Use Unplanned activity only when the activity was not in the approved workplan.",
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(6.dp))

            // A load error appears only when no workplan could be downloaded or read from the
            // cache; the source message tells where the current list came from.
            plannedActivitiesLoadError?.let { ErrorBanner(it); Spacer(Modifier.height(8.dp)) }
            workplanSourceMessage?.let { msg -> Text(msg, style = MaterialTheme.typography.bodySmall); Spacer(Modifier.height(8.dp)) }

            // A manual refresh clears old banners and reports its outcome. It also uploads pending
            // reports when the workplan download succeeds.
            PrimaryButton(
                text = "Sync workplan now",
                onClick = {
                    scope.launch {
                        refreshThisDepartment(
                            department, syncingWorkplanState, errorMessageState, successMessageState, pillarsState, selectedPlannedActivityState, selectedPillarState, plannedActivitiesState, plannedActivitiesLoadedState, plannedActivitiesLoadErrorState, workplanSourceMessageState,
                            initialWorkplanActivityId, reportingChoiceMadeState, isUnplannedState, activityTitleState, manualRefresh = true,
                        )
                    }
                },
                loading = syncingWorkplan
            )
            Spacer(Modifier.height(10.dp))

            // The activity dropdown exists only once a workplan list is held. Without one,
            // canSubmit stays false and the form cannot be submitted.
            if (plannedActivitiesLoaded) {
                // The trailing null entry stands for "Unplanned activity".
                val activityOptions: List<WorkplanActivity?> = plannedActivities + listOf(null)
                // An empty label shows the field as unchosen, for example after a successful
                // submit resets reportingChoiceMade.
                val currentActivityLabel = when {
                    !reportingChoiceMade -> ""
                    isUnplanned -> "Unplanned activity - not in approved workplan"
                    else -> selectedPlannedActivity?.title ?: ""
                }
                IgacDropdownField(
                    "Select workplan activity",
                    currentActivityLabel,
                    activityOptions,
                    { opt -> opt?.title ?: "Unplanned activity - not in approved workplan" },
                    { opt ->
                        errorMessage = null
                        // Choosing unplanned clears the title and pillar, so the user has to type
                        // a title and pick a pillar themselves.
                        if (opt == null) {
                            selectedPlannedActivity = null
                            reportingChoiceMade = true
                            isUnplanned = true
                            activityTitle = ""
                            selectedPillar = null
                        } else {
                            // A planned activity copies its title into the editable title field.
                            reportingChoiceMade = true
                            isUnplanned = false
                            selectedPlannedActivity = opt
                            activityTitle = opt.title
                            // If the activity's pillar id is not in the loaded pillars, the
                            // previously selected pillar is kept rather than cleared.
                            opt.pillarId?.let { pid ->
                                selectedPillar = pillars.find { it.id == pid } ?: selectedPillar
                            }
                        }
                    }
                )
            }

            Spacer(Modifier.height(14.dp))
            Text("Pillar", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            // A pick is applied only for an unplanned report, or when the chosen planned
            // activity's pillar id matches none of the loaded pillars. With no activity chosen
            // yet, or with a planned activity whose pillar was found, the pick is ignored and the
            // shown pillar stays as it was.
            IgacDropdownField(
                "Select pillar",
                selectedPillar?.name ?: "",
                pillars,
                { pillar -> pillar.name },
                { pillar ->
                    // A planned activity fixes its pillar, unless it has none in the loaded list.
                    if (isUnplanned || (selectedPlannedActivity != null && pillars.none { it.id == selectedPlannedActivity?.pillarId })) {
                        selectedPillar = pillar
                    }
                }
            )

            Spacer(Modifier.height(14.dp))
            IgacTextField(
                value = activityTitle,
                onValueChange = { activityTitle = it; errorMessage = null },
                label = if (isUnplanned) "Activity title (unplanned activity)" else "Activity title"
            )

            Spacer(Modifier.height(14.dp))
            Text("Date of activity", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            // The empty onValueChange keeps typing from changing the date, so the picker is the
            // only way to set it.
            val dateString = displayDateFormat.format(selectedDate.time)
            IgacTextField(
                value = dateString,
                onValueChange = {},
                label = "Tap 'Change date' below"
            )
            // openDatePicker writes a new Calendar into selectedDateState, and that write
            // recomposes dateString.
            TextButton(
                onClick = { openDatePicker(context, selectedDateState) }
            ) { Text("Change date") }

            Spacer(Modifier.height(14.dp))
            IgacTextField(value = location, onValueChange = { location = it }, label = "Location (optional)")

            Spacer(Modifier.height(14.dp))
            // Editing attendance clears any earlier error, because the numbers-only check below
            // may have set it.
            IgacTextField(
                value = participantsTotal,
                onValueChange = { participantsTotal = it; errorMessage = null },
                label = "Number in attendance",
                keyboardType = KeyboardType.Number
            )

            Spacer(Modifier.height(14.dp))
            // Beneficiaries is parsed the same way as attendance on submit: blank becomes null and
            // non-numeric text is rejected.
            IgacTextField(value = beneficiariesTotal, onValueChange = { beneficiariesTotal = it }, label = "Beneficiaries reached (optional)", keyboardType = KeyboardType.Number)

            Spacer(Modifier.height(14.dp))
            IgacTextField(value = activityDone, onValueChange = { activityDone = it }, label = "What was done (optional)", singleLine = false, maxLines = 2)

            Spacer(Modifier.height(14.dp))
            IgacTextField(value = outcomes, onValueChange = { outcomes = it }, label = "Outcomes / notes (optional)", singleLine = false, maxLines = 2)

            Spacer(Modifier.height(18.dp))
            errorMessage?.let { ErrorBanner(it); Spacer(Modifier.height(12.dp)) }
            successMessage?.let { SuccessBanner(it); Spacer(Modifier.height(12.dp)) }

            // All four conditions must hold to enable the button. The submit handler checks the
            // first three again and gives a specific message for each.
            val canSubmit = plannedActivitiesLoaded && reportingChoiceMade && selectedPillar != null && activityTitle.isNotBlank()
            PrimaryButton(
                text = "Submit Report",
                loading = submitting,
                enabled = canSubmit,
                onClick = {
                    scope.launch {
                        submitting = true
                        errorMessage = null
                        // Blank text gives null, which is sent as no value. Text such as "12a"
                        // also gives null and is caught by the checks below. " 40 " is trimmed to
                        // 40.
                        val attendance = participantsTotal.trim().toIntOrNull()
                        val beneficiaries = beneficiariesTotal.trim().toIntOrNull()
                        // Each failed check resets submitting before returning, so the button does
                        // not stay in its loading state.
                        if (!plannedActivitiesLoaded) {
                            errorMessage = "No offline workplan is available on this phone. Connect and download the workplan first."
                            submitting = false
                            return@launch
                        }
                        if (!reportingChoiceMade) {
                            errorMessage = "Please choose the workplan activity first."
                            submitting = false
                            return@launch
                        }
                        if (selectedPillar == null) {
                            errorMessage = "Please select a pillar."
                            submitting = false
                            return@launch
                        }
                        if (participantsTotal.isNotBlank() && attendance == null) {
                            errorMessage = "Number in attendance must contain numbers only."
                            submitting = false
                            return@launch
                        }
                        if (beneficiariesTotal.isNotBlank() && beneficiaries == null) {
                            errorMessage = "Beneficiaries reached must contain numbers only."
                            submitting = false
                            return@launch
                        }

                        // The `!!` relies on the selectedPillar null check above.
                        // workplanActivityId is null for an unplanned report. Text fields are
                        // trimmed, and the date is sent in yyyy-MM-dd form.
                        val result = SyncManager.saveReport(
                            departmentId = department.departmentId,
                            pillarId = selectedPillar!!.id,
                            workplanActivityId = selectedPlannedActivity?.id,
                            isUnplanned = isUnplanned,
                            activityTitle = activityTitle.trim(),
                            reportDate = dateFormat.format(selectedDate.time),
                            location = location.trim(),
                            participantsTotal = attendance,
                            beneficiariesTotal = beneficiaries,
                            activityDone = activityDone.trim(),
                            outcomes = outcomes.trim()
                        )
                        result
                            .onSuccess {
                                // Any result other than SyncResult.SentToServer is treated as
                                // stored on the phone for a later upload.
                                val isServer = it is SyncResult.SentToServer
                                successMessage = if (isServer)
                                    "Report submitted to the server."
                                else
                                    "Offline mode: report saved on the phone. It remains available under Pending Uploads and will upload later."
                                // The workplan and pillar lists stay loaded. The chosen activity,
                                // pillar and text are cleared, and the date goes back to today so
                                // the next report starts fresh.
                                activityTitle = ""
                                location = ""
                                participantsTotal = ""
                                beneficiariesTotal = ""
                                activityDone = ""
                                outcomes = ""
                                selectedPillar = null
                                selectedPlannedActivity = null
                                reportingChoiceMade = false
                                isUnplanned = false
                                selectedDate = Calendar.getInstance()
                            }
                            .onFailure { errorMessage = "Could not submit within workplan: ${it.message ?: "unknown error"}" }
                        // This runs after both the success and failure paths, so the button leaves
                        // its loading state either way.
                        submitting = false
                    }
                }
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Applies the activity id the screen was opened with, if any. It returns without changes when the
 * id is null or not in the current planned activities. Otherwise it marks a planned choice, copies
 * the title, and keeps the earlier pillar when the activity's pillar id is not among the loaded
 * pillars.
 */
internal fun applyInitialSelection(
    initialWorkplanActivityId: Int?,
    plannedActivitiesState: MutableState<List<WorkplanActivity>>,
    selectedPlannedActivityState: MutableState<WorkplanActivity?>,
    reportingChoiceMadeState: MutableState<Boolean>,
    isUnplannedState: MutableState<Boolean>,
    activityTitleState: MutableState<String>,
    pillarsState: MutableState<List<Pillar>>,
    selectedPillarState: MutableState<Pillar?>,
) {
    // The delegates read and write through the passed holders, so each access sees the latest
    // value, including lists that refreshThisDepartment has just replaced.
    val plannedActivities by plannedActivitiesState
    var selectedPlannedActivity by selectedPlannedActivityState
    var reportingChoiceMade by reportingChoiceMadeState
    var isUnplanned by isUnplannedState
    var activityTitle by activityTitleState
    val pillars by pillarsState
    var selectedPillar by selectedPillarState
    if (initialWorkplanActivityId == null) return
    val activity = plannedActivities.firstOrNull { it.id == initialWorkplanActivityId } ?: return
    selectedPlannedActivity = activity
    reportingChoiceMade = true
    isUnplanned = false
    activityTitle = activity.title
    activity.pillarId?.let { pid ->
        selectedPillar = pillars.find { it.id == pid } ?: selectedPillar
    }
}

/**
 * Refreshes pillars, then the workplan, then uploads pending reports, all for one department. The
 * order matters: pillars are replaced first, so the selection re-applied after the workplan
 * download looks them up in the fresh list. Banner messages are set only when manualRefresh is
 * true, but the workplan lists, load error and source line are updated either way.
 */
internal suspend fun refreshThisDepartment(
    department: UserDept,
    syncingWorkplanState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    successMessageState: MutableState<String?>,
    pillarsState: MutableState<List<Pillar>>,
    selectedPlannedActivityState: MutableState<WorkplanActivity?>,
    selectedPillarState: MutableState<Pillar?>,
    plannedActivitiesState: MutableState<List<WorkplanActivity>>,
    plannedActivitiesLoadedState: MutableState<Boolean>,
    plannedActivitiesLoadErrorState: MutableState<String?>,
    workplanSourceMessageState: MutableState<String?>,
    initialWorkplanActivityId: Int?,
    reportingChoiceMadeState: MutableState<Boolean>,
    isUnplannedState: MutableState<Boolean>,
    activityTitleState: MutableState<String>,
    manualRefresh: Boolean,
) {
    var syncingWorkplan by syncingWorkplanState
    var errorMessage by errorMessageState
    var successMessage by successMessageState
    var plannedActivitiesLoaded by plannedActivitiesLoadedState
    var plannedActivitiesLoadError by plannedActivitiesLoadErrorState
    var workplanSourceMessage by workplanSourceMessageState
    var pillars by pillarsState
    val selectedPlannedActivity by selectedPlannedActivityState
    var selectedPillar by selectedPillarState
    var plannedActivities by plannedActivitiesState
    // A manual refresh shows its messages; the silent one on entering the screen does not.
    val showMessages = manualRefresh
    // This flag drives the loading state of the Sync workplan now button while both network calls
    // run.
    syncingWorkplan = true
    if (showMessages) {
        errorMessage = null
        successMessage = null
    }
    // A failed pillar refresh changes nothing, and the pillars already loaded from OfflineStore
    // stay in use.
    SyncManager.refreshPillars()
        .onSuccess {
            pillars = it
            // A planned activity's pillar is looked up again in the new list, so the selection
            // points at the refreshed Pillar object. If the id is not found, the old selection is
            // kept.
            selectedPlannedActivity?.pillarId?.let { pid ->
                selectedPillar = pillars.find { p -> p.id == pid } ?: selectedPillar
            }
        }

    // A successful download also marks the list loaded and clears any earlier load error. The
    // source line falls back to a generic text when no refresh time is stored.
    SyncManager.refreshWorkplan(department.departmentId)
        .onSuccess {
            plannedActivities = it
            plannedActivitiesLoaded = true
            plannedActivitiesLoadError = null
            val updatedAt = OfflineStore.getWorkplanUpdatedAt(department.departmentId)
            workplanSourceMessage = updatedAt?.let { millis ->
                val sdf = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
                "Workplan refreshed ${sdf.format(Date(millis))}."
            } ?: "Workplan refreshed from server."
            // Re-applying the initial id means an activity that appears only in the fresh workplan
            // can still be preselected.
            applyInitialSelection(initialWorkplanActivityId, plannedActivitiesState, selectedPlannedActivityState, reportingChoiceMadeState, isUnplannedState, activityTitleState, pillarsState, selectedPillarState)
            // Pending reports are uploaded only after a successful workplan download, so a failed
            // download skips the upload attempt.
            val sync = SyncManager.syncPendingReports()
            if (showMessages) {
                // For example, sync = 1 gives "; 1 pending report uploaded", sync = 3 gives "; 3
                // pending reports uploaded", and 0 adds nothing.
                val suffix = if (sync > 0) "; $sync pending report${if (sync == 1) "" else "s"} uploaded" else ""
                successMessage = "Sync completed. Workplan updated$suffix."
            }
        }
        .onFailure { e ->
            if (OfflineStore.hasWorkplanCache(department.departmentId)) {
                // On failure, a cached workplan keeps the form usable and the load error is
                // cleared. Unlike the success branch, there is no fallback source text when no
                // refresh time is stored.
                plannedActivities = OfflineStore.getWorkplan(department.departmentId)
                plannedActivitiesLoaded = true
                plannedActivitiesLoadError = null
                val updatedAt = OfflineStore.getWorkplanUpdatedAt(department.departmentId)
                workplanSourceMessage = updatedAt?.let { millis ->
                    val sdf = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
                    "Using offline copy - last refreshed ${sdf.format(Date(millis))}."
                }
                if (showMessages) {
                    errorMessage = "Could not refresh from server. The saved offline workplan remains available. ${e.message ?: "Check your connection."}"
                }
            } else {
                // With no cache, the activity dropdown is hidden and submission is blocked until a
                // download succeeds. The load error is shown even on the silent refresh.
                plannedActivitiesLoaded = false
                plannedActivitiesLoadError = "No offline workplan has been saved on this phone yet. Connect once, then tap Sync workplan now."
                if (showMessages) {
                    errorMessage = "Could not download the workplan. ${e.message ?: "Check your connection and try again."}"
                }
            }
        }
    // This is reached after either branch, so the button's loading state ends once the refresh
    // finishes.
    syncingWorkplan = false
}

/** Opens a date picker on the selected date; a pick replaces it. */
internal fun openDatePicker(context: Context, selectedDateState: MutableState<Calendar>) {
    // The dialog opens on the current selection. Calendar and DatePickerDialog both use zero-based
    // months, so the values pass through unchanged.
    var selectedDate by selectedDateState
    val cal = selectedDate
    // The callback stores a new Calendar instead of changing the old one. Setting the same
    // instance back would compare equal under the default state policy and would not recompose the
    // date field. Only year, month and day are set, so the time of day stays at the moment of the
    // pick.
    DatePickerDialog(
        context,
        { _, y, m, d -> selectedDate = Calendar.getInstance().apply { set(y, m, d) } },
        cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH)
    ).show()
}
