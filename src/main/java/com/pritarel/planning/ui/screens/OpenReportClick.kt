/*
 * Click handler that forwards the bound report's id to the open-report callback.
 */
package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.ActivityReport

internal class OpenReportClick(private val onOpenReport: (Int) -> Unit, private val report: ActivityReport) : () -> Unit {
    override fun invoke() = onOpenReport(report.id)
}
