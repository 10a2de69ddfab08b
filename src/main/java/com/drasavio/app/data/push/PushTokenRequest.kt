package com.drasavio.app.data.push

data class PushTokenRequest(val token: String)
