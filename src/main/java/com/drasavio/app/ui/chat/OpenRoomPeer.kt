/*
 * Click handler that opens an existing room with its id and display name, and with the peer's id,
 * or 0L when there is no peer.
 */
package com.drasavio.app.ui.chat

import com.drasavio.app.data.remote.RoomDto

internal class OpenRoomPeer(
    private val onRoomClick: (Long, Long, String) -> Unit,
    private val room: RoomDto
) : () -> Unit {
    override fun invoke() {
        onRoomClick(
            room.id,
            room.peer?.id ?: 0L,
            room.displayName
        )
    }
}
