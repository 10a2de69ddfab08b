/*
 * Opens a chat screen from a typed value: it creates a secret room for a peer id, or searches
 * users and opens an exact nickname match.
 */
package com.drasavio.app.ui.navigation

import android.net.Uri
import androidx.navigation.NavHostController
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.ApiClient

internal suspend fun searchOrCreateRoom(tokenStorage: TokenStorage, value: String, navController: NavHostController) {
    // A storage failure or a missing token ends silently.
    val token = try { tokenStorage.getToken() } catch (_: Exception) { return }
    if (token == null) return
    // A value with this prefix carries the peer id for a new secret room.
    if (value.startsWith("__create_secret__")) {
        // A suffix that is not a number returns without any request.
        val peerId = value.removePrefix("__create_secret__").toLongOrNull() ?: return
        try {
            val room = ApiClient.apiService.createSecretRoom("Bearer $token", peerId).room
            val peer = room.peer
            // Without a peer, the route falls back to the requested id and an empty name.
            navController.navigate("chat/${room.id}/${peer?.id ?: peerId}/${Uri.encode(room.peer?.displayName ?: "")}")
        } catch (_: Exception) { }
        return
    }
    try {
        val resp = ApiClient.apiService.searchUsers("Bearer $token", value)
        // Only an exact nickname match navigates, and it uses room id 0.
        val user = resp.users?.firstOrNull { it.nickname == value }
        if (user != null) {
            navController.navigate("chat/0/${user.id}/${Uri.encode(user.displayName)}")
        }
    } catch (_: Exception) { }
}
