/*
 * Wraps a room list that may be null, as MessagesResponse does.
 */
package com.drasavio.app.data.remote

data class RoomsResponse(val rooms: List<RoomDto>?)
