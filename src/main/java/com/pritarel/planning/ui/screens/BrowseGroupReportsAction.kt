/*
 * Callback that forwards a department id, activity id and title fixed at construction to the
 * activity-reports handler.
 */
package com.pritarel.planning.ui.screens

private class BrowseGroupReportsAction(
    private val onBrowseActivityReports: (Int, Int?, String?) -> Unit,
    private val departmentId: Int,
    private val activityId: Int?,
    private val title: String?,
) : () -> Unit {
    override fun invoke() {
        onBrowseActivityReports(departmentId, activityId, title)
    }
}
