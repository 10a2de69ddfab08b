/*
 * Pairs a user record with its token string from authentication.
 */
package com.drasavio.app.data.remote

data class AuthResponse(val user: UserDto, val token: String)
