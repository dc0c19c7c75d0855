/*
 * Checks the first screen with no session: launchApp without signIn lands on login, both fields
 * exist, and Log In starts disabled.
 */
package com.pritarel.planning

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val stub = StubRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose, stub)

    @Test
    fun startsOnLoginWhenNobodyIsLoggedIn() {
        launchApp()
        compose.waitForText("Log In")
        compose.field("Phone number").assertExists()
        compose.field("Password").assertExists()
        // Disabled while both fields are empty; AccountsTest's logIn types both before clicking.
        compose.onNodeWithText("Log In").assertIsNotEnabled()
    }
}
