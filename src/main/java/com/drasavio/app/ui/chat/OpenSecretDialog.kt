/*
 * Click handler that shows the secret-chat dialog by setting its shared state to true.
 */
package com.drasavio.app.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenSecretDialog(
    private val showSecretDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSecretDialog.value = true
    }
}
