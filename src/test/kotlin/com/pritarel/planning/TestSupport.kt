package com.pritarel.planning

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pritarel.planning.data.LoginRequest
import com.pritarel.planning.data.OfflineStore
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import stubserver.StubServer
import java.io.File

const val ADMIN_PHONE = "0700000001"
const val ADMIN_PASSWORD = "admin-pass-1"
const val MEMBER_PHONE = "0700000002"
const val MEMBER_PASSWORD = "member-pass-2"

/** A fresh stub server for each test, with the app pointed at it, and fresh stores on the phone. */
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
        server.stop()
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
fun appComposeRule() = createEmptyComposeRule(StandardTestDispatcher())

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) {
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

fun ComposeTestRule.clickText(text: String, substring: Boolean = false) {
    waitForText(text, substring)
    onAllNodesWithText(text, substring)[0].performScrollTo().performClick()
}

fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasText(label) and hasSetTextAction())

fun ComposeTestRule.type(label: String, text: String) {
    field(label).performScrollTo().performTextInput(text)
}

/** Picks [option] from the dropdown labelled [label]. */
fun ComposeTestRule.choose(label: String, option: String) {
    field(label).performScrollTo().performClick()
    clickText(option)
}

fun ComposeTestRule.textShown(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
