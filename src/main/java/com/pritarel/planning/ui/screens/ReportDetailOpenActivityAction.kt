package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.ActivityReport

private class ReportDetailOpenActivityAction(
    private val report: ActivityReport,
    private val onOpenActivity: (Int, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Both ids come from the report captured when this action was built, and must be set.
        onOpenActivity(report.departmentId!!, report.workplanActivityId!!)
    }
}
