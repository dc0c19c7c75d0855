package com.pritarel.planning

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import org.robolectric.Shadows.shadowOf
import android.app.DatePickerDialog
import android.content.DialogInterface
import org.robolectric.shadows.ShadowDialog
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pritarel.planning.data.LoginRequest
import com.pritarel.planning.data.OfflineStore
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.SyncManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.rules.ExternalResource
import stubserver.StubServer
import java.io.File
import java.time.Duration

const val ADMIN_PHONE = "0700000001"
const val ADMIN_PASSWORD = "admin-pass-1"
const val MEMBER_PHONE = "0700000002"
const val MEMBER_PASSWORD = "member-pass-2"

/**
 * A fresh stub server for each test, with the app pointed at it, and fresh stores on the phone.
 * It closes the activities the test launched, so it goes inside the compose rule.
 */
class StubRule : ExternalResource() {
    lateinit var server: StubServer
    val versionFile: File = File.createTempFile("version", ".json")

    override fun before() {
        File("stubs/version.json").copyTo(versionFile, overwrite = true)
        server = StubServer(versionFile = versionFile)
        System.setProperty("igac.server", server.start())
        // OfflineStore keeps its first database; dropping it gives each test the new app's one.
        OfflineStore::class.java.getDeclaredField("helper").apply { isAccessible = true }.set(OfflineStore, null)
        val app = ApplicationProvider.getApplicationContext<Application>()
        SessionManager.init(app)
        OfflineStore.init(app)
    }

    override fun after() {
        // Work left running would keep the next test from going idle: with the server gone, calls
        // still in flight fail at once; then their state writes are applied and the activities
        // closed.
        server.stop()
        Thread.sleep(300)
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
        launched.forEach { it.close() }
        launched.clear()
        versionFile.delete()
        System.setProperty("igac.server", "http://127.0.0.1:9/")
    }

    /** Logs in through the app's API and keeps the session, as LoginScreen does. */
    fun signIn(phone: String, password: String) = runBlocking {
        SessionManager.saveSession(RetrofitClient.unwrap(RetrofitClient.api.login(body = LoginRequest(phone, password))).getOrThrow())
    }

    /** Points the app at a closed port on this machine, so no server answers. */
    fun goUnreachable() = System.setProperty("igac.server", "http://127.0.0.1:9/")

    fun comeBack() = System.setProperty("igac.server", "http://127.0.0.1:${server.port}/")
}

/**
 * Compose rule for the launched app. A standard test dispatcher makes effects resume on the test's
 * main thread, as the app's own coroutines resume on the main thread, rather than on OkHttp's.
 */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule(): ComposeTestRule = createEmptyComposeRule(StandardTestDispatcher().also { dispatcher = it })

private var dispatcher: TestDispatcher? = null

/**
 * The compose rule around the stub rule, and outside both a drain of the compose rule's dispatcher:
 * the recomposer it cancels at the end shuts down only once its dispatcher runs, and one left
 * running would keep the next test from ever being idle. State written by that last work is then
 * applied and the main looper run: Compose's UI dispatcher posts there once, and a post dropped by
 * the next test's reset would leave it waiting for good.
 */
fun appRules(compose: ComposeTestRule, stub: StubRule): RuleChain {
    val drained = dispatcher!!
    val drain = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                try {
                    base.evaluate()
                } finally {
                    drained.scheduler.advanceUntilIdle()
                    Snapshot.sendApplyNotifications()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                }
            }
        }
    }
    return RuleChain.outerRule(drain).around(compose).around(stub)
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched.add(it) }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) {
    try { waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println("Screen while waiting for \"$text\": " + screenTexts()); throw e }
}

/** Clicks the first clickable node showing [text], once one is there. */
fun ComposeTestRule.clickText(text: String, substring: Boolean = false) {
    val clickable = hasText(text, substring) and hasClickAction()
    waitUntil(10_000) { onAllNodes(clickable).fetchSemanticsNodes().isNotEmpty() }
    shown(onAllNodes(clickable)[0]).performClick()
}

/** The top bar's back arrow. */
fun ComposeTestRule.goBack() {
    onNodeWithContentDescription("Back").performClick()
}

fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasText(label) and hasSetTextAction())

fun ComposeTestRule.type(label: String, text: String) {
    shown(field(label)).performTextInput(text)
}

/** Picks [option] from the dropdown labelled [label]. */
fun ComposeTestRule.choose(label: String, option: String) {
    waitForText(label)
    shown(onNode(hasText(label))).performClick()
    // The menu's item is the last node with that text; the menu is a popup, so nothing scrolls.
    waitForText(option)
    onAllNodesWithText(option).onLast().performClick()
}

/**
 * Scrolls the node's scrolling parent until the node is inside it. performScrollTo can't be used:
 * it waits for the scroll in a loop, while the scroll runs on the test dispatcher after it.
 */
fun ComposeTestRule.shown(interaction: SemanticsNodeInteraction): SemanticsNodeInteraction {
    repeat(40) {
        val node = interaction.fetchSemanticsNode()
        val scroller = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config }
            ?: return interaction
        val box = scroller.boundsInRoot
        // Unclipped position: boundsInRoot is empty for a node scrolled out of sight.
        val top = node.positionInRoot.y
        val bottom = top + node.size.height
        val dy = when {
            top < box.top -> top - box.top - 8f
            bottom > box.bottom -> minOf(bottom - box.bottom + 8f, top - box.top - 8f)
            else -> return interaction
        }
        runOnIdle { scroller.config[SemanticsActions.ScrollBy].action!!(0f, dy) }
        mainClock.advanceTimeBy(100)
        waitForIdle()
    }
    return interaction
}

fun ComposeTestRule.textShown(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Saves a report of Youth Ministry through the app's own SyncManager, as the logged-in user. */
fun saveReport(title: String, date: String, activityId: Int? = null, pillarId: Int = 1, attendance: Int? = 10): Int = runBlocking {
    SyncManager.saveReport(1, pillarId, activityId, activityId == null, title, date, "Hall", attendance, null, "", "").getOrThrow()
    RetrofitClient.unwrap(RetrofitClient.api.getReportsList(departmentId = 1, limit = 500)).getOrThrow().reports.first { it.activityTitle == title }.id
}

/** Picks a date in the DatePickerDialog the app just opened. */
fun ComposeTestRule.pickDate(year: Int, month: Int, day: Int) {
    waitForIdle()
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    dialog.updateDate(year, month, day)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    waitForIdle()
}
