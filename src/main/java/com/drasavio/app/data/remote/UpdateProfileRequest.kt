package com.drasavio.app.data.remote

data class UpdateProfileRequest(val name: String, val nickname: String?)
