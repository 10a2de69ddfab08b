/*
 * Long-press handler that writes its room into the shared nullable state holding the long-pressed
 * room.
 */
package com.drasavio.app.ui.chat

import androidx.compose.runtime.MutableState
import com.drasavio.app.data.remote.RoomDto

internal class LongPressRoom(
    private val room: RoomDto,
    private val longPressRoom: MutableState<RoomDto?>
) : () -> Unit {
    override fun invoke() {
        longPressRoom.value = room
    }
}
