package com.drasavio.app.data.remote

data class TurnResponse(val uris: List<String>, val username: String, val credential: String)
