/*
 * Tests the department finance screen: listing entries with totals, adding one through the form,
 * refusing bad amounts and hiding the add button from a role that may not add. Entries either go
 * straight to the stub through RetrofitClient.api under runBlocking after signIn, or are typed
 * into the form and read back from stub.server.finance.
 */
package com.pritarel.planning

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.pritarel.planning.data.FinanceSubmitRequest
import com.pritarel.planning.data.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class FinanceTest {
    private val stub = StubRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = appRules(compose, stub)

    /**
     * A getter, so each use looks the button up again; hasClickAction keeps it apart from other
     * text reading Save Entry.
     */
    private val save get() = compose.onNode(hasText("Save Entry") and hasClickAction())

    private fun openFinance() {
        launchApp()
        compose.clickText("Finance")
        compose.waitForText("Finance - Youth Ministry")
    }

    @Test
    fun entriesAndTheirTotals() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        runBlocking {
            // 5,000 in during month 3 and 7,500 out in month 4 net to 5000 − 7500 = −2500, shown
            // as "KES -2,500" with grouping commas.
            RetrofitClient.api.submitFinance(body = FinanceSubmitRequest(1, 3, "Offering", amountIn = 5000.0, receiptRef = "R-17"))
            RetrofitClient.api.submitFinance(body = FinanceSubmitRequest(1, 4, "Transport", amountOut = 7500.0))
        }
        openFinance()
        compose.waitForText("Offering")
        compose.waitForText("Month 3")
        compose.waitForText("In: KES 5,000")
        compose.waitForText("Out: KES 7,500")
        compose.waitForText("Ref: R-17")
        compose.waitForText("KES -2,500")
    }

    @Test
    fun addAnEntry() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        openFinance()
        compose.waitForText("No finance entries yet.")
        compose.clickText("+ Add Entry")
        compose.type("Category (e.g. Offering, Transport)", "Offering")
        compose.shown(save).assertIsNotEnabled()
        compose.type("Amount in - KES (leave 0 if none)", "1200")
        // Save stays disabled with a category alone and enables once an amount is typed.
        compose.shown(save).assertIsEnabled().performClick()
        compose.waitForText("Entry added.")
        compose.waitForText("In: KES 1,200")
        val entry = stub.server.finance.single()
        // Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 month the form sends when
        // none is chosen.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, entry.month)
        assertEquals("Offering", entry.category)
        // Save is disabled again once the entry has been added.
        compose.shown(save).assertIsNotEnabled()
    }

    @Test
    fun aRejectedEntryShowsTheServersMessage() {
        stub.signIn(MEMBER_PHONE, MEMBER_PASSWORD)
        openFinance()
        compose.clickText("+ Add Entry")
        compose.type("Category (e.g. Offering, Transport)", "Offering")
        compose.type("Amount out - KES (leave 0 if none)", "-5")
        compose.shown(save).performClick()
        // A negative amount out gets the same message as no amount at all.
        compose.waitForText("Enter an amount in or out.")
        // An amount that is no number is refused here, not sent as zero.
        compose.type("Amount in - KES (leave 0 if none)", "1,200")
        compose.shown(save).performClick()
        compose.waitForText("Amounts must be numbers only, such as 1500 or 1500.50.")
        // Neither refused attempt reached the server.
        assertTrue(stub.server.finance.isEmpty())
    }

    @Test
    fun onlyAdminsAndReportingRolesMayAdd() {
        stub.server.users.add(StubServer.User(50, "Ann Plain", "0733333333", null, "plain-pass-5", false, listOf(StubServer.Membership(1, "Member"))))
        stub.signIn("0733333333", "plain-pass-5")
        openFinance()
        compose.waitForText("Entries")
        // Waiting for Entries first means the screen has loaded, so the missing button is not just
        // unrendered.
        assertFalse(compose.textShown("+ Add Entry"))
    }
}
