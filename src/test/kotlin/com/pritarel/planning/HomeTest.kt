/*
 * Tests the home screen: the dashboard for the viewed year, Sync Now with and without a network,
 * the update offer and the department buttons. network() sets the capabilities Robolectric's
 * ConnectivityManager reports for the active network, while stub.goUnreachable and stub.comeBack
 * toggle the server, so a test sets the phone's connection and the server's reachability apart. A
 * report queued in OfflineStore before launch counts as pending until a sync uploads it.
 */
package com.pritarel.planning

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.pritarel.planning.data.OfflineStore
import com.pritarel.planning.data.ReportSubmitRequest
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val stub = StubRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose, stub)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Gives the active network a validated internet connection, or takes it away. */
    private fun network(validated: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        // With validated false the capabilities stay empty, so the active network reports no
        // internet at all.
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * One planned report for department 1 and activity 1, queued as a pending upload.
     */
    private fun queuedReport() = ReportSubmitRequest(
        departmentId = 1, pillarId = 1, plannedActivityId = 1, isUnplanned = false,
        activityTitle = "Youth Bible Study", activityDate = "2026-02-07", participantsMale = 12,
    )

    @Test
    fun dashboardShowsTheViewedYearAndChangeYearSwitchesIt() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        launchApp()
        compose.waitForText("Performance by Pillar")
        // FY 2026 plans four dates; nothing is reported yet.
        compose.waitForText("4")
        compose.waitForText("0/2")
        compose.clickText("Change Year")
        compose.waitForText("FY 2026 (Current)")
        compose.clickText("FY 2025")
        // Choosing FY 2025 reloads the dashboard, so the wait polls for up to 10 s until "2" shows
        // and "4" is gone.
        compose.waitUntil(10_000) { compose.textShown("2") && !compose.textShown("4") }
        // The chosen year is kept in SessionManager as id 1.
        assertEquals(1, SessionManager.getViewYearId())
    }

    @Test
    fun syncNowRefreshesTheOfflineCopyAndUploadsPendingReports() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        OfflineStore.queueReport(queuedReport())
        // Queued and unreachable before launch, so the report is still pending when the home shows
        // its count.
        stub.goUnreachable()
        launchApp()
        compose.waitForText("Sync Now (1 pending)")
        compose.waitForText("1 report(s) saved on this device, waiting to sync.")
        stub.comeBack()
        // Both the server and a validated network are needed: without the network Sync Now stops
        // at the offline message, as the next test shows.
        network(validated = true)
        compose.clickText("Sync Now (1 pending)")
        compose.waitForText("Sync complete", substring = true)
        compose.waitForText("Last synced:", substring = true)
        assertFalse(compose.textShown("waiting to sync", substring = true))
        // After the sync the queue is empty, the server holds the one report and the offline copy
        // has pillars and department 1's workplan.
        assertEquals(0, OfflineStore.pendingReportCount())
        assertEquals(1, stub.server.reports.size)
        assertTrue(OfflineStore.getPillars().isNotEmpty())
        assertTrue(OfflineStore.hasWorkplanCache(1))
    }

    @Test
    fun syncNowWithoutNetworkSendsNothing() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        OfflineStore.queueReport(queuedReport())
        stub.goUnreachable()
        launchApp()
        network(validated = false)
        compose.clickText("Sync Now (1 pending)")
        compose.waitForText("You're offline. Connect to the internet and try again.")
        // No sync was tried: a failed one would show the summary's error instead.
        assertFalse(compose.textShown("Pillars:", substring = true))
        assertEquals(1, OfflineStore.pendingReportCount())
    }

    @Test
    fun syncNowShowsTheSummarysErrorWhenTheServerFails() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        launchApp()
        compose.waitForText("Performance by Pillar")
        network(validated = true)
        // A validated network with an unreachable server lets the sync start, so the failure shows
        // in the summary's Pillars line instead of a completion message.
        stub.goUnreachable()
        compose.clickText("Sync Now")
        compose.waitForText("Pillars:", substring = true)
        assertFalse(compose.textShown("Sync complete", substring = true))
    }

    @Test
    fun aHigherVersionOffersTheUpdateAndDownloadOpensTheApk() {
        // Version code 3 is above the app's own, so Download is offered; it starts an ACTION_VIEW
        // intent on apk_url with ?vc=2 appended.
        stub.versionFile.writeText("""{"latest_version_code": 3, "latest_version_name": "1.2", "apk_url": "https://updates.example/api/apks/planning.apk"}""")
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        launchApp()
        compose.clickText("Download")
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://updates.example/api/apks/planning.apk?vc=2", opened.dataString)
    }

    @Test
    fun updateCheckOffersOnlyAStrictlyHigherVersion() {
        // stubs/version.json carries the app's own code, 2.
        assertNull(UpdateChecker.checkForUpdate(BuildConfig.VERSION_CODE))
        // An equal code gives null and a code one lower gives an update, so only a strictly higher
        // latest version is offered.
        assertNotNull(UpdateChecker.checkForUpdate(BuildConfig.VERSION_CODE - 1))
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        launchApp()
        compose.waitForText("Performance by Pillar")
        assertFalse(compose.textShown("Update available"))
    }

    @Test
    fun mainActivitySyncsWhenTheNetworkComesBack() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        stub.goUnreachable()
        launchApp()
        compose.waitForText("Welcome, John Member")
        // Idle first, so any loading tried while unreachable has finished before checking that no
        // workplan was cached.
        compose.waitForIdle()
        assertFalse(OfflineStore.hasWorkplanCache(1))
        stub.comeBack()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calling onAvailable on every registered network callback reports the network back; the
        // wait below passes only if one of those callbacks starts a sync.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        compose.waitUntil(10_000) { OfflineStore.hasWorkplanCache(1) && OfflineStore.getPillars().isNotEmpty() }
    }

    @Test
    fun departmentButtonsOpenTheirScreens() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        launchApp()
        // Submit Report opens the form for Youth Ministry, the signed-in member's department, and
        // Finance opens that department's finance screen.
        compose.clickText("Submit Report")
        compose.waitForText("Report - Youth Ministry")
        compose.goBack()
        compose.clickText("Finance")
        compose.waitForText("Finance - Youth Ministry")
        compose.goBack()
        compose.clickText("Browse All Departments")
        compose.waitForText("All Departments")
    }
}
