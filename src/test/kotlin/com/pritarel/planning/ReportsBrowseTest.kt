/*
 * Opens a department's full report list from the all-departments screen and checks its paging, its
 * pillar and date filters, and how it handles a failed or late search. Reports are put on the stub
 * server through saveReport after an API sign-in. They are dated this year so that they fall in
 * the list's default range, and the screen is then reached through openAllReports. The last test
 * holds one server reply back through the stub's beforeAnswer hook, to check that an older
 * search's answer is not shown over a newer one.
 */
package com.pritarel.planning

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReportsBrowseTest {
    private val stub = StubRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose, stub)

    /**
     * Doesn't sign in; each caller signs in and saves its reports first, so the list is read after
     * they exist.
     */
    private fun openAllReports() {
        launchApp()
        compose.clickText("Browse All Departments")
        compose.waitForText("All Departments")
        compose.clickText("Youth Ministry")
        compose.clickText("View all")
        compose.waitForText("Reports - Youth Ministry")
    }

    /** A date of this year no later than today, so that it falls in the default range of 1 January to today. */
    private fun thisYear(dayOfYear: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
        Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, minOf(dayOfYear, get(Calendar.DAY_OF_YEAR))) }.time,
    )

    @Test
    fun pagesOfThirtyUntilAllAreShown() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        // i % 5 puts the dates on days 1 to 5, capped at today; for example, i = 7 gives day 3.
        // Attendance equals the number, so Visit 7 shows 7.
        for (i in 1..32) saveReport("Visit $i", thisYear(1 + i % 5), attendance = i)
        openAllReports()
        // The first page holds 30 of the 32.
        compose.waitForText("30 of 32 reports")
        compose.clickText("Load more")
        compose.waitForText("32 of 32 reports")
        assertFalse(compose.textShown("Load more"))
        compose.clickText("Visit 7")
        compose.waitForText("Attendance")
        compose.waitForText("7")
    }

    /** Two reports of this year, one of them Community Outreach, listed for all pillars. */
    private fun openTwoReports() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        saveReport("Early visit", thisYear(1))
        // Day 3 and pillar 2 make this the Community Outreach report; the other keeps the default
        // pillar 1 and falls on day 1.
        saveReport("Outreach day", thisYear(3), pillarId = 2)
        openAllReports()
        compose.waitForText("2 of 2 reports")
    }

    @Test
    fun pillarAndDatesFilterFromTheFirstPage() {
        openTwoReports()
        // Each row shows the date and the attendance, 10 being saveReport's default.
        compose.waitForText("${thisYear(3)} · 10 attended")
        compose.choose("Pillar (optional)", "Community Outreach")
        compose.waitForText("1 of 1 reports")
        compose.waitForText("Outreach day")
        compose.choose("Pillar (optional)", "All pillars")
        compose.waitForText("2 of 2 reports")
        // Day 2 lies between the two reports' days 1 and 3; Calendar months are zero-based like
        // the date picker's, so they pass straight through.
        val cal = Calendar.getInstance().apply { set(Calendar.DAY_OF_YEAR, 2) }
        compose.clickText("From:", substring = true)
        compose.pickDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        // From day 2 leaves only the day-3 report; adding To day 2 then leaves none.
        compose.waitForText("1 of 1 reports")
        compose.clickText("To:", substring = true)
        compose.pickDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        compose.waitForText("No reports match these filters.")
    }

    @Test
    fun aNewSearchClearsAnEarlierErrorAndDropsALateReply() {
        openTwoReports()
        stub.goUnreachable()
        compose.choose("Pillar (optional)", "Community Outreach")
        // The failed search shows an error; the next successful search must clear it.
        compose.waitForText("Could not reach the server. Check your internet connection and try again.")
        stub.comeBack()
        compose.choose("Pillar (optional)", "All pillars")
        compose.waitForText("2 of 2 reports")
        // The Community Outreach reply is held back until the All pillars one is shown.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The hook runs on a server handler thread before routing. Blocking there for pillar 2
        // holds that reply while the cached thread pool still answers other requests, and held
        // signals that the request arrived.
        stub.server.beforeAnswer = { query -> if (query["pillar"] == "2") { held.countDown(); release.await(10, TimeUnit.SECONDS) } }
        compose.choose("Pillar (optional)", "Community Outreach")
        compose.waitUntil(10_000) { held.count == 0L }
        // A newer search is made and shown while the older reply is still held.
        compose.choose("Pillar (optional)", "All pillars")
        compose.waitForText("2 of 2 reports")
        release.countDown()
        // A timeout here is the expected outcome, so it is swallowed: the released older reply
        // must not replace the list.
        runCatching { compose.waitUntil(3_000) { compose.textShown("1 of 1 reports") } }
        assertTrue(compose.textShown("2 of 2 reports"))
    }
}
