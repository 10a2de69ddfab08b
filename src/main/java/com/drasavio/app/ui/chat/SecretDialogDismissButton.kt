/*
 * Cancel button for the secret-chat dialog; clicking it hides the dialog.
 */
package com.drasavio.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SecretDialogDismissButton(showSecretDialog: MutableState<Boolean>) {
    // This remember has no keys, so the handler keeps the first showSecretDialog passed in for as
    // long as this call stays composed.
    val onDismiss = remember { DismissSecretDialogButton(showSecretDialog) }
    TextButton(onClick = onDismiss) { Text("キャンセル") }
}
