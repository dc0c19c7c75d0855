/*
 * Shows a sign-up form whose mode is fixed on first composition. With no session it creates the
 * user's own account and logs them in; with a session it creates another member and clears the
 * form. On entry, a launched effect loads departments and positions into two dropdowns, and
 * editing any text field clears the current error. Submit posts a RegisterRequest in a coroutine,
 * unwraps the response into a Result, and branches on success and on whether a token came back.
 * All state is remembered Compose state local to the composable.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pritarel.planning.data.Department
import com.pritarel.planning.data.LoginData
import com.pritarel.planning.data.Position
import com.pritarel.planning.data.RegisterRequest
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.data.UserDept
import com.pritarel.planning.data.UserInfo
import com.pritarel.planning.ui.components.ErrorBanner
import com.pritarel.planning.ui.components.IgacDropdownField
import com.pritarel.planning.ui.components.IgacTextField
import com.pritarel.planning.ui.components.IgacTopBar
import com.pritarel.planning.ui.components.PrimaryButton
import com.pritarel.planning.ui.components.ScreenScaffoldPadding
import com.pritarel.planning.ui.components.SuccessBanner
import kotlinx.coroutines.launch

/**
 * Registration screen. If nobody is logged in, this is a public self-signup.
 * If already logged in, this registers a member account.
 *
 * @param onSelfRegisterSuccess called after a successful self-signup.
 */
@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    onSelfRegisterSuccess: () -> Unit,
    onGoHome: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    // Read once through remember, so the mode does not change while the screen is shown. Saving a
    // session in the success branch therefore leaves the title and button text as they were until
    // navigation happens.
    val isSelfSignup = remember { !SessionManager.isLoggedIn() }

    var fullName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }

    // Both lists start empty, so each dropdown offers nothing until its request has finished and
    // assigned a list.
    var departments by remember { mutableStateOf<List<Department>>(emptyList()) }
    // The whole Department is kept because submit needs its id for the request and its name, code
    // and category for the local session.
    var selectedDepartment by remember { mutableStateOf<Department?>(null) }
    var roles by remember { mutableStateOf<List<Position>>(emptyList()) }
    var selectedRole by remember { mutableStateOf<Position?>(null) }

    var submitting by remember { mutableStateOf(false) }
    // One message slot is shared by load failures, server errors and click-time checks. A later
    // assignment replaces an earlier one, and the next text edit clears it.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var successMessage by remember { mutableStateOf<String?>(null) }

    // Runs once per entry into the screen. Any failure leaves that list empty, which keeps its
    // dropdown blank and the submit button disabled, and says why.
    LaunchedEffect(Unit) {
        // The same text is used by both catch blocks below.
        val unreachable = "Could not reach the server. Check your internet connection and try again."
        try {
            val resp = RetrofitClient.api.getDepartments()
            // unwrap yields a Kotlin Result: on success the list is taken with getOrThrow,
            // otherwise the failure's message is shown.
            val body = RetrofitClient.unwrap(resp)
            if (body.isSuccess) departments = body.getOrThrow() else errorMessage = body.exceptionOrNull()?.message
        } catch (_: Exception) { errorMessage = unreachable }
        // This is a separate try, so positions are still requested when the department call
        // throws. If both fail, the positions message is the one left showing.
        try {
            val resp = RetrofitClient.api.getPositions()
            val body = RetrofitClient.unwrap(resp)
            if (body.isSuccess) roles = body.getOrThrow() else errorMessage = body.exceptionOrNull()?.message
        } catch (_: Exception) { errorMessage = unreachable }
    }

    // The title follows the mode fixed above, so a logged-in user sees the member wording.
    Scaffold(topBar = { IgacTopBar(if (isSelfSignup) "Create Account" else "Register a Member", onBack, onGoHome) }) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(ScreenScaffoldPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Every text field's change handler also resets errorMessage, so a stale error
            // disappears as soon as the user edits.
            IgacTextField(value = fullName, onValueChange = { fullName = it; errorMessage = null }, label = "Full name")
            Spacer(Modifier.height(14.dp))
            IgacTextField(value = phone, onValueChange = { phone = it; errorMessage = null }, label = "Phone number", keyboardType = KeyboardType.Phone)
            Spacer(Modifier.height(14.dp))
            IgacTextField(value = email, onValueChange = { email = it; errorMessage = null }, label = "Email address", keyboardType = KeyboardType.Email)
            Spacer(Modifier.height(14.dp))

            Text("Department", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            // The field shows the chosen name, or an empty string before any choice. Picking an
            // item stores the whole object, and this does not clear errorMessage.
            IgacDropdownField("Select department", selectedDepartment?.name ?: "", departments, { it.name }) { selectedDepartment = it }
            Spacer(Modifier.height(14.dp))
            Text("Position", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(6.dp))
            IgacDropdownField("Select position", selectedRole?.name ?: "", roles, { it.name }) { selectedRole = it }
            Spacer(Modifier.height(14.dp))

            IgacTextField(value = password, onValueChange = { password = it; errorMessage = null }, label = "Password (min 8 characters)", isPassword = true, keyboardType = KeyboardType.Password)
            Spacer(Modifier.height(14.dp))
            IgacTextField(value = confirmPassword, onValueChange = { confirmPassword = it; errorMessage = null }, label = "Confirm password", isPassword = true, keyboardType = KeyboardType.Password)
            Spacer(Modifier.height(18.dp))

            // The two banners are independent, so both can appear at once. The success text is
            // only cleared when the next submit starts.
            errorMessage?.let { ErrorBanner(it); Spacer(Modifier.height(12.dp)) }
            successMessage?.let { SuccessBanner(it); Spacer(Modifier.height(12.dp)) }

            // This is recomputed on every recomposition. For example, "abcdefgh" typed in both
            // password fields passes, because its length is 8 and the two match; "abcdefg" fails
            // the length rule, so the button stays disabled.
            val canSubmit = fullName.isNotBlank() && phone.isNotBlank() && email.isNotBlank() &&
                selectedDepartment != null && selectedRole != null &&
                password.length >= 8 && password == confirmPassword

            // The click handler checks the password rules again and sets a message instead of
            // posting. A missing department or position returns silently, with no message.
            PrimaryButton(
                text = if (isSelfSignup) "Create Account" else "Create Member Account",
                enabled = canSubmit,
                loading = submitting,
                onClick = {
                    if (password != confirmPassword) { errorMessage = "Passwords do not match."; return@PrimaryButton }
                    if (password.length < 8) { errorMessage = "Password must be at least 8 characters."; return@PrimaryButton }
                    val dept = selectedDepartment ?: return@PrimaryButton
                    val role = selectedRole ?: return@PrimaryButton
                    errorMessage = null; successMessage = null; submitting = true
                    scope.launch {
                        // submitting is reset on both the response path and the exception path, so
                        // the button's loading state always ends.
                        try {
                            // Name, phone and email are trimmed but the password is sent as typed.
                            // The department goes as its id and the position as its name.
                            val resp = RetrofitClient.api.register(
                                body = RegisterRequest(
                                    fullName = fullName.trim(),
                                    phone = phone.trim(),
                                    email = email.trim(),
                                    password = password,
                                    departmentId = dept.id,
                                    position = role.name
                                )
                            )
                            // The flag is cleared before unwrapping, so loading stops before
                            // either the success or the failure branch runs.
                            submitting = false
                            // Any exception thrown here or by the register call falls to the catch
                            // below, not to onFailure.
                            val body = RetrofitClient.unwrap(resp)
                            // In self-signup the session is built locally from the form: a missing
                            // userId becomes 0, canPlan and canReport are fixed at 1, and
                            // admin is false. If no token comes back, control falls to the member
                            // branch instead.
                            body.onSuccess { payload ->
                                if (isSelfSignup && payload.token != null) {
                                    // Log the new user in straight away.
                                    SessionManager.saveSession(
                                        LoginData(
                                            token = payload.token,
                                            expiresAt = payload.expiresAt,
                                            user = UserInfo(
                                                id = payload.userId ?: 0,
                                                fullName = fullName.trim(),
                                                phone = phone.trim(),
                                                isAdmin = false,
                                                departments = listOf(
                                                    UserDept(
                                                        departmentId = dept.id,
                                                        position = role.name,
                                                        canPlan = 1,
                                                        canReport = 1,
                                                        name = dept.name,
                                                        code = dept.code,
                                                        category = dept.category
                                                    )
                                                )
                                            )
                                        )
                                    )
                                    // This is called only after saveSession, so whatever screen
                                    // comes next already sees a stored session.
                                    onSelfRegisterSuccess()
                                } else {
                                    // A logged-in user reaches this branch, and so does a
                                    // self-signup whose response carried no token.
                                    successMessage = "Member created. They can now log in with their phone number and this password."
                                    // Emptying the fields makes canSubmit false again, so the
                                    // button stays disabled until a new member is entered.
                                    fullName = ""; email = ""; phone = ""; password = ""; confirmPassword = ""
                                    selectedDepartment = null; selectedRole = null
                                }
                            }
                            // This falls back to a generic text when the failure has no message.
                            body.onFailure { errorMessage = it.message ?: "Could not create the account." }
                        } catch (_: Exception) {
                            submitting = false
                            // This is the same connection message the initial load uses.
                            errorMessage = "Could not reach the server. Check your internet connection and try again."
                        }
                    }
                }
            )
            // Leaves space below the button at the end of the scrolling column.
            Spacer(Modifier.height(24.dp))
        }
    }
}
