/*
 * Saves agreement acceptance and the current version as seen in storage, then hides the agreement
 * dialog by clearing its flag.
 */
package com.drasavio.app.ui.navigation

import androidx.compose.runtime.MutableState
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.UpdateManager

internal suspend fun acceptAgreement(tokenStorage: TokenStorage, showAgreement: MutableState<Boolean>) {
    tokenStorage.acceptAgreement()
    tokenStorage.setSeenVersion(UpdateManager.CURRENT_VERSION)
    showAgreement.value = false
}
