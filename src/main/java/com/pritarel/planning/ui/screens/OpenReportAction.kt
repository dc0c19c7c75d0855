/*
 * Callback that passes the captured report's id, which may be null, to the open-report handler.
 */
package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.ActivityReport

private class OpenReportAction(
    private val onOpenReport: (Int?) -> Unit,
    private val report: ActivityReport,
) : () -> Unit {
    override fun invoke() {
        onOpenReport(report.id)
    }
}
