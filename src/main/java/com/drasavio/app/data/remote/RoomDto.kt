/*
 * Describes one chat room with an optional peer user, last-message preview fields, an unread
 * count, and mute and encryption flags.
 */
package com.drasavio.app.data.remote

data class RoomDto(
    val id: Long,
    val type: String,
    val name: String?,
    val has_avatar: Boolean = false,
    val created_at: String,
    val peer: UserDto? = null,
    val last_message: String? = null,
    val last_message_at: String? = null,
    val unread_count: Int = 0,
    val muted: Boolean = false,
    val last_attachment: String? = null,
    val last_message_sender_id: Long? = null,
    val last_message_status: String? = null,
    val last_message_encrypted: Boolean? = null,
    val encrypted: Boolean = false,
) {
    /**
     * Falls back from the peer's name to the room name to "Чат", so a room with no peer and a null
     * name shows "Чат".
     */
    val displayName: String get() = peer?.displayName ?: name ?: "Чат"
}
