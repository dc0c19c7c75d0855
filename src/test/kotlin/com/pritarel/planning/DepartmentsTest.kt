/*
 * Tests the department screens: the all-departments list with this year's counts, the
 * connection-failure message, a department's detail with grouped reports, who may act for a
 * department, and an activity opened in place. Reports go onto the stub server with saveReport
 * before launch, and screens are walked with clickText and goBack, so each wait depends on the
 * screen the previous step left open.
 */
package com.pritarel.planning

import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DepartmentsTest {
    private val stub = StubRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose, stub)

    /**
     * Ends on a department's detail; the wait for "Planned Activities" lets callers act on the
     * loaded detail.
     */
    private fun openDepartment(name: String) {
        launchApp()
        compose.clickText("Browse All Departments")
        compose.waitForText("All Departments")
        compose.clickText(name)
        compose.waitForText("Planned Activities")
    }

    @Test
    fun allDepartmentsShowTheirReportsThisYear() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        saveReport("Bible study, February", "2026-02-07", activityId = 1)
        launchApp()
        compose.clickText("Browse All Departments")
        // One report dated 2026-02-07 gives its department one report and one reported month with
        // that date as the last; Sunday School, with none, shows the empty line.
        compose.waitForText("1 reports this 2026")
        compose.waitForText("1 months reported · last: 2026-02-07")
        compose.waitForText("Sunday School")
        compose.waitForText("No reporting activity yet")
    }

    @Test
    fun anUnreachableServerGivesTheConnectionMessage() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        launchApp()
        compose.waitForText("Browse All Departments")
        // The home has already loaded, so only the request behind the next click meets the
        // unreachable server.
        stub.goUnreachable()
        compose.clickText("Browse All Departments")
        compose.waitForText("Could not reach the server. Check your internet connection and try again.")
    }

    @Test
    fun detailGroupsRecentReportsOfOneActivity() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        saveReport("Bible study, February", "2026-02-07", activityId = 1)
        saveReport("Bible study, May", "2026-05-09", activityId = 1)
        saveReport("Clean-up", "2026-06-13", activityId = 2, pillarId = 2)
        openDepartment("Youth Ministry")
        // Three reports over two activities: "Reported: 2" counts activities, not reports, while
        // activity 1's two reports group as "2 reports submitted" with 2026-05-09, the later of
        // its dates, as latest.
        compose.waitForText("Reporting completion: 100%")
        compose.waitForText("Reported: 2")
        compose.waitForText("2 reports submitted")
        compose.waitForText("Latest: 2026-05-09")
        compose.clickText("Clean-up")
        compose.waitForText("Reported by John Member")
        compose.goBack()
        // The group link filters the list to its activity (2 of 2), while View all lists every
        // report of the department, 3 of 3.
        compose.clickText("2 reports submitted")
        compose.waitForText("Reports - Youth Bible Study")
        compose.waitForText("2 of 2 reports")
        compose.goBack()
        compose.clickText("View all")
        compose.waitForText("3 of 3 reports")
    }

    @Test
    fun onlyMembersAndAdminsMayActForADepartment() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        openDepartment("Youth Ministry")
        compose.clickText("Finance")
        compose.waitForText("Finance - Youth Ministry")
        compose.goBack()
        compose.goBack()
        compose.waitForText("All Departments")
        compose.clickText("Women Fellowship")
        compose.waitForText("Savings Workshop")
        // The same member who saw Finance for Youth Ministry is offered neither action for Women
        // Fellowship.
        assertFalse(compose.textShown("Submit report") || compose.textShown("Finance"))
        // At the activity level an outsider's Submit report opens nothing.
        compose.clickText("Savings Workshop")
        compose.clickText("Submit report")
        compose.waitForText("Household budgeting.")
        // The admin session is set while the screen is open; reopening Women Fellowship after
        // going back shows Submit report, so the session is read again when the department opens.
        stub.signIn(ADMIN_PHONE, ADMIN_PASSWORD)
        compose.goBack()
        compose.goBack()
        compose.waitForText("All Departments")
        compose.clickText("Women Fellowship")
        compose.clickText("Submit report")
        compose.waitForText("Report - Women Fellowship")
        // The form's refresh ends before the test does.
        compose.waitForText("Workplan refreshed", substring = true)
    }

    @Test
    fun anActivityOpensInPlaceAndItsSubmitReportChoosesIt() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        saveReport("Bible study, February", "2026-02-07", activityId = 1)
        openDepartment("Youth Ministry")
        compose.clickText("Youth Bible Study")
        compose.waitForText("Weekly study of the Gospels.")
        compose.waitForText("Stronger faith among the youth")
        // The report date 2026-02-07 is listed as "07 Feb 2026".
        compose.waitForText("• 07 Feb 2026")
        compose.waitForText("40 people")
        // Back at the activity level returns to the department level.
        compose.goBack()
        compose.waitForText("Planned Activities")
        compose.clickText("Youth Bible Study")
        compose.clickText("View reports")
        // View reports lists only this activity's reports: the single one saved above.
        compose.waitForText("1 of 1 reports")
        compose.goBack()
        compose.clickText("Youth Bible Study")
        compose.clickText("Submit report")
        compose.waitForText("Report - Youth Ministry")
        // The form opens for the department with this activity already named in it.
        compose.waitForText("Youth Bible Study")
        // The form's refresh ends before the test does.
        compose.waitForText("Workplan refreshed", substring = true)
    }
}
