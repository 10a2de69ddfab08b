/*
 * Renders one chat message bubble. It holds the message, the reversed message list, scroll state,
 * the view model and shared screen state, then wires them into MessageBubble through handler
 * objects built on each call. Each handler is remembered and rebuilt only when the values it was
 * built from change.
 */
package com.drasavio.app.ui.chat

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drasavio.app.data.remote.MessageDto
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenMessageBubble(
    private val message: MessageDto,
    private val isMine: Boolean,
    private val peerUserName: String?,
    private val reversed: List<MessageDto>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val viewModel: ChatViewModel,
    private val onOpenChat: (String) -> Unit,
    private val messageToDelete: MutableState<MessageDto?>,
    private val fullScreenBitmaps: MutableState<List<Bitmap>>,
    private val fullScreenIndex: MutableIntState
) {
    @Composable
    operator fun invoke() {
        // Keyed on message, so a bubble recomposed with a different message gets a handler for
        // that message, not the old one.
        val onDeleteRequest = remember(message) { DeleteMessageHandler(message, messageToDelete) }
        // If the list, scope or list state is replaced, a new handler is built over the current
        // values, so a stale list is never used for scrolling.
        val onScrollToMessage = remember(reversed, scope, listState) { ScrollToMessageHandler(reversed, scope, listState) }
        val onReply = remember(viewModel) { ReplyToMessageHandler(viewModel) }
        val onEdit = remember(viewModel) { EditMessageHandler(viewModel) }
        // Remembered once; the states themselves are stable
        val onImageClick = remember { FullScreenHandler(fullScreenBitmaps, fullScreenIndex) }
        // Keyed on the callback itself, so a new onOpenChat lambda from the caller replaces the
        // old handler.
        val onOpenChatWith = remember(onOpenChat) { OpenChatHandler(onOpenChat) }

        // Only the handlers go to MessageBubble. The raw shared states stay inside this class.
        MessageBubble(
            message = message,
            isMine = isMine,
            peerUserName = peerUserName,
            onDeleteRequest = onDeleteRequest,
            onScrollToMessage = onScrollToMessage,
            onReply = onReply,
            onEdit = onEdit,
            onImageClick = onImageClick,
            onOpenChatWith = onOpenChatWith
        )
    }
    }
