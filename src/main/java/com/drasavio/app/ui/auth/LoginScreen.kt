package com.drasavio.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drasavio.app.ui.theme.GeometricBackground
import com.drasavio.app.ui.theme.SetStatusBarIconsDark

/**
 * Login with email and password, or activation of an invited account with its invite code and a
 * new password. A stored session is checked first, with nothing shown while that runs.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, viewModel: LoginViewModel = viewModel()) {
    val state by viewModel.state.collectAsState()
    LaunchedEffect(Unit) { viewModel.checkExistingToken() }
    LaunchedEffect(state.loggedIn) { if (state.loggedIn) onLoginSuccess() }
    if (state.checkingToken || state.loggedIn) return

    SetStatusBarIconsDark(true)
    var activation by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }

    Box(Modifier.fillMaxSize()) {
        GeometricBackground()
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Tevi", fontSize = 40.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            Text(if (activation) "Активация приглашения" else "Вход", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            if (activation) {
                OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("Код приглашения") }, singleLine = true)
            }
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(),
                label = { Text(if (activation) "Новый пароль" else "Пароль") },
                singleLine = true, visualTransformation = PasswordVisualTransformation()
            )
            state.error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(16.dp))
            if (state.isLoading) {
                CircularProgressIndicator()
            } else {
                // Empty fields send nothing.
                Button(
                    onClick = {
                        if (activation) {
                            if (email.isNotBlank() && code.isNotBlank() && password.isNotBlank()) viewModel.activate(email, code, password)
                        } else if (email.isNotBlank() && password.isNotBlank()) {
                            viewModel.login(email, password)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (activation) "Активировать" else "Войти") }
            }
            TextButton(onClick = { activation = !activation }) {
                Text(if (activation) "Уже есть аккаунт? Войти" else "У меня есть приглашение")
            }
        }
    }
}
