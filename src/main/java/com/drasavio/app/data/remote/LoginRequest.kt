package com.drasavio.app.data.remote

data class LoginRequest(val email: String, val password: String)
