package com.pritarel.planning

import com.pritarel.planning.data.UserDept
import java.net.URLEncoder

/**
 * The app's navigation routes in one place. Routes that carry data
 * (a department name, etc.) need encoded navigation arguments, which
 * these builders take care of.
 */
object Routes {
    const val LOGIN = "login"
    const val HOME = "home"
    const val DEPARTMENTS = "departments"
    const val REGISTER = "register"

    /**
     * Path placeholders are required; the query-string ones can be left off the built route.
     */
    const val DEPARTMENT_DETAIL = "department_detail/{deptId}?name={name}&focusActivityId={focusActivityId}"
    const val REPORT_FORM = "report_form/{deptId}?name={name}&canReport={canReport}&activityId={activityId}"
    const val FINANCE = "finance/{deptId}?name={name}&canReport={canReport}"
    const val REPORT_DETAIL = "report_detail/{reportId}"
    const val REPORT_EDIT = "report_edit/{reportId}"
    const val REPORTS_BROWSE = "reports_browse/{deptId}?name={name}&activityId={activityId}&activityTitle={activityTitle}"

    fun departmentDetail(deptId: Int, name: String, focusActivityId: Int? = null): String {
        // Form encoding turns spaces into "+", which navigation does not decode, so each "+" is
        // sent as "%20": "Santa Fe" becomes "Santa%20Fe" and "á" becomes "%C3%A1".
        val enc = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        val base = "department_detail/$deptId?name=$enc"
        // When focusActivityId is null the parameter is dropped rather than sent empty.
        return if (focusActivityId != null) "$base&focusActivityId=$focusActivityId" else base
    }

    fun reportForm(dept: UserDept, activityId: Int? = null): String {
        val name = URLEncoder.encode(dept.name, "UTF-8").replace("+", "%20")
        // Booleans travel as 1 or 0 in the route.
        val canReport = if (dept.canReportBool) 1 else 0
        // Without an activityId, 0 stands in for it.
        val activityIdParam = activityId ?: 0
        return "report_form/${dept.departmentId}?name=$name&canReport=$canReport&activityId=$activityIdParam"
    }

    fun finance(dept: UserDept): String {
        val name = URLEncoder.encode(dept.name, "UTF-8").replace("+", "%20")
        val canReport = if (dept.canReportBool) 1 else 0
        return "finance/${dept.departmentId}?name=$name&canReport=$canReport"
    }

    fun reportDetail(reportId: Int): String {
        return "report_detail/$reportId"
    }

    fun reportEdit(reportId: Int): String {
        return "report_edit/$reportId"
    }

    fun reportsBrowse(deptId: Int, name: String, activityId: Int? = null, activityTitle: String? = null): String {
        val encName = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
        var url = "reports_browse/$deptId?name=$encName"
        // Unlike reportForm, absent values are omitted rather than defaulted.
        if (activityId != null) {
            url += "&activityId=$activityId"
        }
        activityTitle?.let {
            // Only the title is encoded; numeric ids need no escaping.
            url += "&activityTitle=${URLEncoder.encode(it, "UTF-8").replace("+", "%20")}"
        }
        return url
    }
}
