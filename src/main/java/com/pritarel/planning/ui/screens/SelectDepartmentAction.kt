/*
 * Callback that passes the department summary captured at construction to the department-selection
 * handler.
 */
package com.pritarel.planning.ui.screens

import com.pritarel.planning.data.DepartmentSummary

private class SelectDepartmentAction(
    private val onSelectDepartment: (DepartmentSummary) -> Unit,
    private val dept: DepartmentSummary,
) : () -> Unit {
    override fun invoke() {
        onSelectDepartment(dept)
    }
}
