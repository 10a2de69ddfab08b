/*
 * Click handler that closes the secret-chat dialog, then clears the search and its results. It
 * then opens the user with room id 0L, the same as the plain open-user handler.
 */
package com.drasavio.app.ui.chat

import androidx.compose.runtime.MutableState
import com.drasavio.app.data.remote.UserDto

internal class ClearSearchHideDialogAndOpenUser(
    private val viewModel: ChatListViewModel,
    private val onRoomClick: (Long, Long, String) -> Unit,
    private val user: UserDto,
    private val showSecretDialog: MutableState<Boolean>,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showSecretDialog.value = false
        searchQuery.value = ""
        viewModel.searchUsers("")
        onRoomClick(0L, user.id, user.displayName)
    }
}
