/*
 * Immutable snapshot of one chat screen. It holds messages with paging flags, reply and edit
 * targets, peer presence and typing, encryption status and an image version counter. Changes are
 * written as copies.
 */
package com.drasavio.app.ui.chat

import com.drasavio.app.data.remote.MessageDto

data class ChatState(
    val messages: List<MessageDto> = emptyList(),
    val replyTo: MessageDto? = null,
    val editingMessage: MessageDto? = null,
    val peerHasAvatar: Boolean = false,
    val peerNickname: String? = null,
    val peerIsOnline: Boolean = false,
    val peerLastSeen: String = "",
    val peerTyping: Boolean = false,
    val encryptionReady: Boolean = false,
    val imageVersion: Int = 0,
    val isRoomEncrypted: Boolean = false,
    val hasMore: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null
)
