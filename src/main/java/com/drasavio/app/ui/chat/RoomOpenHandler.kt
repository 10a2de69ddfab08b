/*
 * Wraps a room-open callback in a class and forwards room id, peer id and peer name unchanged.
 */
package com.drasavio.app.ui.chat

internal class RoomOpenHandler(
    private val onRoomClick: (Long, Long, String) -> Unit
) : (Long, Long, String) -> Unit {
    override fun invoke(roomId: Long, peerUserId: Long, peerName: String) {
        onRoomClick(roomId, peerUserId, peerName)
    }
}
