/*
 * Clears the peer typing flag in chat state after four seconds.
 */
package com.drasavio.app.ui.chat

internal suspend fun resetPeerTypingAfterDelay(viewModel: ChatViewModel) {
    kotlinx.coroutines.delay(4000)
    viewModel._state.value = viewModel._state.value.copy(peerTyping = false)
}
