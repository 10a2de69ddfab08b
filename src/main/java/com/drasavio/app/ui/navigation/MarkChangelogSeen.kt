/*
 * Saves the current app version as seen in storage, then hides the changelog by setting its flag
 * to false.
 */
package com.drasavio.app.ui.navigation

import androidx.compose.runtime.MutableState
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.UpdateManager

internal suspend fun markChangelogSeen(tokenStorage: TokenStorage, showChangelog: MutableState<Boolean>) {
    tokenStorage.setSeenVersion(UpdateManager.CURRENT_VERSION)
    showChangelog.value = false
}
