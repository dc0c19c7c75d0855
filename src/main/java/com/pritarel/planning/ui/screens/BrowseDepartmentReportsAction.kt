/*
 * Callback that opens department-wide reports by passing the department id and the name taken from
 * the loaded detail.
 */
package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.DepartmentDetailData

private class BrowseDepartmentReportsAction(
    private val onBrowseReports: (Int, String?) -> Unit,
    private val departmentId: Int,
    private val detail: DepartmentDetailData,
) : () -> Unit {
    override fun invoke() {
        onBrowseReports(departmentId, detail.department.name)
    }
}
