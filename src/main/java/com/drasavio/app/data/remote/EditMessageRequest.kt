package com.drasavio.app.data.remote

data class EditMessageRequest(val id: Long, val body: String)
