/*
 * Holds one UserDto as the user field of a response payload.
 */
package com.drasavio.app.data.remote

data class MeResponse(val user: UserDto)
