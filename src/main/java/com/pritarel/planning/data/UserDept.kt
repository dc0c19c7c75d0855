/*
 * Describes a user's role in one department, including its plan and report permission flags.
 */
package com.pritarel.planning.data

data class UserDept(
    val departmentId: Int,
    val position: String? = null,
    val canPlan: Int? = null,
    val canReport: Int? = null,
    val name: String,
    val code: String? = null,
    val category: String? = null,
) {
    /**
     * Only the value 1 counts as true; null, 0 or any other number gives false.
     */
    val canPlanBool: Boolean get() = canPlan == 1
    val canReportBool: Boolean get() = canReport == 1
}
