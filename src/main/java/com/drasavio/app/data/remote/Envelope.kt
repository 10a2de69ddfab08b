/*
 * A single frame with an action name and optional fields: ids default to 0, strings to empty, and
 * the reply and attachment ids to null.
 */
package com.drasavio.app.data.remote

data class Envelope(
    val action: String,
    val room_id: Long = 0,
    val sender_id: Long = 0,
    val recipient_id: Long = 0,
    val body: String = "",
    val message_id: Long = 0,
    val reply_to_id: Long? = null,
    val attachment_id: String? = null,
    val is_encrypted: Boolean = false,
    val payload: String = "",
    val target_id: Long = 0,
    val sender_name: String = ""
)
