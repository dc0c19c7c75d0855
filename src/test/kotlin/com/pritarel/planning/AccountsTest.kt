/*
 * Drives the app's account flows under Robolectric: logging in, a refused password,
 * self-registration, an admin registering a member, the admin-only button and logout. Each test
 * either fills the login screen or calls stub.signIn before launchApp, then checks the screen's
 * text together with SessionManager's state. The stub and compose rules reach JUnit only through
 * the RuleChain from appRules, which sets the order they wrap each test in.
 */
package com.pritarel.planning

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pritarel.planning.data.LoginData
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.UserInfo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val stub = StubRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose, stub)

    /**
     * Presses Log In without waiting for any result, so each caller waits for its own welcome or
     * error text; the first wait makes sure the form is up before typing.
     */
    private fun logIn(phone: String, password: String) {
        compose.waitForText("Log In")
        compose.type("Phone number", phone)
        compose.type("Password", password)
        compose.onNodeWithText("Log In").performClick()
    }

    @Test
    fun logInShowsWelcomeAndDepartments() {
        launchApp()
        logIn(MEMBER_PHONE, MEMBER_PASSWORD)
        compose.waitForText("Welcome, John Member")
        compose.waitForText("Youth Ministry")
        // Checked after the welcome text, so it shows the session was stored, not only that the
        // screen changed.
        assertTrue(SessionManager.isLoggedIn())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        launchApp()
        logIn(MEMBER_PHONE, "wrong-password")
        compose.waitForText("Invalid phone number or password.")
        assertFalse(SessionManager.isLoggedIn())
    }

    @Test
    fun selfRegisterChecksPasswordsThenLandsOnHome() {
        launchApp()
        compose.clickText("First time here? Self-register")
        compose.waitForText("Create Account")
        compose.type("Full name", "Mary Wanjiku")
        compose.type("Phone number", "0711111111")
        compose.type("Email address", "mary@example.org")
        compose.choose("Select department", "Women Fellowship")
        compose.choose("Select position", "Member")
        compose.type("Password (min 8 characters)", "short")
        compose.type("Confirm password", "short")
        // Create Account is also the screen's heading, so hasClickAction picks out the button.
        val create = compose.onNode(hasText("Create Account") and hasClickAction())
        compose.shown(create).assertIsNotEnabled()
        // type adds to what is there: the password becomes "short-enough" (12 characters) while
        // the confirmation is still "short" (5, under the 8 minimum), so the mismatch keeps Create
        // disabled until the next typing makes both equal.
        compose.type("Password (min 8 characters)", "-enough")
        create.assertIsNotEnabled()
        compose.type("Confirm password", "-enough")
        create.assertIsEnabled().performClick()
        compose.waitForText("Welcome, Mary Wanjiku")
        compose.waitForText("Women Fellowship")
    }

    @Test
    fun adminRegistersAMemberWhoCanThenLogIn() {
        stub.signIn(ADMIN_PHONE, ADMIN_PASSWORD)
        launchApp()
        compose.clickText("Register New Member")
        compose.waitForText("Register a Member")
        compose.type("Full name", "Peter Otieno")
        compose.type("Phone number", "0722222222")
        compose.type("Email address", "peter@example.org")
        compose.choose("Select department", "Sunday School")
        compose.choose("Select position", "Chairperson")
        compose.type("Password (min 8 characters)", "peter-pass-3")
        compose.type("Confirm password", "peter-pass-3")
        compose.clickText("Create Member Account")
        compose.waitForText("Member created", substring = true)
        // An empty Full name after "Member created" shows the form was reset for the next member.
        assertEquals("", compose.field("Full name").fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        // Signing in as the new member through the stub proves the account exists on the server
        // with the name typed above.
        stub.signIn("0722222222", "peter-pass-3")
        assertEquals("Peter Otieno", SessionManager.getFullName())
    }

    @Test
    fun onlyAdminsSeeRegisterNewMember() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        launchApp()
        compose.waitForText("Browse All Departments")
        // Waiting for Browse All Departments first means the home has loaded, so the missing
        // button is not a screen still filling in.
        assertFalse(compose.textShown("Register New Member"))
    }

    @Test
    fun logoutEndsTheSessionOnServerAndPhone() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        val token = SessionManager.getToken()
        val scenario = launchApp()
        compose.clickText("Logout")
        compose.waitForText("Log In")
        assertFalse(SessionManager.isLoggedIn())
        // The old token no longer opens anything on the server.
        SessionManager.saveSession(LoginData(token!!, null, UserInfo(2, "John Member", MEMBER_PHONE, false)))
        assertTrue(runBlocking { RetrofitClient.unwrap(RetrofitClient.api.getYears()) }.isFailure)
        // Cleared so the recreated activity starts with no session and must show the login screen
        // again.
        SessionManager.clear()
        scenario.recreate()
        compose.waitForText("Log In")
    }
}
