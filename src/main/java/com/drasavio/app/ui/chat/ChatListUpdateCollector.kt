/*
 * Handles server envelopes for the chat list. A presence update patches the online flag of each
 * room whose peer matches the sender, in both view model state and cache. Message actions schedule
 * one delayed room refresh through the view model's shared refreshJob. All other actions are
 * ignored.
 */
package com.drasavio.app.ui.chat

import androidx.lifecycle.viewModelScope
import com.drasavio.app.data.remote.Envelope
import com.drasavio.app.data.remote.RoomsCache
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Applies incoming envelopes to the chat list state
internal class ChatListUpdateCollector(
    private val viewModel: ChatListViewModel
) : FlowCollector<Envelope> {

    override suspend fun emit(value: Envelope) {
        if (value.action == "user_status") {
            // Any payload other than "online" marks the peer offline.
            val isOnline = value.payload == "online"
            val userId   = value.sender_id
            val updated  = viewModel._state.value.rooms.map { room ->
                if (room.peer?.id == userId)
                    room.copy(peer = room.peer!!.copy(is_online = isOnline))
                else room
            }
            viewModel._state.value = viewModel._state.value.copy(rooms = updated)
            // The cache gets the same list just written to state, so the two match.
            RoomsCache.put(updated)
            return
        }

        if (value.action == "send_message" ||
            value.action == "new_message" ||
            value.action == "message_confirmed" ||
            value.action == "messages_read") {
            // Debounce: cancel previous pending refresh, wait 2s, then refresh once
            viewModel.refreshJob?.cancel()
            // If envelopes keep arriving less than two seconds apart, only one refreshRooms call
            // runs, two seconds after the last one.
            viewModel.refreshJob = viewModel.viewModelScope.launch {
                kotlinx.coroutines.delay(2000)
                viewModel.refreshRooms()
            }
        }
    }
}
