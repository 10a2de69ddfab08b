package com.drasavio.app.data.remote

data class InvitedUserDto(val id: Long, val email: String, val created_at: String = "")
