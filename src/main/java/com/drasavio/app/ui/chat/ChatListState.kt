/*
 * Immutable snapshot of the chat list screen: rooms, user search results, loading and search
 * flags, remaining invites, own user id and error.
 */
package com.drasavio.app.ui.chat

import com.drasavio.app.data.remote.RoomDto
import com.drasavio.app.data.remote.UserDto

data class ChatListState(
    val isLoading: Boolean = false,
    val rooms: List<RoomDto> = emptyList(),
    val searchResults: List<UserDto> = emptyList(),
    val isSearching: Boolean = false,
    val invitesLeft: Int = 0,
    val myUserId: Long = 0L,
    val error: String? = null
)
