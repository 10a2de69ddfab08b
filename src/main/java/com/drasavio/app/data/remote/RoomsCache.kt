package com.drasavio.app.data.remote

/**
 * In-memory, app-lifetime cache of the last fetched room list.
 */
object RoomsCache {
    /**
     * Null means nothing cached yet or cleared, which differs from a cached empty list.
     */
    private var rooms: List<RoomDto>? = null

    fun get(): List<RoomDto>? = rooms
    fun put(list: List<RoomDto>) { rooms = list }
    fun clear() { rooms = null }
}
