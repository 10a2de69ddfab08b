package com.drasavio.app.ui.auth

/**
 * checkingToken starts true, so a fresh state counts as still checking.
 */
data class LoginState(
    val isLoading: Boolean = false,
    val loggedIn: Boolean = false,
    val checkingToken: Boolean = true,
    val error: String? = null
)
