/*
 * Loads one report by reportId into an editable form and sends the edited values back to the
 * server. A keyed effect fetches the pillar list and then the report detail, and the when block
 * shows a loading indicator, a load error or the form, depending on the loading and loadError
 * states. Each field is a remembered string state that its text field writes to directly. The save
 * button reads all of them, trims text, turns counts into numbers and posts a ReportEditRequest
 * from a composition-bound coroutine, with every server result passed through
 * RetrofitClient.unwrap.
 */
package com.pritarel.planning.ui.screens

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pritarel.planning.data.Pillar
import com.pritarel.planning.data.ReportEditRequest
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.ui.components.ErrorBanner
import com.pritarel.planning.ui.components.IgacDropdownField
import com.pritarel.planning.ui.components.IgacTextField
import com.pritarel.planning.ui.components.IgacTopBar
import com.pritarel.planning.ui.components.LoadingOverlay
import com.pritarel.planning.ui.components.PrimaryButton
import com.pritarel.planning.ui.components.ScreenScaffoldPadding
import com.pritarel.planning.ui.components.SuccessBanner

import kotlinx.coroutines.launch

@Composable
fun ReportEditScreen(
    reportId: Int,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onGoHome: () -> Unit
) {
    // The scope is tied to this composable, so a save still in flight is cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // Starts true so the first frame shows the loading indicator instead of an empty form before
    // the effect has run.
    var loading by remember { mutableStateOf(true) }
    // Only the initial fetch sets this, and a non-null value replaces the whole form. Save
    // problems go to errorMessage instead, which is shown above the button.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Drives the button's loading state. Every path of the save coroutine clears it, the response
    // path and the catch alike.
    var submitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }

    var pillars by remember { mutableStateOf<List<Pillar>>(emptyList()) }
    // Never filled from the loaded report. Until the user picks one, selectedPillar?.id is null
    // and pillarId is sent as null.
    var selectedPillar by remember { mutableStateOf<Pillar?>(null) }

    // Every form value, counts included, is kept as a string so a field can be empty. Counts
    // become numbers only when the form is saved.
    var activityTitle by remember { mutableStateOf("") }
    var activityDate by remember { mutableStateOf("") }
    var location by remember { mutableStateOf("") }
    var participantsTotal by remember { mutableStateOf("") }
    var beneficiariesTotal by remember { mutableStateOf("") }
    var activityDone by remember { mutableStateOf("") }
    var outputs by remember { mutableStateOf("") }
    var outcomes by remember { mutableStateOf("") }

    // Keyed on reportId, so a new id reruns both loads from the loading state. Pillars load first
    // and the report request waits for them. A failed pillar load leaves the list empty, and the
    // dropdown then offers no options.
    LaunchedEffect(reportId) {
        // Resetting both here means a rerun for a new reportId clears an old error and shows the
        // indicator again.
        loading = true; loadError = null
        try {
            // unwrap yields a Result, and the list is replaced only on success. A failure Result,
            // like a thrown exception, leaves the current list in place.
            val p = RetrofitClient.unwrap(RetrofitClient.api.getPillars())
            if (p.isSuccess) pillars = p.getOrThrow()
        } catch (_: Exception) {
            // The pillar list is optional; the report still loads without it.
        }

        try {
            val response = RetrofitClient.api.getReportDetail(id = reportId)
            // Cleared as soon as a response arrives, before unwrapping, so success and failure
            // both leave the loading state. The catch below clears it for thrown exceptions.
            loading = false
            RetrofitClient.unwrap(response)
                .onSuccess { data ->
                    activityTitle = data.activityTitle ?: ""
                    activityDate = data.activityDate ?: ""
                    location = data.location ?: ""
                    // Counts arrive as numbers and are shown as text, so 25 becomes "25" and null
                    // becomes an empty field.
                    participantsTotal = data.participantsTotal?.toString() ?: ""
                    beneficiariesTotal = data.beneficiariesTotal?.toString() ?: ""
                    activityDone = data.activityDone ?: ""
                    outputs = data.outputs ?: ""
                    outcomes = data.outcomes ?: ""
                }
                .onFailure { loadError = it.message ?: "Could not load the report." }
        } catch (_: Exception) {
            // Any exception from the request or from filling the fields ends here with the same
            // connectivity message.
            loading = false
            loadError = "Could not reach the server. Check your internet connection and try again."
        }
    }

    Scaffold(
        topBar = { IgacTopBar("Edit Report", onBack = onBack, onHome = onGoHome) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(ScreenScaffoldPadding())
        ) {
            // Branches are checked in order. loading wins over loadError, and the form appears
            // only when both are clear.
            when {
                loading -> LoadingOverlay()

                loadError != null -> {
                    // The not-null assertion is needed because delegated state can't be
                    // smart-cast. The branch condition already guarantees the value is non-null.
                    ErrorBanner(loadError!!)
                }

                else -> {
                    Text("Pillar", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    // onSelect stores the whole Pillar object, and only its id is read at save
                    // time.
                    IgacDropdownField(
                        label = "Select pillar (leave as-is to keep current)",
                        selected = selectedPillar?.name ?: "",
                        options = pillars,
                        optionLabel = { it.name },
                        onSelect = { selectedPillar = it }
                    )

                    Spacer(Modifier.height(14.dp))
                    IgacTextField(
                        value = activityTitle,
                        onValueChange = { activityTitle = it },
                        label = "Activity title"
                    )

                    Spacer(Modifier.height(14.dp))
                    IgacTextField(
                        value = activityDate,
                        onValueChange = { activityDate = it },
                        label = "Date (yyyy-MM-dd)"
                    )

                    Spacer(Modifier.height(14.dp))
                    IgacTextField(
                        value = location,
                        onValueChange = { location = it },
                        label = "Location"
                    )

                    Spacer(Modifier.height(14.dp))
                    // A change is kept only if every character is a digit. An empty string passes
                    // because all is true on empty input, so the field can be cleared. Typing
                    // "12a" over "12" is rejected and "12" stays.
                    IgacTextField(
                        value = participantsTotal,
                        onValueChange = { if (it.all { c -> c.isDigit() }) participantsTotal = it },
                        label = "Number in attendance",
                        keyboardType = KeyboardType.Number
                    )

                    Spacer(Modifier.height(14.dp))
                    // Uses the same digits-only filter as the attendance field, so this value also
                    // parses with toIntOrNull unless it is too large for an Int.
                    IgacTextField(
                        value = beneficiariesTotal,
                        onValueChange = { if (it.all { c -> c.isDigit() }) beneficiariesTotal = it },
                        label = "Beneficiaries reached",
                        keyboardType = KeyboardType.Number
                    )

                    Spacer(Modifier.height(14.dp))
                    IgacTextField(
                        value = activityDone,
                        onValueChange = { activityDone = it },
                        label = "What was done",
                        minLines = 2
                    )

                    Spacer(Modifier.height(14.dp))
                    IgacTextField(
                        value = outputs,
                        onValueChange = { outputs = it },
                        label = "Outputs",
                        minLines = 2
                    )

                    Spacer(Modifier.height(14.dp))
                    IgacTextField(
                        value = outcomes,
                        onValueChange = { outcomes = it },
                        label = "Outcomes",
                        minLines = 2
                    )

                    Spacer(Modifier.height(18.dp))
                    // Each spacer appears only with its banner, so no gap is left when a message
                    // is absent.
                    errorMessage?.let { ErrorBanner(it) }
                    if (errorMessage != null) Spacer(Modifier.height(12.dp))
                    successMessage?.let { SuccessBanner(it) }
                    if (successMessage != null) Spacer(Modifier.height(12.dp))

                    // Enabled only when the title has a non-whitespace character, so "   " keeps
                    // it disabled. Every other field may be empty.
                    PrimaryButton(
                        text = "Save Changes",
                        enabled = activityTitle.isNotBlank(),
                        loading = submitting,
                        onClick = {
                            errorMessage = null
                            successMessage = null
                            submitting = true

                            scope.launch {
                                try {
                                    // Text values are trimmed. Counts use toIntOrNull, so an empty
                                    // field sends null, and a digit string beyond Int range such
                                    // as "99999999999" also sends null.
                                    val response = RetrofitClient.api.editReport(
                                        body = ReportEditRequest(
                                            reportId = reportId,
                                            activityTitle = activityTitle.trim(),
                                            activityDate = activityDate.trim(),
                                            location = location.trim(),
                                            activityDone = activityDone.trim(),
                                            outputs = outputs.trim(),
                                            outcomes = outcomes.trim(),
                                            participantsTotal = participantsTotal.toIntOrNull(),
                                            beneficiariesTotal = beneficiariesTotal.toIntOrNull(),
                                            pillarId = selectedPillar?.id
                                        )
                                    )
                                    // Cleared before unwrapping, so the button leaves its loading
                                    // state whether the server accepts or rejects the edit.
                                    submitting = false

                                    RetrofitClient.unwrap(response)
                                        .onSuccess {
                                            // The message is set before onSaved runs, so it is
                                            // already in state when the caller is notified.
                                            successMessage = "Report updated."
                                            onSaved()
                                        }
                                        .onFailure { errorMessage = it.message ?: "Could not save changes." }
                                } catch (_: Exception) {
                                    // Mirrors the response path. The spinner stops and a
                                    // connectivity message replaces any earlier error.
                                    submitting = false
                                    errorMessage = "Could not reach the server. Check your internet connection and try again."
                                }
                            }
                        }
                    )
                    // Extra space after the button keeps it clear of the bottom edge when the
                    // column is scrolled to its end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
