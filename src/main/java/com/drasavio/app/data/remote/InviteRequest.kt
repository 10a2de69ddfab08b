package com.drasavio.app.data.remote

data class InviteRequest(val email: String)
