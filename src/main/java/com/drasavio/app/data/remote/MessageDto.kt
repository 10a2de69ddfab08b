/*
 * Holds one chat message with its room, sender, body, encryption flag, optional attachment, quoted
 * reply, edit flag and status.
 */
package com.drasavio.app.data.remote

/**
 * Only id and sender_id have no defaults, and status defaults to "sent".
 */
data class MessageDto(
    val id: Long,
    val room_id: Long = 0,
    val sender_id: Long,
    val body: String = "",
    val is_encrypted: Boolean = false,
    val attachment_id: String? = null,
    val reply_to_id: Long? = null,
    val reply_to_body: String? = null,
    val reply_to_sender: String? = null,
    val is_edited: Boolean = false,
    val status: String = "sent",
    val created_at: String = "",
)
