package com.drasavio.app.ui.navigation

import com.drasavio.app.data.remote.Envelope
import com.drasavio.app.data.remote.WebSocketManager
import kotlinx.coroutines.delay

// Sends a heartbeat over the socket every 15 seconds until cancelled.
internal suspend fun heartbeatLoop() {
    // The first heartbeat goes out at once, before any delay.
    while (true) {
        WebSocketManager.send(Envelope(action = "heartbeat"))
        delay(15_000L)
    }
}
