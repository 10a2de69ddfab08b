package com.drasavio.app.data.remote

data class InvitesResponse(val users: List<InvitedUserDto>?)
