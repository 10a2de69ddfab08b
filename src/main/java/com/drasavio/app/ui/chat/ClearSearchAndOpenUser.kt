/*
 * Click handler that clears the search text and resets the view model's user search, then opens a
 * chat with this user.
 */
package com.drasavio.app.ui.chat

import androidx.compose.runtime.MutableState
import com.drasavio.app.data.remote.UserDto

internal class ClearSearchAndOpenUser(
    private val viewModel: ChatListViewModel,
    private val onRoomClick: (Long, Long, String) -> Unit,
    private val user: UserDto,
    private val searchQuery: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        searchQuery.value = ""
        viewModel.searchUsers("")
        // Room id 0L is passed together with the user's id and display name.
        onRoomClick(0L, user.id, user.displayName)
    }
}
