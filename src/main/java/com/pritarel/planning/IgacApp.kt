/*
 * Builds the app's navigation graph and links each screen's callbacks to route changes. The start
 * screen is Home when SessionManager reports a login and Login otherwise, checked when the host is
 * composed. Routes with parameters declare them through intArg and stringArg, and the entry
 * helpers at the end read them back with the same fallbacks: 0 for ints and null for strings.
 * Login success, self-registration and logout use startOver to wipe the back stack, goHome pops
 * back to the Home entry already on the stack, and back drops one entry. Logout first asks the
 * server to end the session, then clears SessionManager, then opens Login.
 */
package com.pritarel.planning

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.UserDept
import com.pritarel.planning.ui.screens.DepartmentDetailScreen
import com.pritarel.planning.ui.screens.DepartmentScreen
import com.pritarel.planning.ui.screens.FinanceScreen
import com.pritarel.planning.ui.screens.HomeScreen
import com.pritarel.planning.ui.screens.LoginScreen
import com.pritarel.planning.ui.screens.RegisterScreen
import com.pritarel.planning.ui.screens.ReportDetailScreen
import com.pritarel.planning.ui.screens.ReportEditScreen
import com.pritarel.planning.ui.screens.ReportFormScreen
import com.pritarel.planning.ui.screens.ReportsBrowseScreen
import kotlinx.coroutines.launch

/** The app's navigation: every route of [Routes] leads to its screen. */
@Composable
fun IgacApp() {
    val nav = rememberNavController()
    val scope = rememberCoroutineScope()
    // Keeps the Home entry and pops everything above it. If Home is not on the stack, popBackStack
    // finds nothing and leaves the stack unchanged.
    val goHome: () -> Unit = { nav.popBackStack(Routes.HOME, inclusive = false) }
    val back: () -> Unit = { nav.popBackStack() }

    // The login check is made when the host builds its graph, so a session that ends later does
    // not change the start screen.
    NavHost(nav, startDestination = if (SessionManager.isLoggedIn()) Routes.HOME else Routes.LOGIN) {
        composable(Routes.LOGIN) {
            LoginScreen(
                onLoginSuccess = { nav.startOver(Routes.HOME) },
                onGoToRegister = { nav.navigate(Routes.REGISTER) },
            )
        }
        // Register can be reached both from Login and from Home's admin card.
        composable(Routes.REGISTER) {
            RegisterScreen(
                onBack = back,
                onSelfRegisterSuccess = { nav.startOver(Routes.HOME) },
                onGoHome = if (SessionManager.isLoggedIn()) goHome else null,
            )
        }
        composable(Routes.HOME) {
            HomeScreen(
                onOpenAllDepartments = { nav.navigate(Routes.DEPARTMENTS) },
                onOpenReportForm = { nav.navigate(Routes.reportForm(it)) },
                onOpenFinance = { nav.navigate(Routes.finance(it)) },
                onOpenRegisterMember = { nav.navigate(Routes.REGISTER) },
                onLogout = {
                    scope.launch {
                        // The server session ends first, while the token is still held; the phone's
                        // session ends even when the server can't be reached.
                        try {
                            RetrofitClient.api.logout()
                        } catch (_: Exception) {
                        }
                        SessionManager.clear()
                        // startOver removes Home and every screen under it, so pressing back on
                        // Login leaves the app instead of showing data from the old session.
                        nav.startOver(Routes.LOGIN)
                    }
                },
            )
        }
        composable(Routes.DEPARTMENTS) {
            DepartmentScreen(
                onBack = back,
                onSelectDepartment = { nav.navigate(Routes.departmentDetail(it.id, it.name)) },
                onGoHome = goHome,
            )
        }
        // focusActivityId is declared as a string so that a missing value arrives as null.
        // toIntOrNull then gives null for a missing or non-numeric value, where an int argument
        // would have given 0.
        composable(
            Routes.DEPARTMENT_DETAIL,
            arguments = listOf(intArg("deptId"), stringArg("name"), stringArg("focusActivityId")),
        ) { entry ->
            val name = entry.string("name")
            // name can be null or empty, for example when ReportDetail opens an activity with "".
            // Activity report browsing therefore passes name.orEmpty().
            DepartmentDetailScreen(
                departmentId = entry.int("deptId"),
                fallbackName = name,
                onBack = back,
                onOpenReportForm = { dept, activityId -> nav.navigate(Routes.reportForm(dept, activityId)) },
                onOpenFinance = { nav.navigate(Routes.finance(it)) },
                onOpenReport = { nav.navigate(Routes.reportDetail(it)) },
                onBrowseReports = { deptId, title -> nav.navigate(Routes.reportsBrowse(deptId, title)) },
                onGoHome = goHome,
                focusActivityId = entry.string("focusActivityId")?.toIntOrNull(),
                onBrowseActivityReports = { deptId, activityId, title ->
                    nav.navigate(Routes.reportsBrowse(deptId, name.orEmpty(), activityId, title))
                },
            )
        }
        // deptId, name and canReport are the three arguments that department() reads. A missing
        // activityId falls back to 0 and becomes null below.
        composable(
            Routes.REPORT_FORM,
            arguments = listOf(intArg("deptId"), stringArg("name"), intArg("canReport"), intArg("activityId")),
        ) { entry ->
            ReportFormScreen(
                department = entry.department(),
                // 0 stands for no activity.
                initialWorkplanActivityId = entry.int("activityId").takeIf { it != 0 },
                onBack = back,
                onGoHome = goHome,
            )
        }
        // Declares the same three arguments that department() reads to build the UserDept.
        composable(Routes.FINANCE, arguments = listOf(intArg("deptId"), stringArg("name"), intArg("canReport"))) { entry ->
            FinanceScreen(department = entry.department(), onBack = back, onGoHome = goHome)
        }
        // A missing reportId is read as 0 by int().
        composable(Routes.REPORT_DETAIL, arguments = listOf(intArg("reportId"))) { entry ->
            ReportDetailScreen(
                reportId = entry.int("reportId"),
                onBack = back,
                onEditReport = { nav.navigate(Routes.reportEdit(it)) },
                onGoHome = goHome,
                onOpenActivity = { deptId, activityId -> nav.navigate(Routes.departmentDetail(deptId, "", activityId)) },
            )
        }
        // Saving pops the edit screen just as back does, returning to the previous entry.
        composable(Routes.REPORT_EDIT, arguments = listOf(intArg("reportId"))) { entry ->
            ReportEditScreen(reportId = entry.int("reportId"), onBack = back, onSaved = back, onGoHome = goHome)
        }
        // activityId is a string argument, so an absent one becomes null through toIntOrNull,
        // while deptId falls back to 0.
        composable(
            Routes.REPORTS_BROWSE,
            arguments = listOf(intArg("deptId"), stringArg("name"), stringArg("activityId"), stringArg("activityTitle")),
        ) { entry ->
            ReportsBrowseScreen(
                departmentId = entry.int("deptId"),
                departmentName = entry.string("name").orEmpty(),
                onBack = back,
                onOpenReport = { nav.navigate(Routes.reportDetail(it)) },
                onGoHome = goHome,
                activityId = entry.string("activityId")?.toIntOrNull(),
                activityTitle = entry.string("activityTitle"),
            )
        }
    }
}

/** Opens [route] with nothing left behind it, so back leaves the app. */
private fun NavHostController.startOver(route: String) {
    // popUpTo the graph's own id with inclusive set removes every entry, including the graph root,
    // before the new route is pushed.
    navigate(route) { popUpTo(graph.id) { inclusive = true } }
}

/**
 * Every int argument is optional and reads as 0 when the route leaves it out.
 */
private fun intArg(name: String) = navArgument(name) { type = NavType.IntType; defaultValue = 0 }

/**
 * String arguments are nullable and default to null, so screens receive null rather than an empty
 * string.
 */
private fun stringArg(name: String) = navArgument(name) { type = NavType.StringType; nullable = true; defaultValue = null }

/**
 * When the entry has no arguments bundle, the result is 0, the same as a missing argument.
 */
private fun NavBackStackEntry.int(name: String): Int = arguments?.getInt(name) ?: 0

private fun NavBackStackEntry.string(name: String): String? = arguments?.getString(name)

/**
 * Works only on routes that declare deptId, canReport and name. On any other route it builds a
 * UserDept with 0, 0 and "".
 */
private fun NavBackStackEntry.department() =
    UserDept(departmentId = int("deptId"), canReport = int("canReport"), name = string("name").orEmpty())
