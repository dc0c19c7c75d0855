/*
 * Tests a report's detail screen: its fields and link to the planned activity, who may edit or
 * delete it and for how long, confirmed deletion, attaching files and editing. PickedFiles,
 * registered under the "picked" authority, lets a content uri act as a chosen file: the shadow
 * resolver hands out its bytes while the provider gives its type and name. Tests change report and
 * user state straight on stub.server and recreate the activity so the detail loads again with it.
 */
package com.pritarel.planning

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Serves picked files: the type comes from the uri's query, the name from its last segment. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = uri.getQueryParameter("type")
    /**
     * One row with only DISPLAY_NAME, the uri's last segment such as "notes.txt"; projection,
     * selection and sort are ignored.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    /**
     * Writes change nothing; only reads are served.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ReportDetailTest {
    private val stub = StubRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose, stub)

    private val edit = hasText("Edit") and hasClickAction()
    /**
     * Also matches the confirmation dialog's Delete button, which is why the confirmed delete
     * takes the second node.
     */
    private val delete = hasText("Delete") and hasClickAction()

    /**
     * Walks from home into Youth Ministry and opens the named report; "Attachments" marks the
     * loaded detail, and the scenario is returned so a test can recreate it.
     */
    private fun openReport(title: String): ActivityScenario<MainActivity> {
        val scenario = launchApp()
        compose.clickText("Browse All Departments")
        compose.waitForText("All Departments")
        compose.clickText("Youth Ministry")
        compose.clickText(title)
        compose.waitForText("Attachments")
        return scenario
    }

    /**
     * For 36.5 hours the time is 36.5 × 3,600,000 = 131,400,000 ms before now.
     */
    private fun hoursAgo(hours: Double) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(System.currentTimeMillis() - (hours * 3600_000).toLong()))

    /**
     * Always id 60 with the same password, so a second call for the same phone needs the first
     * user removed.
     */
    private fun addUser(phone: String, position: String) =
        stub.server.users.add(StubServer.User(60, "Chris Other", phone, null, "other-pass-6", false, listOf(StubServer.Membership(1, position))))

    @Test
    fun showsTheReportAndItsPlannedActivityLink() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        saveReport("Bible study, February", "2026-02-07", activityId = 1, attendance = 14)
        openReport("Bible study, February")
        compose.waitForText("Spiritual Growth")
        // The attendance of 14 given to saveReport shows on the detail.
        compose.waitForText("14")
        compose.waitForText("No photos or documents attached yet.")
        compose.waitForText("Reported by John Member")
        compose.waitForText("Submitted", substring = true)
        compose.clickText("Youth Bible Study")
        compose.waitForText("Weekly study of the Gospels.")
    }

    @Test
    fun theReporterMayChangeItOnlyWithin36Hours() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        saveReport("Clean-up", "2026-06-13", activityId = 2, pillarId = 2)
        // At 36.5 hours old the reporter still gets one Edit and one Delete; at 37.5 hours, after
        // a reload, neither shows.
        stub.server.reports.single().createdAt = hoursAgo(36.5)
        val scenario = openReport("Clean-up")
        // Polls because the buttons appear only once the detail has loaded.
        compose.waitUntil(10_000) { compose.onAllNodes(edit).fetchSemanticsNodes().size == 1 }
        assertEquals(1, compose.onAllNodes(delete).fetchSemanticsNodes().size)
        stub.server.reports.single().createdAt = hoursAgo(37.5)
        // Recreating reloads the detail so the older createdAt takes effect.
        scenario.recreate()
        compose.waitForText("Attachments")
        assertTrue(compose.onAllNodes(edit).fetchSemanticsNodes().isEmpty() && compose.onAllNodes(delete).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aChairpersonMayEditButNotDeleteAndOthersNeither() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        saveReport("Clean-up", "2026-06-13", activityId = 2, pillarId = 2)
        addUser("0744444444", "Chairperson")
        stub.signIn("0744444444", "other-pass-6")
        val scenario = openReport("Clean-up")
        compose.waitUntil(10_000) { compose.onAllNodes(edit).fetchSemanticsNodes().size == 1 }
        // A Chairperson of department 1 gets Edit but no Delete on someone else's report.
        assertTrue(compose.onAllNodes(delete).fetchSemanticsNodes().isEmpty())
        stub.server.users.removeIf { it.id == 60 }
        addUser("0744444444", "Member")
        stub.signIn("0744444444", "other-pass-6")
        scenario.recreate()
        compose.waitForText("Attachments")
        // As a plain Member the same user gets no Edit either.
        assertTrue(compose.onAllNodes(edit).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun deleteAsksFirstThenRemovesIt() {
        stub.signIn(ADMIN_PHONE, ADMIN_PASSWORD)
        saveReport("Clean-up", "2026-06-13", activityId = 2, pillarId = 2)
        openReport("Clean-up")
        compose.clickText("Delete")
        compose.waitForText("Delete report?")
        compose.clickText("Cancel")
        // Cancel leaves the report on the server.
        assertEquals(1, stub.server.reports.size)
        compose.clickText("Delete")
        compose.waitForText("Delete report?")
        // The dialog's own Delete button comes after the screen's.
        compose.onAllNodes(delete)[1].performClick()
        // A confirmed delete returns to the department detail and removes the report from the
        // server.
        compose.waitForText("Planned Activities")
        assertTrue(stub.server.reports.isEmpty())
    }

    @Test
    fun attachAnAllowedFileAndRefuseOthers() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        saveReport("Clean-up", "2026-06-13", activityId = 2, pillarId = 2)
        // The authority matches the host of the uris that pick builds.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val resolver = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver)
        val scenario = openReport("Clean-up")
        // Registers a stream of size bytes for the uri, presses Attach file, then answers the
        // picker request with RESULT_OK and that uri; the stream is returned so a caller can see
        // how much was read.
        fun pick(name: String, type: String, size: Int): ByteArrayInputStream {
            val uri = Uri.parse("content://picked/$name?type=$type")
            val stream = ByteArrayInputStream(ByteArray(size) { 7 })
            resolver.registerInputStream(uri, stream)
            compose.clickText("Attach file")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            return stream
        }
        pick("notes.txt", "text/plain", 100)
        // A text/plain file is refused for its type.
        compose.waitForText("That file type isn't supported", substring = true)
        // Reading stops past the limit, so a far larger file is never held whole.
        val video = pick("long.mp4", "video/mp4", 31 * 1024 * 1024)
        compose.waitForText("That file is too large (max 30MB for this type). Please choose a smaller one.")
        // 31 × 1024 × 1024 = 32,505,856 bytes is past the 30MB video limit, and bytes left in the
        // stream show reading stopped early.
        assertTrue(video.available() > 0)
        // 10 × 1024 × 1024 + 1 = 10,485,761 bytes, one past 10,485,760, is already too large for a
        // PDF.
        pick("big.pdf", "application/pdf", 10 * 1024 * 1024 + 1)
        compose.waitForText("That file is too large (max 10MB for this type). Please choose a smaller one.")
        assertTrue(stub.server.attachments.isEmpty())
        pick("photo.jpg", "image/jpeg", 2048)
        compose.waitForText("photo.jpg")
        // An accepted 2048-byte image arrives on the server whole.
        assertEquals(2048, stub.server.attachments.single().bytes.size)
    }

    @Test
    fun editSavesTheNewValues() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        saveReport("Clean-up", "2026-06-13", activityId = 2, pillarId = 2)
        openReport("Clean-up")
        compose.clickText("Edit")
        compose.waitForText("Edit Report")
        compose.waitForText("2026-06-13")
        // Cleared first because type adds to the field's text instead of replacing it.
        compose.field("Activity title").performTextClearance()
        compose.type("Activity title", "Market clean-up")
        compose.field("Location").performTextClearance()
        compose.type("Location", "Market square")
        compose.shown(compose.onNode(hasText("Save Changes") and hasClickAction())).assertIsEnabled().performClick()
        // The edit screen returns to the detail, which shows the saved values.
        compose.waitUntil(10_000) { !compose.textShown("Edit Report") }
        compose.waitForText("Market square")
        // The server copy holds the new title, not only the screen.
        assertEquals("Market clean-up", stub.server.reports.single().activityTitle)
        compose.waitForText("Attachments")
    }
}
