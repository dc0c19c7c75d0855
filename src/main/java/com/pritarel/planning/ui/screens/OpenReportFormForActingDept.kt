/*
 * Callback that passes the acting department and a null activity id to the report-form handler.
 */
package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.UserDept

private class OpenReportFormForActingDept(
    private val onOpenReportForm: (UserDept, Int?) -> Unit,
    private val actingDept: UserDept,
) : () -> Unit {
    override fun invoke() {
        onOpenReportForm(actingDept, null)
    }
}
