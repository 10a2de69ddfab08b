/*
 * Button click handler that hides the secret-chat dialog, the same state change
 * DismissSecretDialog makes.
 */
package com.drasavio.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissSecretDialogButton(
    private val showSecretDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSecretDialog.value = false
    }
}
