/*
 * Marks an announcement as read on the server, then clears the announcement being shown.
 */
package com.drasavio.app.ui.navigation

import androidx.compose.runtime.MutableState
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.AnnouncementDto
import com.drasavio.app.data.remote.ApiClient

internal suspend fun markAnnouncementRead(tokenStorage: TokenStorage, dto: AnnouncementDto, announcement: MutableState<AnnouncementDto?>) {
    try {
        // With no token, this returns early, so the announcement stays shown.
        val token = tokenStorage.getToken() ?: return
        ApiClient.apiService.markAnnouncementRead("Bearer $token", dto.id)
    } catch (_: Exception) { }
    // Request failures are ignored, so the announcement is still cleared.
    announcement.value = null
}
