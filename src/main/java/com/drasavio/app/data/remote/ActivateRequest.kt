/*
 * Request body for activation: email, code and chosen password.
 */
package com.drasavio.app.data.remote

data class ActivateRequest(
    val email: String,
    val code: String,
    val password: String
)
