/*
 * Wraps exactly one room, which is non-null, unlike the list wrappers.
 */
package com.drasavio.app.data.remote

data class RoomResponse(val room: RoomDto)
