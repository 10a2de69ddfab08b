package com.drasavio.app.data.remote

data class SearchResponse(val users: List<UserDto>?)
