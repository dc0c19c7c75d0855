/*
 * Callback that opens the report form for the selected activity, under the acting department
 * resolved from the currently loaded department detail.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.runtime.MutableState
import com.pritarel.planning.data.DepartmentDetailData
import com.pritarel.planning.data.UserDept
import com.pritarel.planning.data.WorkplanActivity

internal class OpenReportFormAction(
    private val onOpenReportForm: (UserDept, Int?) -> Unit,
    private val detail: MutableState<DepartmentDetailData?>,
    private val selectedActivity: MutableState<WorkplanActivity?>,
) : () -> Unit {
    override fun invoke() {
        // When no acting department results, nothing happens; otherwise a null selection throws.
        val acting = resolveActingDepartment(detail.value?.department)
        acting?.let {
            val act = selectedActivity.value!!
            onOpenReportForm(it, act.id)
        }
    }
}
