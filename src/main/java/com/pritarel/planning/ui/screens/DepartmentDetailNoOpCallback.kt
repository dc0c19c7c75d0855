package com.pritarel.planning.ui.screens

// Callback that ignores all of its arguments.
private class DepartmentDetailNoOpCallback : (Int, Int, String) -> Unit {
    /**
     * Fits any (Int, Int, String) -> Unit parameter, and invoking it changes no state.
     */
    override fun invoke(departmentId: Int, activityId: Int, title: String) {}
}
