/*
 * Shows the login form and signs the user in. The phone and password fields write into local
 * Compose state. The button starts a coroutine that calls the login endpoint through
 * RetrofitClient and unwraps the response into a Result. On success it stores the returned data
 * with SessionManager and then calls onLoginSuccess; on failure the message appears in an error
 * banner. Moving to registration is left to the caller.
 */
package com.pritarel.planning.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pritarel.planning.R
import com.pritarel.planning.data.LoginRequest
import com.pritarel.planning.data.RetrofitClient
import com.pritarel.planning.data.SessionManager
import com.pritarel.planning.ui.components.ErrorBanner
import com.pritarel.planning.ui.components.IgacTextField
import com.pritarel.planning.ui.components.PrimaryButton
import com.pritarel.planning.ui.theme.IgacGold
import com.pritarel.planning.ui.theme.IgacGoldLight
import com.pritarel.planning.ui.theme.IgacNavy

import kotlinx.coroutines.launch

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, onGoToRegister: () -> Unit) {
    // These values survive recomposition through remember but are not restored after the activity
    // is recreated.
    var phone by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The scope belongs to this composition, so leaving the screen cancels a login request that is
    // still running.
    val scope = rememberCoroutineScope()

    // Scrolling keeps the button reachable when the content is taller than the space left on
    // screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = "IGAC Uthiru", Modifier.size(96.dp))
        Spacer(Modifier.height(16.dp))
        Text("IGAC Uthiru", color = IgacNavy, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium)
        Text("Planning & Reporting", color = IgacGold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(36.dp))

        // Each edit clears the error, so an old message does not stay while the user corrects the
        // input.
        IgacTextField(phone, { phone = it; error = null }, "Phone number",
            keyboardType = KeyboardType.Phone)
        Spacer(Modifier.height(14.dp))
        IgacTextField(password, { password = it; error = null }, "Password",
            isPassword = true, keyboardType = KeyboardType.Password)
        Spacer(Modifier.height(10.dp))

        // The banner and its extra spacer are only composed while error is non-null.
        error?.let { ErrorBanner(it); Spacer(Modifier.height(10.dp)) }
        Spacer(Modifier.height(10.dp))
        // The button stays disabled until both fields are non-blank; a phone value of only spaces
        // keeps it disabled.
        PrimaryButton("Log In", {
            error = null
            // Loading is set before the launch, so the button shows progress straight away.
            loading = true
            scope.launch {
                try {
                    // Only the phone is trimmed; any spaces in the password are sent as typed.
                    val res = RetrofitClient.api.login(body = LoginRequest(phone.trim(), password))
                    // Loading is cleared before the result is read, so it is reset on both success
                    // and failure.
                    loading = false
                    RetrofitClient.unwrap(res).fold(
                        onSuccess = { data ->
                            SessionManager.saveSession(data)
                            onLoginSuccess()
                        },
                        onFailure = { error = it.message ?: "Invalid phone number or password." }
                    )
                } catch (e: Exception) {
                    // Any exception from the call ends here and shows the connection message,
                    // whatever its cause.
                    loading = false
                    error = "Could not reach the server. Check your internet connection and try again."
                }
            }
        }, enabled = phone.isNotBlank() && password.isNotBlank(), loading = loading)

        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onGoToRegister, modifier = Modifier.fillMaxWidth()) {
            Text("First time here? Self-register", color = IgacGoldLight)
        }
    }
}
