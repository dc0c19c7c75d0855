/*
 * Callback that passes the acting department fixed at construction to the finance handler.
 */
package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.UserDept

private class OpenFinanceForActingDept(
    private val onOpenFinance: (UserDept) -> Unit,
    private val actingDept: UserDept,
) : () -> Unit {
    override fun invoke() {
        onOpenFinance(actingDept)
    }
}
