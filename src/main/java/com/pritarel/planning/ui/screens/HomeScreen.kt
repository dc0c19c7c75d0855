/*
 * Renders the member's home screen: a greeting, an offline-data card with manual sync, a
 * pending-reports notice, an optional update prompt, dashboard totals with per-pillar progress
 * bars, department shortcuts and navigation cards. All screen state lives in remembered
 * MutableState holders created in HomeScreen. The raw holders, not the delegated vars, are passed
 * to suspend helpers such as loadDashboard, so those helpers can write results back from
 * coroutines and trigger recomposition. On first composition, one effect runs a sync, refreshes
 * the pending count and latest workplan time, loads the dashboard, fetches years and checks for an
 * update, strictly in that order. Picking a year in the dialog stores it in SessionManager and
 * reloads the dashboard.
 */
package com.pritarel.planning.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.planning.data.AppUpdateInfo
import com.pritarel.planning.data.DashboardData
import com.pritarel.planning.data.DashboardPillarStat
import com.pritarel.planning.data.OfflineStore
import com.pritarel.planning.data.PlanningYear
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.SyncManager
import com.pritarel.planning.data.UserDept
import com.pritarel.planning.ui.components.IgacCard
import com.pritarel.planning.ui.components.ScreenScaffoldPadding
import com.pritarel.planning.ui.theme.IgacGold
import com.pritarel.planning.ui.theme.IgacNavy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

@Composable
fun HomeScreen(
    onOpenAllDepartments: () -> Unit,
    onOpenReportForm: (UserDept) -> Unit,
    onOpenFinance: (UserDept) -> Unit,
    onOpenRegisterMember: () -> Unit,
    onLogout: () -> Unit
) {
    // Name and admin flag are re-read from SessionManager on every recomposition; a missing full
    // name shows as "Welcome, Member".
    val name = SessionManager.getFullName() ?: "Member"
    val isAdmin = SessionManager.isAdmin()
    // Remembered with no key, so the department list is read once and a later change in
    // SessionManager only appears after HomeScreen leaves composition and returns.
    val departments = remember { SessionManager.getDepartments() }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Kept as a holder as well as a delegated var, because loadDashboard and homeScreenSyncNow
    // need the MutableState itself to write into.
    val dashboardState = remember { mutableStateOf<DashboardData?>(null) }
    var dashboard by dashboardState
    var years by remember { mutableStateOf<List<PlanningYear>>(emptyList()) }
    var showYearPicker by remember { mutableStateOf(false) }

    // App-update prompt state. Null until a check finds something.
    val updateInfoState = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val updateInfo by updateInfoState

    // Read synchronously during first composition, so the button label and pending card are
    // correct before the launched sync finishes.
    val pendingState = remember { mutableStateOf(OfflineStore.pendingReportCount()) }
    var pendingReportCount by pendingState
    val syncingState = remember { mutableStateOf(false) }
    var syncing by syncingState
    // Last sync outcome shown back on Home. In-memory only, set after a sync attempt.
    val syncMessageState = remember { mutableStateOf<String?>(null) }
    var lastSyncMessage by syncMessageState
    val syncErrorState = remember { mutableStateOf<String?>(null) }
    var lastSyncError by syncErrorState
    // Most recent workplan modification across everything this device holds. Recomputed
    // after a sync so the row shows live data, not stale state.
    val lastSyncedAtState = remember { mutableStateOf<Long?>(OfflineStore.getLatestWorkplanUpdatedAt()) }
    var lastSyncedAt by lastSyncedAtState

    // Keyed on Unit, so it runs once per entry into composition, not on recomposition, and is
    // cancelled if the screen leaves. The count and timestamp are read only after syncNow returns,
    // so they reflect what that sync uploaded.
    LaunchedEffect(Unit) {
        SyncManager.syncNow()
        pendingReportCount = OfflineStore.pendingReportCount()
        lastSyncedAt = OfflineStore.getLatestWorkplanUpdatedAt()
        // loadDashboard swallows its own failures, so a dashboard error never stops the years
        // fetch or the update check below.
        loadDashboard(dashboardState)
        try {
            // Years are set only on success; on failure the list stays empty and the year dialog
            // shows "No other years found."
            RetrofitClient.unwrap(RetrofitClient.api.getYears()).onSuccess { years = it }
        } catch (e: Exception) {
            // ignored
        }
        // Update-available check; a failure just means no prompt appears.
        withContext(Dispatchers.IO) {
            try {
                // Writes into updateInfoState from the IO dispatcher; a non-null result makes the
                // update card appear on the next recomposition.
                homeScreenUpdateCheck(updateInfoState)
            } catch (e: Exception) {
                // ignored
            }
        }
    }

    // The top bar is empty, but innerPadding is still applied before scrolling, and then the
    // shared screen padding is added inside the scroll.
    Scaffold(topBar = {}) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(ScreenScaffoldPadding()),
        ) {
            Text(
                text = "Welcome, $name",
                style = MaterialTheme.typography.titleLarge,
                color = IgacNavy,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(10.dp))
            IgacCard {
                Text("Offline Data", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // Copied to a local val because a delegated property cannot be smart-cast to
                // non-null.
                val syncedAt = lastSyncedAt
                // The stored value is epoch milliseconds, formatted with the device's default
                // locale and time zone.
                Text(
                    if (syncedAt != null) "Last synced: " + DateFormat.getDateTimeInstance().format(Date(syncedAt))
                    else "Not synced yet",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        if (!isOnline(context)) {
                            lastSyncMessage = null
                            lastSyncError = "You're offline. Connect to the internet and try again."
                        } else {
                            // Set before launch so the button disables at once; otherwise a quick
                            // second tap could start a parallel sync.
                            syncing = true
                            lastSyncMessage = null
                            lastSyncError = null
                            // The summary decides the message: its errors show instead of a
                            // success. Count and time are refreshed, and the dashboard after a
                            // success; syncing is cleared either way.
                            scope.launch {
                                homeScreenSyncNow(pendingState, lastSyncedAtState, syncingState,
                                    syncMessageState, dashboardState, syncErrorState)
                            }
                        }
                    },
                    enabled = !syncing
                ) {
                    // For example, with 3 reports queued and no sync running, the label reads
                    // "Sync Now (3 pending)".
                    Text(
                        if (syncing) "Syncing..."
                        else if (pendingReportCount > 0) "Sync Now ($pendingReportCount pending)"
                        else "Sync Now"
                    )
                }
                // Each line shows only when non-null; a click clears both first, so an old outcome
                // does not linger beside a new one.
                lastSyncMessage?.let {
                    Text(it, color = IgacNavy, style = MaterialTheme.typography.bodyMedium)
                }
                lastSyncError?.let {
                    Text(it, color = Color.Red, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Shown only while the queue is non-empty, e.g. "2 report(s) saved on this device,
            // waiting to sync."
            if (pendingReportCount > 0) {
                Spacer(Modifier.height(8.dp))
                IgacCard {
                    Text(
                        "$pendingReportCount report(s) saved on this device, waiting to sync.",
                        color = IgacNavy,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // Appears once the update check sets a value; nothing on this screen clears it again.
            updateInfo?.let { info ->
                Spacer(Modifier.height(10.dp))
                IgacCard {
                    Text("Update available", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Opens the download link in the browser.
                    TextButton(onClick = {
                        try {
                            // The result of HomeScreenUpdateOpen is itself invoked at once; only
                            // ActivityNotFoundException is caught here.
                            HomeScreenUpdateOpen(info, context)()
                        } catch (e: ActivityNotFoundException) {
                            // no app to open the link
                        }
                    }) {
                        Text("Download")
                    }
                }
            }

            // Null until the first successful load. Failed loads keep the previous value, so after
            // a year change the old figures stay until the reload succeeds.
            dashboard?.let { d ->
                Spacer(Modifier.height(10.dp))
                IgacCard {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // DashStat accepts nullable counts and shows null as 0.
                        DashStat("Planned", d.activitiesPlanned)
                        DashStat("Reported", d.activitiesReported)
                    }
                    TextButton(onClick = { showYearPicker = true }) { Text("Change Year") }
                }
                // The pillar card is skipped entirely when the dashboard reports no pillars.
                if (d.byPillar.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    IgacCard {
                        Text("Performance by Pillar", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        d.byPillar.forEach { PillarPerformanceRow(it) }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))
            Text("Your Departments", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

            // Because departments is remembered once, this message stays until the screen is
            // recreated.
            if (departments.isEmpty()) {
                Text(
                    "You're not linked to a department yet. Ask an admin to add you.",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                departments.forEach { dept ->
                    IgacCard {
                        Text(dept.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Row {
                            // Each card passes its own UserDept, so the form and finance screens
                            // open for that department.
                            TextButton(onClick = { onOpenReportForm(dept) }) { Text("Submit Report") }
                            TextButton(onClick = { onOpenFinance(dept) }) { Text("Finance") }
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            IgacCard(onClick = onOpenAllDepartments) {
                Text("Browse All Departments", modifier = Modifier.fillMaxWidth(),
                    color = IgacGold, fontWeight = FontWeight.Bold)
            }

            // Admin-only card; isAdmin is re-read on every recomposition, so it follows the
            // session.
            if (isAdmin) {
                IgacCard(onClick = onOpenRegisterMember) {
                    Text("Register New Member", modifier = Modifier.fillMaxWidth(),
                        color = IgacGold, fontWeight = FontWeight.Bold)
                }
            }

            IgacCard(onClick = onLogout) {
                Text("Logout", modifier = Modifier.fillMaxWidth(), color = Color.Red)
            }
        }
    }

    // Drawn outside the Scaffold as a dialog. Cancel is the only button; picking a year also
    // closes it.
    if (showYearPicker) {
        AlertDialog(
            onDismissRequest = { showYearPicker = false },
            confirmButton = {
                TextButton(onClick = { showYearPicker = false }) { Text("Cancel") }
            },
            title = { Text("Select Fiscal Year") },
            text = {
                Column {
                    // The list comes from the single fetch in the launch effect and is not
                    // refreshed while the dialog is open.
                    if (years.isEmpty()) Text("No other years found.", color = Color.Gray)
                    else years.forEach { y ->
                        TextButton(
                            onClick = {
                                showYearPicker = false
                                // The picked year becomes the viewed year, which every request
                                // then carries as year_id, so later reloads keep it.
                                SessionManager.setViewYear(y)
                                scope.launch { loadDashboard(dashboardState) }
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // The current year is marked, e.g. a label followed by "
                            // (Current)".
                            Text(y.label + if (y.isCurrentBool) " (Current)" else "")
                        }
                    }
                }
            }
        )
    }
}

// Active network with validated internet access.
internal fun isOnline(context: Context): Boolean {
    // activeNetwork is null when there is no default network. INTERNET only says the network
    // claims internet access, while VALIDATED means the system confirmed it, so, for example, a
    // captive portal that has not been signed into counts as offline.
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val network = manager.activeNetwork ?: return false
    val capabilities = manager.getNetworkCapabilities(network) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}

/**
 * Writes into the caller's holder only on a successful unwrap. Exceptions from the call are
 * swallowed and leave the previous value in place, which lets it run from the launch effect and
 * from the year picker alike.
 */
internal suspend fun loadDashboard(dashboard: MutableState<DashboardData?>) {
    try {
        RetrofitClient.unwrap(RetrofitClient.api.getDashboard()).onSuccess { dashboard.value = it }
    } catch (e: Exception) {
        // ignored
    }
}

/**
 * Shows a large centred count above a grey label; a null count is displayed as 0.
 */
@Composable
private fun DashStat(label: String, value: Int?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            (value ?: 0).toString(),
            style = MaterialTheme.typography.titleLarge,
            color = IgacNavy,
            fontWeight = FontWeight.Bold
        )
        Text(label, style = MaterialTheme.typography.bodyMedium, color = Color.Gray)
    }
}

/** Single row in the "Performance by Pillar" card — name, gold bar, reported/planned counts. */
@Composable
private fun PillarPerformanceRow(pillar: DashboardPillarStat) {
    // The fraction of the bar to fill. For example, 3 reported of 4 planned gives 0.75, and 6 of 4
    // gives 1.5, clamped to 1. With 0 planned, any report fills the bar and none leaves it empty,
    // so there is never a division by zero.
    val fraction = if (pillar.planned > 0) {
        (pillar.reported.toFloat() / pillar.planned).coerceIn(0f, 1f)
    } else if (pillar.reported > 0) {
        1f
    } else {
        0f
    }
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(pillar.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Text(
                "${pillar.reported}/${pillar.planned}",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.Gray
            )
        }
        Spacer(Modifier.height(4.dp))
        // Full-width background track. The inner box below takes fillMaxWidth(fraction) of it, so
        // a fraction of 0 draws no gold at all.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(Color(0xFFE3E3E3), RoundedCornerShape(4.dp))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .background(IgacGold, RoundedCornerShape(4.dp))
            )
        }
    }
}
