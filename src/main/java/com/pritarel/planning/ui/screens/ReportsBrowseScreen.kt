/*
 * Shows a department's activity reports, or one activity's when activityId is given, filtered by a
 * date range and an optional pillar and fetched in pages of PAGE_SIZE. The composable keeps all
 * state in remembered MutableState holders and passes them to the top-level search function. Each
 * filter change calls search with resetOffset true, while "Load more" calls it with false to
 * append the next page. pickDate opens the platform date dialog and returns a new Calendar, which
 * the caller stores before starting a fresh search. search snapshots the filters before its
 * network call and drops any reply that arrives after they changed.
 */
package com.pritarel.planning.ui.screens

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.planning.data.ActivityReport
import com.pritarel.planning.data.Pillar
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.ui.components.ErrorBanner
import com.pritarel.planning.ui.components.IgacCard
import com.pritarel.planning.ui.components.IgacDropdownField
import com.pritarel.planning.ui.components.IgacTopBar
import com.pritarel.planning.ui.components.LoadingOverlay
import com.pritarel.planning.ui.components.ScreenScaffoldPadding
import com.pritarel.planning.ui.theme.IgacMuted
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Sent as the page limit; the offset then grows by the number of reports actually returned, not by
 * this constant.
 */
private const val PAGE_SIZE = 30

@Composable
fun ReportsBrowseScreen(
    departmentId: Int,
    departmentName: String,
    onBack: () -> Unit,
    onOpenReport: (Int) -> Unit,
    onGoHome: () -> Unit,
    activityId: Int? = null,
    activityTitle: String? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // apiFmt builds the query strings and dispFmt the button labels; remember keeps them from
    // being rebuilt on every recomposition.
    val apiFmt = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    val dispFmt = remember { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()) }

    // Default range = Jan 1 of the current year, today.
    val from = remember { mutableStateOf(Calendar.getInstance().apply {
        set(Calendar.MONTH, Calendar.JANUARY); set(Calendar.DAY_OF_MONTH, 1) }) }
    // Holds the current time of day as well, but only the date part reaches the server through
    // apiFmt.
    val to = remember { mutableStateOf(Calendar.getInstance()) }

    val pillars = remember { mutableStateOf<List<Pillar>>(emptyList()) }
    val pillar = remember { mutableStateOf<Pillar?>(null) }   // null = all pillars

    val reports = remember { mutableStateOf<List<ActivityReport>>(emptyList()) }
    val total = remember { mutableStateOf(0) }
    val offset = remember { mutableStateOf(0) }
    // Starts true so the first frame shows the overlay until the initial search finishes.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Runs once when the screen enters composition: pillars load first, then the first page with a
    // reset offset.
    LaunchedEffect(Unit) {
        // Pillars are only shown as a filter; failure is non-fatal.
        try {
            RetrofitClient.unwrap(RetrofitClient.api.getPillars()).onSuccess { pillars.value = it }
        } catch (e: Exception) {
        }
        search(departmentId, apiFmt, activityId, offset, loading, reports, loadingMore, from, to, pillar, total, error, true)
    }

    Scaffold(topBar = {
        IgacTopBar("Reports - ${activityTitle ?: departmentName}", onBack = onBack, onHome = onGoHome)
    }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(ScreenScaffoldPadding()),
        ) {
            // ── Date range ──
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Storing the new Calendar before launching matters, because search snapshots
                // from.value and an older reply still in flight is then judged stale.
                TextButton(onClick = { pickDate(context, from.value) { from.value = it; scope.launch { search(departmentId, apiFmt, activityId, offset, loading, reports, loadingMore, from, to, pillar, total, error, true) } } }) {
                    Text("From: ${dispFmt.format(from.value.time)}")
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { pickDate(context, to.value) { to.value = it; scope.launch { search(departmentId, apiFmt, activityId, offset, loading, reports, loadingMore, from, to, pillar, total, error, true) } } }) {
                    Text("To: ${dispFmt.format(to.value.time)}")
                }
            }
            Spacer(Modifier.height(8.dp))

            // ── Pillar filter ──
            IgacDropdownField(
                label = "Pillar (optional)",
                selected = pillar.value?.name ?: "All pillars",
                options = listOf<Pillar?>(null) + pillars.value,
                optionLabel = { it?.name ?: "All pillars" },
                onSelect = { pillar.value = it; scope.launch { search(departmentId, apiFmt, activityId, offset, loading, reports, loadingMore, from, to, pillar, total, error, true) } },
            )
            Spacer(Modifier.height(16.dp))

            // Branch order sets priority: the loading overlay beats an error, and an error beats
            // both the empty text and the list.
            when {
                loading.value -> LoadingOverlay()
                // An error from a failed "Load more" also lands here, so the list already shown is
                // replaced by the banner until a reset search clears error.
                error.value != null -> ErrorBanner(error.value!!)
                reports.value.isEmpty() ->
                    Text("No reports match these filters.", color = IgacMuted)
                else -> {
                    Text(
                        "${reports.value.size} of ${total.value} reports",
                        style = MaterialTheme.typography.bodyMedium, color = IgacMuted,
                    )
                    Spacer(Modifier.height(8.dp))
                    for (entry in reports.value) {
                        IgacCard(onClick = { onOpenReport(entry.id) }) {
                            // ReportCardContent(entry) yields a function, which is applied here to
                            // the card's content scope.
                            ReportCardContent(entry)(this)
                        }
                    }
                    // Example: with total 75, two pages give 60 < 75, so the button shows; a third
                    // page of 15 reaches 75 and hides it.
                    if (reports.value.size < total.value) {
                        Spacer(Modifier.height(8.dp))
                        // Disabled while a page loads, so a second tap cannot fetch the same
                        // offset twice and append duplicates.
                        TextButton(
                            onClick = { scope.launch { search(departmentId, apiFmt, activityId, offset, loading, reports, loadingMore, from, to, pillar, total, error, false) } },
                            enabled = !loadingMore.value,
                        ) { Text(if (loadingMore.value) "Loading…" else "Load more") }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

internal suspend fun search(
    departmentId: Int,
    apiFmt: SimpleDateFormat,
    activityId: Int?,
    offset: MutableState<Int>,
    loading: MutableState<Boolean>,
    reports: MutableState<List<ActivityReport>>,
    loadingMore: MutableState<Boolean>,
    from: MutableState<Calendar>,
    to: MutableState<Calendar>,
    pillar: MutableState<Pillar?>,
    total: MutableState<Int>,
    error: MutableState<String?>,
    resetOffset: Boolean,
) {
    // A reset always asks for offset 0; otherwise the next page starts where the stored offset
    // left off, e.g. 30 after the first page.
    val nextOffset = if (resetOffset) 0 else offset.value
    // Clearing the list and any earlier error on reset keeps results from the old filters out of
    // view while the new ones load.
    if (resetOffset) { loading.value = true; reports.value = emptyList(); error.value = null }
    else loadingMore.value = true
    // A reply that comes back after the filters changed is dropped: the newer search owns the list.
    val filters = Triple(from.value, to.value, pillar.value)
    // Calendar equality compares the instant, and pickDate keeps the current time of day, so even
    // re-picking the same date counts as a change.
    fun stale() = filters != Triple(from.value, to.value, pillar.value)
    try {
        val response = RetrofitClient.api.getReportsList(
            departmentId = departmentId,
            from = apiFmt.format(from.value.time),
            to = apiFmt.format(to.value.time),
            pillarId = pillar.value?.id,
            activityId = activityId,
            limit = PAGE_SIZE,
            offset = nextOffset,
        )
        // A stale reply returns without touching any state, leaving the loading flags to the newer
        // search.
        if (stale()) return
        // Clears both flags whichever one this call set, since only one search's reply is ever
        // applied.
        loading.value = false; loadingMore.value = false
        // unwrap turns the response into a Result; a failure puts its message in error and leaves
        // reports, total and offset as they were.
        RetrofitClient.unwrap(response).fold(
            onSuccess = { data ->
                reports.value = if (resetOffset) data.reports else reports.value + data.reports
                total.value = data.total
                offset.value = nextOffset + data.reports.size
            },
            onFailure = { e -> error.value = e.message },
        )
    } catch (e: Exception) {
        // A network failure from a superseded search is dropped as well, so it cannot show an
        // error over newer results.
        if (stale()) return
        loading.value = false; loadingMore.value = false
        error.value = "Could not reach the server. Check your internet connection and try again."
    }
}

/**
 * DatePickerDialog reports zero-based months, as Calendar does, so y, m and d go to set()
 * unchanged; the dialog opens on the date in cal.
 */
internal fun pickDate(context: Context, cal: Calendar, onPicked: (Calendar) -> Unit) {
    DatePickerDialog(
        context,
        { _, y, m, d -> onPicked(Calendar.getInstance().apply { set(y, m, d) }) },
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
    ).show()
}
