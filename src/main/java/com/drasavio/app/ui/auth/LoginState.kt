package com.drasavio.app.ui.auth

/**
 * isChecking starts true, so a fresh state counts as still checking.
 */
data class LoginState(
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
    val isChecking: Boolean = true,
    val error: String? = null
)
