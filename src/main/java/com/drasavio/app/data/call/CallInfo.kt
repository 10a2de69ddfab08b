/*
 * Immutable snapshot of one call's state, peer identity and media toggles, where every default
 * describes an idle call with no peer.
 */
package com.drasavio.app.data.call

data class CallInfo(
    val state: CallState = CallState.IDLE,
    val peerUserId: Long = 0,
    val peerUserName: String = "",
    val peerHasAvatar: Boolean = false,
    val isMuted: Boolean = false,
    val isSpeaker: Boolean = false,
    val isVideoEnabled: Boolean = false,
    val isRemoteVideoEnabled: Boolean = false,
    val startTime: Long = 0
)
