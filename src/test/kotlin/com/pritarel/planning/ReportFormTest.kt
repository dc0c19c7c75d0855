/*
 * Drives the report form of the launched app under Robolectric against a fresh stub server for
 * each test, then checks what reached the server's in-memory report list or the phone's
 * OfflineStore queue. Each test signs in through the API first, so the app opens past login, and
 * most then open the form from Home through openForm. StubRule.goUnreachable and comeBack switch
 * the app's server address between a closed port and the stub, which is how the offline paths are
 * reached. The last test calls SyncManager directly, without the UI, to check how the pending
 * queue is pushed.
 */
package com.pritarel.planning

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.pritarel.planning.data.OfflineStore
import com.pritarel.planning.data.Pillar
import com.pritarel.planning.data.ReportSubmitRequest
import com.pritarel.planning.data.SyncManager
import com.pritarel.planning.data.WorkplanActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportFormTest {
    private val stub = StubRule()
    private val compose = appComposeRule()

    /**
     * appRules reads the dispatcher that appComposeRule stores, so compose must be initialised
     * above this line; the chain puts the drain outside the compose rule, which wraps the stub
     * rule.
     */
    @get:Rule
    val rules: RuleChain = appRules(compose, stub)

    /**
     * Matches the clickable Submit Report node but leaves out any whose text also holds "Report -
     * ", so the lookup finds a single node, as onNode needs.
     */
    private val submit get() = compose.onNode(hasText("Submit Report") and hasClickAction() and !hasText("Report - ", substring = true))

    private fun openForm() {
        // Signing in before launch means the session is already kept when MainActivity starts;
        // waiting for the form's title below makes later steps act on the form rather than on
        // Home.
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        launchApp()
        compose.clickText("Submit Report")
        compose.waitForText("Report - Youth Ministry")
    }

    @Test
    fun aPlannedReportGoesToTheServer() {
        openForm()
        // Waiting for the refresh message lets the workplan list load from the server before an
        // activity is picked.
        compose.waitForText("Workplan refreshed", substring = true)
        compose.choose("Select workplan activity", "Youth Bible Study")
        compose.waitForText("Spiritual Growth")
        compose.clickText("Change date")
        // The month is zero-based, as in DatePickerDialog: (2026, 1, 7) is 7 February, shown as 07
        // Feb 2026 and sent as 2026-02-07.
        compose.pickDate(2026, 1, 7)
        compose.waitForText("07 Feb 2026")
        compose.type("Number in attendance", "12")
        compose.type("Location (optional)", "Church hall")
        compose.shown(submit).performClick()
        compose.waitForText("Report submitted to the server.")
        val saved = stub.server.reports.single()
        assertEquals(listOf("Youth Bible Study", "2026-02-07", "Church hall"), listOf(saved.activityTitle, saved.activityDate, saved.location))
        // The typed attendance of 12, then the pillar and workplan activity ids expected for Youth
        // Bible Study.
        assertEquals(listOf(12, 1, 1), listOf(saved.participantsTotal, saved.pillarId, saved.workplanActivityId))
        // The form starts over.
        assertTrue(compose.field("Activity title").fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text.isEmpty())
    }

    @Test
    fun withoutAServerTheReportWaitsOnThePhoneThenUploads() {
        openForm()
        compose.waitForText("Workplan refreshed", substring = true)
        // The server is cut off only after the workplan has loaded, so the form can still be
        // filled while the submit finds no server.
        stub.goUnreachable()
        compose.choose("Select workplan activity", "Unplanned activity - not in approved workplan")
        compose.choose("Select pillar", "Stewardship")
        compose.type("Activity title (unplanned activity)", "Harambee")
        compose.shown(submit).performClick()
        compose.waitForText("Offline mode: report saved on the phone", substring = true)
        assertEquals(1, OfflineStore.pendingReportCount())
        stub.comeBack()
        // The manual sync refreshes the workplan and uploads the queue; its message counts the one
        // pending report.
        compose.clickText("Sync workplan now")
        compose.waitForText("Sync completed. Workplan updated; 1 pending report uploaded.")
        assertEquals("Harambee", stub.server.reports.single().activityTitle)
        assertEquals(0, OfflineStore.pendingReportCount())
    }

    @Test
    fun attendanceMustBeANumber() {
        openForm()
        compose.choose("Select workplan activity", "Estate Clean-up")
        compose.type("Number in attendance", "12a")
        compose.shown(submit).performClick()
        compose.waitForText("Number in attendance must contain numbers only.")
        // The check is made on the phone, so nothing reaches the stub.
        assertTrue(stub.server.reports.isEmpty())
    }

    @Test
    fun plannedActivityFixesThePillarAndUnplannedLetsItBePicked() {
        openForm()
        compose.choose("Select workplan activity", "Estate Clean-up")
        compose.waitForText("Community Outreach")
        // While a planned activity is chosen a pillar pick is ignored.
        compose.choose("Select pillar", "Stewardship")
        compose.waitForText("Community Outreach")
        compose.choose("Select workplan activity", "Unplanned activity - not in approved workplan")
        compose.waitForText("Activity title (unplanned activity)")
        // An unplanned report with no pillar and no title can't be sent yet.
        compose.shown(submit).assertIsNotEnabled()
        compose.choose("Select pillar", "Stewardship")
        compose.type("Activity title (unplanned activity)", "Harambee")
        compose.shown(submit).performClick()
        compose.waitForText("Report submitted to the server.")
        // 3 is the id of Stewardship, the pillar picked for the unplanned activity.
        assertEquals(3, stub.server.reports.single().pillarId)
    }

    @Test
    fun aPlannedActivityWithNoKnownPillarLetsOneBePicked() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        // Fills the phone's saved pillars and workplan for department 1 directly; activity 9 is
        // given only an id and a title, no pillar.
        OfflineStore.savePillars(listOf(Pillar(1, name = "Spiritual Growth"), Pillar(3, name = "Stewardship")))
        OfflineStore.saveWorkplan(1, listOf(WorkplanActivity(9, "Choir Outing")))
        // The server is unreachable before launch, so the form works from these saved lists and
        // the submit is queued.
        stub.goUnreachable()
        launchApp()
        compose.clickText("Submit Report")
        compose.choose("Select workplan activity", "Choir Outing")
        compose.choose("Select pillar", "Stewardship")
        compose.shown(submit).performClick()
        compose.waitForText("Offline mode: report saved on the phone", substring = true)
        assertEquals(3, OfflineStore.getPendingReports().single().report.pillarId)
    }

    @Test
    fun noSavedWorkplanAndNoServerKeepsSubmitDisabled() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        stub.goUnreachable()
        launchApp()
        compose.clickText("Submit Report")
        // With neither saved data nor a server the form has no workplan and says how to get one.
        compose.waitForText("No offline workplan has been saved on this phone yet. Connect once, then tap Sync workplan now.")
        compose.shown(submit).assertIsNotEnabled()
    }

    @Test
    fun thePushStopsAtTheFirstUnreachableReportButPassesARejectedOne() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        // Builds unplanned reports of department 1 on one date that differ only in title and
        // pillar.
        fun report(title: String, pillarId: Int) = ReportSubmitRequest(
            departmentId = 1, pillarId = pillarId, isUnplanned = true, activityTitle = title, activityDate = "2026-03-01",
        )
        // Queued first, with a pillar id the stub server turns down as an unknown pillar, so it
        // sits ahead of the good one.
        OfflineStore.queueReport(report("Rejected: no such pillar", 99))
        OfflineStore.queueReport(report("Accepted", 1))
        stub.goUnreachable()
        // With no server the push uploads nothing, returns 0 and keeps both reports.
        assertEquals(0, runBlocking { SyncManager.syncPendingReports() })
        assertEquals(2, OfflineStore.pendingReportCount())
        stub.comeBack()
        // Back online, the rejected report is passed over rather than stopping the push, so the
        // accepted one behind it uploads: 1 is returned and the rejected one stays queued.
        assertEquals(1, runBlocking { SyncManager.syncPendingReports() })
        assertEquals("Rejected: no such pillar", OfflineStore.getPendingReports().single().report.activityTitle)
        assertEquals("Accepted", stub.server.reports.single().activityTitle)
    }
}
