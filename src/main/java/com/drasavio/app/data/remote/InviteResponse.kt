package com.drasavio.app.data.remote

data class InviteResponse(val code: String)
