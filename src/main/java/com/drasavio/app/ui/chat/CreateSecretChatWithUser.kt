/*
 * Click handler that closes the dialog and clears the search, then asks the view model to create a
 * secret chat with the user.
 */
package com.drasavio.app.ui.chat

import androidx.compose.runtime.MutableState
import com.drasavio.app.data.remote.UserDto

internal class CreateSecretChatWithUser(
    private val viewModel: ChatListViewModel,
    private val user: UserDto,
    private val showSecretDialog: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val onRoomClick: (Long, Long, String) -> Unit
) : () -> Unit {
    override fun invoke() {
        showSecretDialog.value = false
        searchQuery.value = ""
        viewModel.searchUsers("")
        // The room-open callback is wrapped and handed to the view model for the created room.
        viewModel.createSecretChat(user.id, RoomOpenHandler(onRoomClick))
    }
}
