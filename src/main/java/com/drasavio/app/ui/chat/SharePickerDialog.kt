/*
 * Shows a dialog for choosing a chat room to share content into. SharePickerDialog reads the room
 * list from ChatListViewModel's state and asks it to load rooms. It renders each room that has a
 * peer through ShareRoomItem, and tapping a row calls onPick with the room id, peer id and peer
 * name. The dialog never closes itself on a pick, so the caller decides when to stop showing it;
 * the shared text or image is only previewed here and is not passed to onPick.
 */
package com.drasavio.app.ui.chat

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drasavio.app.data.remote.RoomDto
import com.drasavio.app.ui.theme.UserAvatar

@Composable
fun SharePickerDialog(
    shareText: String? = null,
    shareImageUri: Uri? = null,
    onPick: (roomId: Long, peerId: Long, peerName: String) -> Unit,
    onDismiss: () -> Unit,
    viewModel: ChatListViewModel = viewModel(),
) {
    // Collecting the state makes the dialog recompose whenever the view model publishes a new room
    // list.
    val state by viewModel.state.collectAsState()
    // The Unit key runs loadRooms once each time the dialog enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadRooms() }

    // The confirm slot is left empty because choosing happens by tapping a row; the cancel button
    // and an outside or back dismissal both go to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = {
            Column {
                Text("Отправить в чат", fontWeight = FontWeight.Bold)
                // Text wins over an image when both are given; with neither, only the heading
                // shows.
                if (shareText != null) {
                    Text(
                        shareText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else if (shareImageUri != null) {
                    Text(
                        "Изображение",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        text = {
            if (state.rooms.isEmpty()) {
                // This shows only when the list itself is empty, not when every room lacks a peer.
                Text("Нет чатов")
            } else {
                LazyColumn {
                    // Rooms with a null peer emit no content here, so a list of only peerless
                    // rooms renders blank.
                    items(
                        items = state.rooms,
                    ) { room ->
                        val peer = room.peer ?: return@items
                        ShareRoomItem(room = room, onClick = {
                            onPick(room.id, peer.id, peer.displayName)
                        })
                    }
                }
            }
        },
    )
}

@Composable
fun ShareRoomItem(room: RoomDto, onClick: () -> Unit) {
    // Repeating the null check lets ShareRoomItem render nothing when called directly with a
    // peerless room.
    val peer = room.peer ?: return
    // Because clickable comes before padding, the tap area includes the vertical padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserAvatar(
            userId = peer.id,
            displayName = peer.displayName,
            hasAvatar = peer.has_avatar,
            size = 40.dp,
            fontSize = 16.sp,
        )
        Spacer(Modifier.width(12.dp))
        // The name is held to one line, so long names end in an ellipsis.
        Text(peer.displayName, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
