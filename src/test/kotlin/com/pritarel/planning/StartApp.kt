package com.pritarel.planning

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The program's start (README): the stub server on this machine, then MainActivity in Robolectric,
 * its Android host here. Prints what the first screen shows; with -Dphone= and -Dpassword= it also
 * logs in through that screen and prints Home. Run it with `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val stub = StubRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose, stub)

    @Test
    fun start() {
        println("Stub server: ${System.getProperty("igac.server")}")
        launchApp()
        compose.waitForText("Log In")
        printScreen("Login")
        val phone = System.getProperty("phone") ?: return
        compose.type("Phone number", phone)
        compose.type("Password", System.getProperty("password").orEmpty())
        compose.onNodeWithText("Log In").performClick()
        compose.waitUntil(10_000) { compose.textShown("Welcome", substring = true) || compose.textShown("password", substring = true) }
        compose.waitUntil(10_000) { compose.textShown("Planned") || !compose.textShown("Welcome", substring = true) }
        printScreen("After log in")
    }

    private fun printScreen(title: String) {
        println("── $title screen ──")
        compose.screenTexts().forEach { println("  $it") }
    }
}

fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
    }.distinct()
