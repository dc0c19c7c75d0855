/*
 * A callback for a department id and an activity id that does nothing.
 */
package com.pritarel.planning.ui.screens

object ReportDetailScreenNoOp : (Int, Int) -> Unit {
    override fun invoke(departmentId: Int, activityId: Int) {
    }
}
