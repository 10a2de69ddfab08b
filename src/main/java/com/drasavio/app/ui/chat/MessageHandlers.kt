package com.drasavio.app.ui.chat

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.drasavio.app.data.remote.MessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageHandler(
    private val message: MessageDto,
    private val messageToDelete: MutableState<MessageDto?>
) : () -> Unit {
    override fun invoke() {
        // Only marks the message; the confirm dialog does the deleting.
        messageToDelete.value = message
    }
}

internal class ScrollToMessageHandler(
    private val reversed: List<MessageDto>,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : (Long) -> Unit {
    override fun invoke(messageId: Long) {
        // The list is drawn newest first, so the index in the reversed list is the item index.
        val index = reversed.indexOfFirst { it.id == messageId }
        if (index >= 0) scope.launch { listState.animateScrollToItem(index) }
    }
}

/** Picks the message to reply to. */
internal class ReplyToMessageHandler(private val viewModel: ChatViewModel) : (MessageDto) -> Unit {
    override fun invoke(message: MessageDto) = viewModel.setReplyTo(message)
}

/** Switches the input to editing the message. */
internal class EditMessageHandler(private val viewModel: ChatViewModel) : (MessageDto) -> Unit {
    override fun invoke(message: MessageDto) = viewModel.startEditing(message)
}

internal class FullScreenHandler(
    private val fullScreenBitmaps: MutableState<List<Bitmap>>,
    private val fullScreenIndex: MutableIntState
) : (List<Bitmap>, Int) -> Unit {
    override fun invoke(bitmaps: List<Bitmap>, index: Int) {
        // The index is set first, so the viewer opens on the tapped photo.
        fullScreenIndex.intValue = index
        fullScreenBitmaps.value = bitmaps
    }
}

internal class OpenChatHandler(private val onOpenChat: (String) -> Unit) : (String) -> Unit {
    override fun invoke(nickname: String) = onOpenChat(nickname)
}
