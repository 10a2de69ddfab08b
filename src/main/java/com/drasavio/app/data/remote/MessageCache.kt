package com.drasavio.app.data.remote

import java.util.concurrent.ConcurrentHashMap

/** In-memory cache for room message lists. Keyed by roomId. Thread-safe via ConcurrentHashMap. */
object MessageCache {
    private val cache = ConcurrentHashMap<Long, List<MessageDto>>()

    fun get(roomId: Long): List<MessageDto>? = cache[roomId]

    fun put(roomId: Long, messages: List<MessageDto>) {
        // Replaces any earlier list for the room without merging.
        cache[roomId] = messages
    }

    fun clear() = cache.clear()
}
