/*
 * Shows a modal dialog with a chat participant's avatar, display name, optional nickname and
 * presence status. Tapping the nickname copies it, with its leading @, to the system clipboard and
 * shows a short toast. The caller controls visibility: the dialog stays on screen while it is
 * composed, and both dismiss paths only call onDismiss.
 */
package com.drasavio.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drasavio.app.ui.theme.UserAvatar

/**
 * Диалог профиля участника чата.
 * Тап на никнейм — копирует в буфер обмена.
 */
@Composable
fun UserProfileDialog(
    userId: Long,
    displayName: String,
    nickname: String?,
    hasAvatar: Boolean,
    isOnline: Boolean = false,
    lastSeen: String = "",
    onDismiss: () -> Unit,
) {
    // The context is read here, during composition, because the nickname click handler runs later,
    // outside composition, where LocalContext.current cannot be read.
    val context = LocalContext.current
    // An outside tap or back press and the Close button all route to the same onDismiss, so the
    // caller must stop composing the dialog for it to close.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Закрыть")
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                UserAvatar(
                    userId = userId,
                    displayName = displayName,
                    hasAvatar = hasAvatar,
                    size = 96.dp,
                    fontSize = 36.sp,
                    isOnline = isOnline,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = displayName,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Никнейм — кликабелен для копирования
                if (!nickname.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    // The style covers the whole string from 0 to length. For nickname "ann" the
                    // text is "@ann", with length 4, so all four characters, including the @, get
                    // the primary colour and 15sp.
                    val annotated = buildAnnotatedString {
                        append("@$nickname")
                        addStyle(
                            SpanStyle(
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 15.sp,
                            ),
                            0, length,
                        )
                    }
                    // A click anywhere in the text copies the nickname, since the character offset
                    // passed to onClick is ignored. The copied text is "@" plus the nickname,
                    // matching what is displayed, under the clip label "nickname".
                    ClickableText(
                        text = annotated,
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("nickname", "@$nickname"))
                            Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                        },
                    )
                }
                // Статус онлайн/оффлайн
                if (lastSeen.isNotBlank() || isOnline) {
                    // The status block appears only when the user is online or lastSeen is
                    // non-blank. An offline user with a blank lastSeen gets no status line at all.
                    Spacer(Modifier.height(8.dp))
                    // isOnline takes precedence: an online user with a lastSeen value still shows
                    // "в сети". lastSeen goes through formatLastSeen only when the user is
                    // offline.
                    val statusText = if (isOnline) "в сети"
                    else "был(а) ${formatLastSeen(lastSeen)}"
                    // Online status uses a fixed ARGB colour, while offline status uses the
                    // theme's onSurfaceVariant at 60% alpha.
                    val statusColor = if (isOnline) Color(0xFF34B7F1)
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                    Text(
                        text = statusText,
                        color = statusColor,
                        fontSize = 13.sp,
                    )
                }
            }
        },
    )
}
