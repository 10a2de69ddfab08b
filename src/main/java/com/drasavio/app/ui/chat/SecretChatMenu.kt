/*
 * Composable content of the secret-chat dialog: a column of two full-width buttons for starting a
 * chat with the chosen user. The normal button opens the user directly. The secret button asks the
 * view model to create a secret chat. Both buttons close the dialog and clear the search first.
 */
package com.drasavio.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.drasavio.app.data.remote.UserDto

@Composable
internal fun SecretChatMenu(
    viewModel: ChatListViewModel,
    onRoomClick: (Long, Long, String) -> Unit,
    user: UserDto,
    showSecretDialog: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The remember keys leave out both MutableState holders, so the cached handler keeps the
        // holders it got when first built for this key set.
        val onNormalChat = remember(viewModel, onRoomClick, user) {
            ClearSearchHideDialogAndOpenUser(viewModel, onRoomClick, user, showSecretDialog, searchQuery)
        }
        TextButton(onClick = onNormalChat, modifier = Modifier.fillMaxWidth()) {
            Text("通常チャット")
        }
        // Uses the same three keys as the normal handler, only in a different order.
        val onSecret = remember(viewModel, user, onRoomClick) {
            CreateSecretChatWithUser(viewModel, user, showSecretDialog, searchQuery, onRoomClick)
        }
        TextButton(onClick = onSecret, modifier = Modifier.fillMaxWidth()) {
            Text("シークレットチャット")
        }
    }
}
