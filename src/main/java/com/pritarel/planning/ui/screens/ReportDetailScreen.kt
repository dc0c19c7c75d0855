/*
 * Shows one activity report fetched by id, lets the user attach files to it, and offers edit and
 * delete actions gated by role and report age. All screen state lives in remembered Compose state:
 * loading, errorMessage, deleted and report decide which branch of a single when renders, while
 * the upload and delete flags drive the attach button, the banners and the confirm dialog. Data
 * flows from loadReport into report. A successful upload reloads the report through the same call,
 * and a successful delete calls onBack. The helpers below the screen validate attachments, lay out
 * label rows, compute hours since submission and read a picked file's display name.
 */
package com.pritarel.planning.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.ui.components.ErrorBanner
import com.pritarel.planning.ui.components.IgacChip
import com.pritarel.planning.ui.components.IgacTopBar
import com.pritarel.planning.ui.components.LoadingOverlay
import com.pritarel.planning.ui.components.ScreenScaffoldPadding
import com.pritarel.planning.ui.components.SectionHeader
import com.pritarel.planning.ui.components.SuccessBanner
import com.pritarel.planning.ui.theme.IgacMuted
import com.pritarel.planning.ui.theme.IgacNavy
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Ten MiB, 10 * 1024 * 1024 = 10,485,760 bytes, is the cap for any non-video attachment, measured
 * against the bytes actually read into memory.
 */
private const val MAX_ATTACHMENT_SIZE_BYTES = 10 * 1024 * 1024

// Videos get a bigger allowance than other attachment types.
private const val MAX_VIDEO_SIZE_BYTES      = 30 * 1024 * 1024

/**
 * Exact-match allow list checked against the content resolver's reported MIME type. Any type
 * missing here is rejected before its bytes are read, including the application/octet-stream
 * fallback used when the resolver reports no type.
 */
internal val ALLOWED_ATTACHMENT_MIME_TYPES = setOf(
    "image/jpeg", "image/png", "image/webp", "image/gif",
    "image/heic", "image/heif",
    "video/mp4", "video/quicktime", "video/3gpp", "video/webm",
    "application/pdf",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation"
)

/**
 * Chooses the cap by MIME prefix alone, so video/mp4 gets 31,457,280 bytes and application/pdf
 * gets 10,485,760. Callers check the allow list first, so only listed video types reach the larger
 * cap.
 */
internal fun maxSizeFor(mimeType: String): Int =
    if (mimeType.startsWith("video/")) MAX_VIDEO_SIZE_BYTES else MAX_ATTACHMENT_SIZE_BYTES

/**
 * Entry point for one report. reportId keys the initial load, and onOpenActivity defaults to a
 * no-op so callers without plan navigation can omit it.
 */
@Composable
fun ReportDetailScreen(
    reportId            : Int,
    onBack              : () -> Unit,
    onEditReport        : (Int) -> Unit,
    onGoHome            : () -> Unit,
    onOpenActivity      : (departmentId: Int, activityId: Int) -> Unit = { _, _ -> }
) {
    // Scope tied to this composition, used by the upload and delete callbacks. Its coroutines are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Stays null until the first successful fetch. The details render only once it is non-null and
    // no earlier branch of the when below matches.
    val reportState = remember { mutableStateOf<ActivityReport?>(null) }
    var report    by reportState
    // Starts true so the first frame shows the loading overlay instead of an empty screen.
    val loadingState = remember { mutableStateOf(true) }
    var loading   by loadingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    val uploadingState = remember { mutableStateOf(false) }
    val uploading by uploadingState
    val uploadErrorState = remember { mutableStateOf<String?>(null) }
    var uploadError by uploadErrorState
    val uploadSuccessState = remember { mutableStateOf<String?>(null) }
    var uploadSuccess by uploadSuccessState
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var deleted by remember { mutableStateOf(false) }

    // Keyed on reportId, so the fetch runs on first composition and again whenever the screen
    // recomposes with a different id.
    LaunchedEffect(reportId) {
        loadReport(reportId, loadingState, reportState, errorMessageState)
    }

    // A cancelled pick delivers a null uri and does nothing. Otherwise the callback clears old
    // banners, and ReportDetailFileUpload checks the file's type and then its size before
    // uploading it as Base64, then reloads the report so the new attachment is listed.
    val attachLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        uploadError   = null
        uploadSuccess = null
        scope.launch {
            ReportDetailFileUpload(context, uri, reportId, uploadErrorState, uploadingState, uploadSuccessState,
                loadingState, reportState, errorMessageState).upload()
        }
    }

    // The original reporter can edit or delete within 36 hours of
    // submitting. An admin can always do both; the department's
    // chairperson can always edit but not delete.
    val currentUserId  = SessionManager.getUserId()
    val isAdmin        = SessionManager.isAdmin()
    // Null when there is no report, no createdAt, or the timestamp fails to parse. The checks
    // below treat null as still inside the 36-hour window.
    val hoursSinceSubmit = report?.createdAt?.let { hoursSince(it) }
    // Requires a non-null reporter id, so a report with no reporter never matches, even if
    // currentUserId is also null.
    val isTheReporter  = report?.reportedBy != null && report?.reportedBy == currentUserId
    // True when any of the user's department entries matches the report's department with position
    // Chairperson, compared case-insensitively. It is false when the report has no department.
    val isChairperson = report?.departmentId?.let { deptId ->
        SessionManager.getDepartments().any {
            it.departmentId == deptId && it.position.equals("Chairperson", ignoreCase = true)
        }
    } ?: false
    // Example: a reporter viewing a report submitted 40 hours ago fails the <= 36 test, so Edit
    // shows only if they are admin or chairperson. At exactly 36 whole hours both actions are
    // still allowed.
    val canEdit = isAdmin || isChairperson || (isTheReporter && (hoursSinceSubmit == null || hoursSinceSubmit <= 36))
    val canDelete = isAdmin || (isTheReporter && (hoursSinceSubmit == null || hoursSinceSubmit <= 36))

    Scaffold(
        topBar = { IgacTopBar(title = report?.activityTitle ?: "Report", onBack = onBack, onHome = onGoHome) }
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(ScreenScaffoldPadding())
        ) {
            // Order matters. Loading hides everything, then an error, then the deleted notice. A
            // failed delete sets errorMessage, so the error banner replaces the report view.
            when {
                loading      -> LoadingOverlay()
                errorMessage != null -> ErrorBanner(message = errorMessage!!)
                deleted      -> SuccessBanner(message = "Report deleted.")
                report != null -> {
                    // Captured once, because the delegated state property cannot be smart cast
                    // after the null check.
                    val r = report!!

                    // ── Top row: Pillar chip + date, then edit/delete actions ──
                    Row(verticalAlignment = Alignment.Top) {
                        if (!r.pillarName.isNullOrBlank()) {
                            IgacChip(r.pillarName)
                            Spacer(Modifier.width(8.dp))
                        }
                        r.activityDate?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodyMedium,
                                color = IgacMuted
                            )
                        }
                    }
                    // The action row and its spacing are left out entirely when the user may do
                    // neither.
                    if (canEdit || canDelete) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            if (canEdit) {
                                TextButton(onClick = { onEditReport(reportId) }) {
                                    Text("Edit")
                                }
                            }
                            if (canDelete) {
                                Spacer(Modifier.width(8.dp))
                                TextButton(onClick = { showDeleteConfirm = true }) {
                                    Text("Delete")
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))

                    // ── Quick stats ──
                    ReportStatRow(label = "Location", value = r.location)
                    // ReportStatRow drops rows whose value is null or blank, so unknown counts
                    // simply disappear.
                    ReportStatRow(label = "Attendance", value = r.participantsTotal?.toString())
                    // The split row appears if either count is known, with a dash for the missing
                    // side, e.g. 12 / -.
                    if (r.participantsMale != null || r.participantsFemale != null) {
                        ReportStatRow(label = "Male / Female", value = "${r.participantsMale ?: "-"} / ${r.participantsFemale ?: "-"}")
                    }
                    ReportStatRow(label = "Beneficiaries", value = r.beneficiariesTotal?.toString())
                    if (r.beneficiariesMale != null || r.beneficiariesFemale != null) {
                        ReportStatRow(label = "Beneficiaries M/F", value = "${r.beneficiariesMale ?: "-"} / ${r.beneficiariesFemale ?: "-"}")
                    }
                    ReportStatRow(label = "Department", value = r.deptName)
                    val plannedTitle = r.plannedActivityTitle
                    // Navigation needs both ids: the report's department and its workplan activity.
                    if (!plannedTitle.isNullOrBlank() && r.workplanActivityId != null && r.departmentId != null) {
                        ReportStatRowLink(
                            label = "Planned activity",
                            value = plannedTitle,
                            onClick = { onOpenActivity(r.departmentId, r.workplanActivityId) }
                        )
                    } else {
                        // Falls back to a plain row, which itself disappears when the title is
                        // null or blank.
                        ReportStatRow(label = "Planned activity", value = plannedTitle)
                    }

                    // ── Long-form text ──
                    if (!r.activityDescription.isNullOrBlank()) {
                        Spacer(Modifier.height(16.dp))
                        SectionHeader("Description")
                        Spacer(Modifier.height(4.dp))
                        Text(r.activityDescription, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (!r.activityDone.isNullOrBlank()) {
                        Spacer(Modifier.height(16.dp))
                        SectionHeader("What Was Done")
                        Spacer(Modifier.height(4.dp))
                        Text(r.activityDone, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (!r.outputs.isNullOrBlank()) {
                        Spacer(Modifier.height(16.dp))
                        SectionHeader("Outputs")
                        Spacer(Modifier.height(4.dp))
                        Text(r.outputs, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (!r.outcomes.isNullOrBlank()) {
                        Spacer(Modifier.height(16.dp))
                        SectionHeader("Outcomes")
                        Spacer(Modifier.height(4.dp))
                        Text(r.outcomes, style = MaterialTheme.typography.bodyMedium)
                    }

                    // ── Attachments ──
                    Spacer(Modifier.height(18.dp))
                    SectionHeader("Attachments")
                    Spacer(Modifier.height(6.dp))
                    // An empty attachment list shows a placeholder line instead of rows. Names
                    // fall back to a generic label when originalName is null.
                    if (r.attachments.isEmpty()) {
                        Text("No photos or documents attached yet.", style = MaterialTheme.typography.bodyMedium, color = IgacMuted)
                    } else {
                        r.attachments.forEach { att ->
                            Row(Modifier.padding(vertical = 4.dp)) {
                                Icon(Icons.Filled.AttachFile, contentDescription = null, tint = IgacMuted)
                                Spacer(Modifier.width(8.dp))
                                Text(att.originalName ?: "Attachment", style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    uploadError?.let {
                        ErrorBanner(message = it)
                        Spacer(Modifier.height(10.dp))
                    }
                    uploadSuccess?.let {
                        SuccessBanner(message = it)
                        Spacer(Modifier.height(10.dp))
                    }
                    // The picker opens with a wildcard filter, and the allow list does the real
                    // type filtering after selection. The button is disabled while an upload runs,
                    // so it cannot start a second upload at the same time.
                    TextButton(onClick = { attachLauncher.launch("*/*") }, enabled = !uploading) {
                        Text(if (uploading) "Uploading..." else "Attach file")
                    }
                    if (uploading) {
                        Spacer(Modifier.height(6.dp))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    Text(
                        text = "Photos, short video clips, PDF, Word, Excel, or PowerPoint - up to 10MB (30MB for video) each.",
                        style = MaterialTheme.typography.bodySmall,
                        color = IgacMuted
                    )

                    // ── Reporter signature ──
                    if (!r.reporterFull.isNullOrBlank()) {
                        // reporterFull takes precedence over reporterName, and nothing is shown
                        // when both are blank.
                        Spacer(Modifier.height(16.dp))
                        Text("Reported by ${r.reporterFull}", style = MaterialTheme.typography.bodySmall, color = IgacMuted)
                    } else if (!r.reporterName.isNullOrBlank()) {
                        Spacer(Modifier.height(16.dp))
                        Text("Reported by ${r.reporterName}", style = MaterialTheme.typography.bodySmall, color = IgacMuted)
                    }
                    // Shows the raw server string, the same value hoursSince parses for the edit
                    // window.
                    r.createdAt?.let {
                        Spacer(Modifier.height(2.dp))
                        Text("Submitted $it", style = MaterialTheme.typography.bodySmall, color = IgacMuted)
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }

    // Drawn outside the Scaffold, so the dialog appears over whichever branch is showing.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    deleting = true
                    scope.launch {
                        // Every outcome closes the dialog. Success marks the report deleted and
                        // calls onBack. Failures and thrown errors go to errorMessage, which then
                        // takes over the screen.
                        try {
                            RetrofitClient.unwrap(RetrofitClient.api.deleteReport(id = reportId)).fold(
                                onSuccess = {
                                    deleting = false
                                    showDeleteConfirm = false
                                    deleted = true
                                    onBack()
                                },
                                onFailure = {
                                    deleting = false
                                    showDeleteConfirm = false
                                    errorMessage = it.message ?: "Could not delete this report."
                                }
                            )
                        } catch (e: Exception) {
                            deleting = false
                            showDeleteConfirm = false
                            errorMessage = "Could not reach the server. Try again."
                        }
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Cancel") } },
            title = { Text("Delete report?") },
            text = { Text("This removes the report and any attached files permanently.") }
        )
    }
}

/**
 * Lays out a label and value with a fixed 150 dp label column so values line up. A null or blank
 * value renders nothing.
 */
@Composable
fun ReportStatRow(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(
            label, modifier = Modifier.width(150.dp),
            style = MaterialTheme.typography.bodyMedium, color = IgacMuted
        )
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Same layout as ReportStatRow, but the whole row is clickable and the value is drawn as an
 * underlined link. The value is non-null and is rendered even when blank.
 */
@Composable
private fun ReportStatRowLink(label: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 3.dp)
    ) {
        Text(
            label, modifier = Modifier.width(150.dp),
            style = MaterialTheme.typography.bodyMedium, color = IgacMuted
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = IgacNavy,
            textDecoration = TextDecoration.Underline
        )
    }
}

// Fetches the report and routes the outcome into state: success replaces report, an unwrapped
// failure stores its message, and any thrown exception becomes a connectivity message. A
// reload must set loading back to true and clear errorMessage first, because errorMessage
// outranks report in the screen's when.
internal suspend fun loadReport(
    reportId: Int,
    loading: MutableState<Boolean>,
    report: MutableState<ActivityReport?>,
    errorMessage: MutableState<String?>,
) {
    try {
        val response = RetrofitClient.api.getReportDetail(id = reportId)
        loading.value = false
        RetrofitClient.unwrap(response).fold(
            onSuccess = { report.value = it },
            onFailure = { errorMessage.value = it.message }
        )
    } catch (e: Exception) {
        loading.value = false
        errorMessage.value = "Could not reach the server. Check your internet connection and try again."
    }
}

// Parses the server's "yyyy-MM-dd HH:mm:ss" timestamp and returns the
// whole hours elapsed since then, or null if it can't be parsed.
private fun hoursSince(serverTimestamp: String): Long? {
    return try {
        // Each call builds its own formatter, so no SimpleDateFormat instance is shared; that
        // class is not thread-safe. Parsing uses the device's default time zone and locale.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Dividing by 3,600,000 ms truncates toward zero, so 9,000,000 ms elapsed (2.5 h) gives 2.
        // A timestamp in the future gives a negative count, which still passes the <= 36 checks.
        val past = sdf.parse(serverTimestamp) ?: return null
        (System.currentTimeMillis() - past.time) / (1000L * 60 * 60)
    } catch (_: Exception) {
        // Malformed input gives null, which the permission checks treat as inside the edit window.
        null
    }
}

/**
 * Queries only the display-name column and reads the first row. A null cursor, an empty cursor, a
 * missing column or a thrown exception all return null, so the caller falls back to the uri path.
 */
internal fun queryDisplayName(context: Context, uri: Uri): String? {
    return try {
        // use closes the cursor even if reading from it throws.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) cursor.getString(idx) else null
                } else null
            }
    } catch (_: Exception) { null }
}
