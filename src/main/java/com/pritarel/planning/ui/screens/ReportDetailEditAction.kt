/*
 * Invoking this passes the report id captured at construction to the edit callback.
 */
package com.pritarel.planning.ui.screens

private class ReportDetailEditAction(
    private val onEditReport: (Int) -> Unit,
    private val reportId: Int
) : () -> Unit {
    override fun invoke() {
        onEditReport(reportId)
    }
}
