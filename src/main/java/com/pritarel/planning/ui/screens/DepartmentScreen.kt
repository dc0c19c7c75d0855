/*
 * Renders two Compose screens for browsing departments: a list of department summaries, and a
 * per-department detail view that can drill into one planned activity in place. Each screen
 * fetches its data once through RetrofitClient inside a LaunchedEffect and keeps loading, error
 * and data in remembered state. A when block then picks what to draw, and its branch order gives
 * loading and errors priority over content. On the detail screen, setting the selected activity
 * swaps the department view for ActivityDetailContent, and both the system back button and the top
 * bar's back clear that selection before leaving the screen. resolveActingDepartment decides
 * whether the report and finance actions appear.
 */
package com.pritarel.planning.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pritarel.planning.data.Department
import com.pritarel.planning.data.DepartmentDetailData
import com.pritarel.planning.data.DepartmentSummary
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.UserDept
import com.pritarel.planning.data.WorkplanActivity
import com.pritarel.planning.ui.components.ErrorBanner
import com.pritarel.planning.ui.components.IgacCard
import com.pritarel.planning.ui.components.IgacChip
import com.pritarel.planning.ui.components.IgacTopBar
import com.pritarel.planning.ui.components.LoadingOverlay
import com.pritarel.planning.ui.components.ScreenScaffoldPadding
import com.pritarel.planning.ui.components.SectionHeader
import com.pritarel.planning.ui.theme.IgacMuted
import com.pritarel.planning.ui.theme.IgacNavy
import com.pritarel.planning.ui.theme.IgacSuccess

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * All departments screen.
 */
@Composable
fun DepartmentScreen(
    onBack: () -> Unit,
    onSelectDepartment: (DepartmentSummary) -> Unit,
    onGoHome: () -> Unit,
) {
    // The list starts empty, but the empty-list message only appears once loading is false and no
    // error was recorded.
    var departments by remember { mutableStateOf<List<DepartmentSummary>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the request runs once when the screen enters composition, not on each
    // recomposition; leaving and re-entering the screen fetches again with fresh state.
    LaunchedEffect(Unit) {
        try {
            val response = RetrofitClient.api.getDepartmentsSummary()
            // Loading is cleared before unwrapping, so both the success and failure paths leave
            // the loading state. A failure result keeps its own message.
            loading = false
            RetrofitClient.unwrap(response)
                .onSuccess { departments = it }
                .onFailure { errorMessage = it.message }
        } catch (e: Exception) {
            // Any exception thrown by the call lands here and gets the fixed connectivity text
            // instead of a server message.
            loading = false
            errorMessage = "Could not reach the server. Check your internet connection and try again."
        }
    }

    Scaffold(topBar = { IgacTopBar("All Departments", onBack, onGoHome) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(ScreenScaffoldPadding())) {
            // Branch order matters: while loading, neither an error nor data is drawn, and an
            // error hides the list even if departments were set.
            when {
                loading -> LoadingOverlay()
                errorMessage != null -> ErrorBanner(errorMessage!!)
                departments.isEmpty() -> Text("No departments found yet.", color = IgacMuted)
                else -> departments.forEach { summary ->
                    IgacCard(onClick = { onSelectDepartment(summary) }) {
                        Text(summary.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The chip takes the success colour only when at least one report
                            // exists; zero keeps the default on-surface colour.
                            IgacChip(
                                "${summary.reportedCount} reports this ${summary.year}",
                                color = if (summary.reportedCount > 0) IgacSuccess else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        // With monthsReported at 0, lastReportDate is ignored; otherwise a null
                        // date shows as a dash, e.g. 3 months with no date gives "3 months
                        // reported · last: —".
                        Text(
                            if (summary.monthsReported > 0)
                                "${summary.monthsReported} months reported · last: ${summary.lastReportDate ?: "—"}"
                            else "No reporting activity yet",
                            color = IgacMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns the user's own membership for [department]; admins without a membership
 * get a synthesized one. Returns null when the user may not act for the department.
 */
internal fun resolveActingDepartment(department: Department?): UserDept? {
    // A null department never yields an acting membership, so callers get null and hide the
    // actions.
    if (department == null) return null
    // The user's own membership is checked first, so it is used even for admins and a synthesized
    // one is built only when none matches.
    return SessionManager.getDepartments().firstOrNull { it.departmentId == department.id }
        ?: if (SessionManager.isAdmin()) {
            // For an admin without a membership, the UserDept is built from the department's id,
            // name, code and category, with the remaining fields given fixed values.
            UserDept(department.id, null, 1, 1, department.name, department.code, department.category)
        } else {
            null
        }
}

/**
 * Department detail: completion %, planned activities, recent reports.
 *
 * In-page activity drilldown:
 *   Level 1 — department detail (this Composable)
 *   Level 2 — tap an activity → activity detail (ActivityDetailContent, rendered in-place)
 *
 * When [focusActivityId] is non-null the Composable opens directly on that activity.
 */
@Composable
fun DepartmentDetailScreen(
    departmentId: Int,
    fallbackName: String?,
    onBack: () -> Unit,
    onOpenReportForm: (UserDept, Int?) -> Unit,
    onOpenFinance: (UserDept) -> Unit,
    onOpenReport: (reportId: Int) -> Unit,
    onBrowseReports: (departmentId: Int, title: String) -> Unit,
    onGoHome: () -> Unit,
    /** If non-null, the screen opens directly on this activity's detail view. */
    focusActivityId: Int? = null,
    /** Opens the reports hub for one specific activity. */
    onBrowseActivityReports: (departmentId: Int, activityId: Int, title: String) -> Unit = { _, _, _ -> },
) {
    // The State object is kept alongside the delegated variable so the state itself, not a
    // snapshot of its value, can be handed to OpenReportFormAction.
    val detailState = remember { mutableStateOf<DepartmentDetailData?>(null) }
    var detail by detailState
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // null = showing department level; non-null = showing activity detail level.
    val selectedActivityState = remember { mutableStateOf<WorkplanActivity?>(null) }
    // Kept as a State object for the same reason, since OpenReportFormAction also receives
    // selectedActivityState.
    var selectedActivity by selectedActivityState

    // Keyed on departmentId, so recomposing this screen with a different department id runs the
    // request again.
    LaunchedEffect(departmentId) {
        try {
            val response = RetrofitClient.api.getDepartmentDetail(id = departmentId)
            loading = false
            RetrofitClient.unwrap(response)
                .onSuccess { data ->
                    detail = data
                    // Deep-link: auto-open the matching activity
                    if (focusActivityId != null) {
                        // If the focused id is not among the loaded activities, firstOrNull gives
                        // null and the screen stays at the department level.
                        selectedActivity = data.activities.firstOrNull { it.id == focusActivityId }
                    }
                }
                .onFailure { errorMessage = it.message }
        } catch (e: Exception) {
            loading = false
            errorMessage = "Could not reach the server. Check your internet connection and try again."
        }
    }

    // Back inside the activity level returns to the department level, not out of the screen
    BackHandler(enabled = selectedActivity != null) { selectedActivity = null }

    // Falls through from the open activity's title, to the loaded department name, to the caller's
    // fallback name, to a fixed label; e.g. while loading with a null fallbackName, the bar reads
    // "Department".
    val topTitle = selectedActivity?.title ?: detail?.department?.name ?: fallbackName ?: "Department"

    Scaffold(
        topBar = {
            IgacTopBar(
                topTitle,
                // At activity level: back returns to department; at department level: back leaves the screen
                { if (selectedActivity != null) selectedActivity = null else onBack() },
                onGoHome,
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(ScreenScaffoldPadding())) {
            // The activity branch comes before the detail branch, so any selection replaces the
            // whole department view. Selection is only set after detail loads or from a card
            // inside the detail branch.
            when {
                loading -> LoadingOverlay()
                errorMessage != null -> ErrorBanner(errorMessage!!)

                // ── Level 2: activity detail (inline) ────────────────────────────
                selectedActivity != null -> ActivityDetailContent(
                    activity = selectedActivity!!,
                    // "Submit report" → opens the report form; a user who may not act for the
                    // department stays where they are
                    onSubmitReport = OpenReportFormAction(onOpenReportForm, detailState, selectedActivityState),
                    // "View reports" → opens the reports hub for THIS activity only
                    onViewReports = { onBrowseActivityReports(departmentId, selectedActivity!!.id, selectedActivity!!.title) },
                )

                // ── Level 1: department detail ────────────────────────────────────
                detail != null -> {
                    val d = detail!!
                    // Recomputed from SessionManager on each recomposition; a null result hides
                    // the Submit report and Finance buttons.
                    val home = resolveActingDepartment(d.department)
                    Text(d.department.name, color = IgacNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    val completionPct = d.completionPct
                    // A null completionPct draws no chip at all rather than showing 0%.
                    if (completionPct != null) {
                        Spacer(Modifier.height(6.dp))
                        IgacChip("Reporting completion: $completionPct%")
                    }
                    if (home != null) {
                        Spacer(Modifier.height(14.dp))
                        Row {
                            // Department-level submission passes null for the activity argument.
                            TextButton(onClick = { onOpenReportForm(home, null) }) { Text("Submit report") }
                            Spacer(Modifier.width(12.dp))
                            TextButton(onClick = { onOpenFinance(home) }) { Text("Finance") }
                        }
                    }

                    Spacer(Modifier.height(20.dp))
                    SectionHeader("Planned Activities")
                    // Activity cards are tappable → switches to Level 2 (inline detail view)
                    Spacer(Modifier.height(6.dp))
                    if (d.activities.isEmpty()) {
                        Text("No planned activities for this year yet.", color = IgacMuted)
                    } else {
                        d.activities.forEach { activity ->
                            IgacCard(onClick = { selectedActivity = activity }) {
                                Text(activity.title, fontWeight = FontWeight.Bold)
                                val meta = activity.pillarName
                                // Blank pillar names are skipped the same way as null ones.
                                if (meta != null && meta.isNotBlank()) {
                                    Text(meta, color = IgacMuted, style = MaterialTheme.typography.bodySmall)
                                }
                                Spacer(Modifier.height(4.dp))
                                val reported = activity.reportedCount
                                // A null reportedCount is shown as zero.
                                IgacChip("Reported: ${reported ?: 0}")
                            }
                        }
                    }

                    Spacer(Modifier.height(20.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        SectionHeader("Recent Reports")
                        TextButton(onClick = { onBrowseReports(departmentId, d.department.name) }) { Text("View all") }
                    }
                    Spacer(Modifier.height(6.dp))
                    if (d.recentReports.isEmpty()) {
                        Text("No reports submitted yet.", color = IgacMuted)
                    } else {
                        // Titles from the planned activities take priority over the title carried
                        // on each report.
                        val titleById = d.activities.associate { it.id to it.title }
                        // groupBy keeps groups in the order their first report appears in
                        // recentReports, and reports without an activity id share one group under
                        // the null key.
                        val grouped = d.recentReports.groupBy { it.workplanActivityId }

                        grouped.forEach { (activityId, reports) ->
                            if (activityId != null && reports.size >= 2) {
                                val activityTitle = titleById[activityId] ?: reports.first().activityTitle ?: "Activity"
                                // Dates are compared as strings, which orders yyyy-MM-dd values
                                // correctly; a null date counts as empty and loses to any dated
                                // report.
                                val latest = reports.maxByOrNull { it.activityDate.orEmpty() }

                                IgacCard(onClick = { onBrowseActivityReports(departmentId, activityId, activityTitle) }) {
                                    Text(activityTitle, fontWeight = FontWeight.Bold)
                                    Text("${reports.size} reports submitted", color = IgacMuted, style = MaterialTheme.typography.bodySmall)
                                    Spacer(Modifier.height(4.dp))
                                    Text("Latest: ${latest?.activityDate ?: "—"}")
                                }
                            } else {
                                // Each card in this branch opens one report by its id rather than
                                // the activity's report list.
                                reports.forEach { report ->
                                    IgacCard(onClick = { onOpenReport(report.id) }) {
                                        Text(report.activityTitle ?: "Unlinked activity", fontWeight = FontWeight.Bold)
                                        Text("${report.activityDate ?: "—"} · ${report.location ?: "—"}", color = IgacMuted, style = MaterialTheme.typography.bodySmall)
                                        Text(report.reporterName ?: "—", style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Inline activity detail (rendered inside DepartmentDetailScreen's Column).
 * Shows the full activity metadata: title, pillar, planned dates, stats chips,
 * target, description, expected outcome — plus "Submit report" and "View reports" buttons.
 */
@Composable
private fun ActivityDetailContent(
    activity: WorkplanActivity,
    onSubmitReport: () -> Unit,
    onViewReports: () -> Unit,
) {
    Text(activity.title, color = IgacNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)

    // Pillar chip
    val pillar = activity.pillarName
    if (pillar != null && pillar.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        IgacChip(pillar)
    }

    // Stats: planned dates count + reported count
    val totalPlanned = activity.plannedDates?.size ?: 0
    val totalReported = activity.reportedCount ?: 0
    // The stats row is skipped only when both counts are zero; a null plannedDates list counts as
    // zero planned.
    if (totalPlanned > 0 || totalReported > 0) {
        Spacer(Modifier.height(12.dp))
        Row {
            IgacChip("Planned: $totalPlanned", color = Color(0xFFE3E8F0), textColor = IgacNavy)
            Spacer(Modifier.width(8.dp))
            IgacChip("Reported: $totalReported", color = Color(0xFFDDF0E0), textColor = IgacSuccess)
        }
    }

    // Description
    val description = activity.description?.takeIf { it.isNotBlank() }
    // takeIf turns blank text into null, so whitespace-only descriptions are hidden like missing
    // ones.
    if (description != null) {
        Spacer(Modifier.height(16.dp))
        SectionHeader("Description")
        Spacer(Modifier.height(4.dp))
        Text(description, style = MaterialTheme.typography.bodyMedium)
    }

    // Expected outcome
    val outcome = activity.expectedOutcome?.takeIf { it.isNotBlank() }
    // Blank outcomes are dropped the same way as blank descriptions.
    if (outcome != null) {
        Spacer(Modifier.height(16.dp))
        SectionHeader("Expected Outcome")
        Spacer(Modifier.height(4.dp))
        Text(outcome, style = MaterialTheme.typography.bodyMedium)
    }

    // Target number
    val target = activity.targetNumber
    // A target of zero is still shown, since only null hides this section.
    if (target != null) {
        Spacer(Modifier.height(16.dp))
        SectionHeader("Target")
        Spacer(Modifier.height(4.dp))
        Text("$target people", style = MaterialTheme.typography.bodyMedium)
    }

    // Planned dates list
    val plannedDates = activity.plannedDates
    if (plannedDates != null && plannedDates.isNotEmpty()) {
        Spacer(Modifier.height(16.dp))
        SectionHeader("Planned Dates")
        Spacer(Modifier.height(4.dp))
        // Each entry goes through formatDisplayDate, so an entry that cannot be parsed is printed
        // as it arrived.
        plannedDates.forEach { date ->
            Text("• ${formatDisplayDate(date)}", style = MaterialTheme.typography.bodyMedium)
        }
    }

    // Action buttons
    Spacer(Modifier.height(22.dp))
    // Submit report is always offered at this level; what a click does is up to the action passed
    // in.
    TextButton(onClick = onSubmitReport) { Text("Submit report") }
    // Only show "View reports" when there are reports to browse
    if (totalReported > 0) {
        // Appears only when the reported count, with null read as zero, is above zero.
        TextButton(onClick = onViewReports) { Text("View reports") }
    }
}

/** Converts an ISO date string (yyyy-MM-dd) to a human-readable "dd MMM yyyy" label. */
private fun formatDisplayDate(rawDate: String): String = try {
    // Parsing and formatting both use the device's default locale, so month abbreviations follow
    // it. A parse that throws or returns null yields the raw string unchanged. SimpleDateFormat is
    // lenient by default and needs only a matching prefix, so some inputs that are not strictly
    // yyyy-MM-dd are still converted instead of being returned raw.
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .parse(rawDate)
        ?.let { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(it) }
        ?: rawDate
} catch (e: Exception) { rawDate }
