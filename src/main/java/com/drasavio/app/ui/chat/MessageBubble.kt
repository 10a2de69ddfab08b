package com.drasavio.app.ui.chat

import android.graphics.Bitmap
import android.media.MediaPlayer
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavio.app.data.remote.AudioCache
import com.drasavio.app.data.remote.ImageCache
import com.drasavio.app.data.remote.LinkPreview
import com.drasavio.app.data.remote.LinkPreviewFetcher
import com.drasavio.app.data.remote.MessageDto
import java.io.File

/** ChatState.imageVersion: bubbles read the image and audio caches again when it changes. */
internal val LocalMediaVersion = compositionLocalOf { 0 }

/**
 * One message: quote, photos (one, or a collage of up to four ids joined by commas), voice, text
 * with links and mentions, a link preview card, time, edited and lock marks and, for own messages,
 * ticks. A long press offers reply, and for own messages edit and delete.
 */
@Composable
fun MessageBubble(
    message: MessageDto,
    isMine: Boolean,
    peerUserName: String?,
    onDeleteRequest: () -> Unit,
    onScrollToMessage: (Long) -> Unit,
    onReply: (MessageDto) -> Unit,
    onEdit: (MessageDto) -> Unit,
    onImageClick: (List<Bitmap>, Int) -> Unit,
    onOpenChatWith: (String) -> Unit
) {
    var menu by remember { mutableStateOf(false) }
    val isVoice = message.attachment_id != null && message.body.startsWith("voice:")
    val photoIds = if (message.attachment_id != null && !isVoice) message.attachment_id.split(",") else emptyList()
    val bubbleColor = if (isMine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    val textColor = if (isMine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface

    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start) {
        Box {
            Column(
                Modifier.widthIn(max = 300.dp)
                    .background(bubbleColor, RoundedCornerShape(14.dp))
                    // Seen before the text's own tap handling, so a long press on a link or mention opens the menu too.
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation(PointerEventPass.Initial) }
                            if (up == null) menu = true
                        }
                    }
                    .padding(8.dp)
            ) {
                message.reply_to_id?.let { replyId ->
                    Column(
                        Modifier.background(textColor.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                            .clickable { onScrollToMessage(replyId) }.padding(6.dp)
                    ) {
                        Text(message.reply_to_sender ?: peerUserName ?: "", color = textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(message.reply_to_body ?: "…", color = textColor, fontSize = 12.sp, maxLines = 2)
                    }
                }
                if (photoIds.isNotEmpty()) PhotoCollage(photoIds, onImageClick)
                if (isVoice) VoicePlayer(message.attachment_id!!, message.body.removePrefix("voice:").toIntOrNull() ?: 0, textColor)
                if (!isVoice && message.body.isNotEmpty()) {
                    FormattedMessageText(message.body, textColor, onMentionClick = onOpenChatWith)
                    LinkPreviewCard(message.body, textColor)
                }
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (message.is_encrypted) Text("🔒", fontSize = 10.sp)
                    if (message.is_edited) Text("изменено", color = textColor.copy(alpha = 0.7f), fontSize = 10.sp)
                    Text(formatTime(message.created_at), color = textColor.copy(alpha = 0.7f), fontSize = 10.sp)
                    // Waiting for the server, delivered, read.
                    if (isMine) Text(when (message.status) { "read" -> "✓✓"; "delivered" -> "✓"; else -> "🕓" }, color = textColor, fontSize = 10.sp)
                }
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("Ответить") }, onClick = { menu = false; onReply(message) })
                if (isMine && message.id > 0 && message.attachment_id == null) {
                    DropdownMenuItem(text = { Text("Изменить") }, onClick = { menu = false; onEdit(message) })
                }
                if (isMine && message.id > 0) {
                    DropdownMenuItem(text = { Text("Удалить") }, onClick = { menu = false; onDeleteRequest() })
                }
            }
        }
    }
}

@Composable
private fun PhotoCollage(ids: List<String>, onImageClick: (List<Bitmap>, Int) -> Unit) {
    LocalMediaVersion.current
    val bitmaps = ids.map { ImageCache.get(it) }
    val loaded = bitmaps.filterNotNull()
    val size = if (ids.size == 1) 240.dp else 118.dp
    // One photo alone, two side by side, three or four in rows of two.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        ids.indices.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { i ->
                    val bitmap = bitmaps[i]
                    if (bitmap != null) {
                        Image(
                            bitmap.asImageBitmap(), "Фотография",
                            Modifier.size(size).clickable { onImageClick(loaded, loaded.indexOf(bitmap)) },
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(Modifier.size(size).background(MaterialTheme.colorScheme.outline), contentAlignment = Alignment.Center) {
                            Text("📷", fontSize = 24.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun VoicePlayer(attachmentId: String, seconds: Int, color: androidx.compose.ui.graphics.Color) {
    val context = LocalContext.current
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    LocalMediaVersion.current
    val bytes = AudioCache.get(attachmentId)
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(enabled = bytes != null, onClick = {
            player?.let { it.release(); player = null } ?: run {
                val file = File(context.cacheDir, "play_$attachmentId.m4a").apply { writeBytes(bytes!!) }
                player = MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    setOnCompletionListener { it.release(); player = null }
                    prepare()
                    start()
                }
            }
        }) { Text(if (player != null) "⏸ Стоп" else "▶ Голосовое", color = color) }
        Text("%d:%02d".format(seconds / 60, seconds % 60), color = color, fontSize = 12.sp)
    }
}

@Composable
private fun LinkPreviewCard(body: String, color: androidx.compose.ui.graphics.Color) {
    val url = remember(body) { LinkPreviewFetcher.extractUrl(body) } ?: return
    var preview by remember(url) { mutableStateOf<LinkPreview?>(null) }
    LaunchedEffect(url) { preview = LinkPreviewFetcher.fetch(url) }
    val p = preview ?: return
    Column(Modifier.padding(top = 6.dp).background(color.copy(alpha = 0.1f), RoundedCornerShape(8.dp)).padding(6.dp)) {
        Text(p.title, color = color, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        if (p.description.isNotEmpty()) Text(p.description, color = color, fontSize = 12.sp)
    }
}
