/*
 * Dismiss handler that hides the secret-chat dialog by setting its shared state to false.
 */
package com.drasavio.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissSecretDialog(
    private val showSecretDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSecretDialog.value = false
    }
}
