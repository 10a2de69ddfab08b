/*
 * Drives the chat list screen. It keeps a ChatListState in a StateFlow that the UI observes, and
 * every method changes that state by copying it. loadRooms first shows the cached rooms, then
 * connects the websocket and fetches rooms from the API. It rewrites each room's preview text
 * through decryptRoomPreviews, stores the result in RoomsCache, and starts one websocket listener.
 * Previews of encrypted rooms are decrypted with a per-peer key that is derived once and kept in
 * peerKeys. Every server call uses the bearer token from TokenStorage, and logout clears that
 * token, the caches and the keys.
 */
package com.drasavio.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drasavio.app.data.crypto.CryptoManager
import com.drasavio.app.data.crypto.KeyManager
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.ApiClient
import com.drasavio.app.data.remote.AudioCache
import com.drasavio.app.data.remote.ImageCache
import com.drasavio.app.data.remote.InviteRequest
import com.drasavio.app.data.remote.InvitedUserDto
import com.drasavio.app.data.remote.LinkPreviewFetcher
import com.drasavio.app.data.remote.MessageCache
import com.drasavio.app.data.remote.RoomDto
import com.drasavio.app.data.remote.RoomsCache
import com.drasavio.app.data.remote.WebSocketManager
import java.security.interfaces.ECPrivateKey
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ChatListViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStorage = TokenStorage(application)
    private val keyManager = KeyManager(application)

    /**
     * Internal rather than private, so other code in the module can write it; the UI only reads
     * state.
     */
    internal val _state = MutableStateFlow(ChatListState())
    val state: StateFlow<ChatListState> = _state

    /**
     * Derived keys, keyed by the peer's user id. getOrDeriveKey fills this map and logout empties
     * it.
     */
    private val peerKeys = ConcurrentHashMap<Long, SecretKey>()

    /**
     * Seeds the counters from storage. myUserId becomes 0L when no user id is stored.
     */
    init {
        viewModelScope.launch {
            _state.value = _state.value.copy(
                invitesLeft = tokenStorage.getInvitesLeft(),
                myUserId = tokenStorage.getUserId() ?: 0L
            )
        }
    }

    fun loadRooms() {
        val cached = RoomsCache.get()
        // The cache is applied only while the list is still empty, so a later call never replaces
        // a fresher list with cached rooms.
        if (cached != null && _state.value.rooms.isEmpty()) {
            _state.value = _state.value.copy(isLoading = false, rooms = cached)
        }

        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken()
                android.util.Log.d("RoomsDebug", "token=${if (token != null) "ok" else "null"}")
                // Without a token, nothing is fetched, and isLoading and error keep their current
                // values.
                if (token == null) return@launch
                WebSocketManager.connect(token)

                val response = ApiClient.apiService.getRooms("Bearer $token")
                android.util.Log.d("RoomsDebug", "raw rooms=${response.rooms?.size ?: 0}")
                var result = response.rooms ?: emptyList()
                result = decryptRoomPreviews(result, token)
                android.util.Log.d("RoomsDebug", "decrypted rooms=${result.size}")
                RoomsCache.put(result)

                // A failure of getMe is caught on its own, so the room list still shows and
                // invitesLeft keeps its previous value.
                val me = try {
                    ApiClient.apiService.getMe("Bearer $token")
                } catch (_: Exception) { null }
                me?.let { tokenStorage.saveInvitesLeft(it.user.invites_left) }

                _state.value = _state.value.copy(
                    isLoading = false,
                    rooms = result,
                    invitesLeft = me?.user?.invites_left ?: _state.value.invitesLeft
                )
            } catch (e: Exception) {
                android.util.Log.e("RoomsDebug", "loadRooms error: ${e.message}", e)
                // Reached when the token read, the room fetch, or the decryption throws. Rooms
                // already on screen stay there.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Не удалось загрузить чаты"
                )
            }
        }

        // This flag keeps repeated loadRooms calls from adding a second collector on
        // incomingMessages.
        if (!isListening) {
            isListening = true
            listenForUpdates()
        }
    }

    private var isListening = false

    private fun listenForUpdates() {
        viewModelScope.launch {
            // user_status patches the online dots; message events refresh after the collector's debounce.
            WebSocketManager.incomingMessages.collect(ChatListUpdateCollector(this@ChatListViewModel))
        }
    }

    internal var refreshJob: Job? = null

    /**
     * Unlike loadRooms, this shows no cache, changes neither isLoading nor error, and does not
     * connect the socket. A failure leaves the state unchanged.
     */
    fun refreshSilently() {
        refreshRooms()
    }

    internal fun refreshRooms() {
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                var result = ApiClient.apiService.getRooms("Bearer $token").rooms ?: emptyList()
                result = decryptRoomPreviews(result, token)
                RoomsCache.put(result)
                _state.value = _state.value.copy(rooms = result)
            } catch (_: Exception) {}
        }
    }

    /**
     * Rooms are processed one after another. The first room with a new peer triggers a public-key
     * request, and later rooms with that peer reuse the cached key.
     */
    private suspend fun decryptRoomPreviews(rooms: List<RoomDto>, token: String): List<RoomDto> {
        return rooms.map { room -> decryptRoomPreview(room, token) }
    }

    /**
     * Rooms with an attachment always get a label: voice when the text starts with "voice:",
     * otherwise image. Text previews are decrypted only when either encryption flag is set. A null
     * or empty preview, or a missing peer, returns the room unchanged, and a failed key or
     * decryption gives the locked label.
     */
    private suspend fun decryptRoomPreview(room: RoomDto, token: String): RoomDto {
        if (room.last_attachment != null) {
            return if (room.encrypted) {
                val encrypted = room.last_message ?: return room.copy(last_message = "📷 Изображение")
                if (encrypted.isEmpty()) return room.copy(last_message = "📷 Изображение")
                val peerId = room.peer?.id ?: return room.copy(last_message = "📷 Изображение")
                val key = getOrDeriveKey(peerId, token)
                    ?: return room.copy(last_message = "📷 Изображение")
                val decrypted = try {
                    CryptoManager.decrypt(key, encrypted)
                } catch (_: Exception) {
                    // On failure, the ciphertext stands in for the text. Since it does not start
                    // with "voice:", the room is labelled as an image.
                    encrypted
                }
                if (decrypted.startsWith("voice:")) {
                    room.copy(last_message = "🎤 Голосовое")
                } else {
                    room.copy(last_message = "📷 Изображение")
                }
            } else {
                val lastMsg = room.last_message ?: ""
                if (!lastMsg.startsWith("voice:")) {
                    room.copy(last_message = "📷 Изображение")
                } else {
                    room.copy(last_message = "🎤 Голосовое")
                }
            }
        }

        val lastMsg = room.last_message ?: return room
        if (lastMsg.isEmpty()) return room

        // Either flag is enough. A single encrypted message in a normal room also goes through
        // decryption.
        val isEncrypted = room.last_message_encrypted == true || room.encrypted
        if (!isEncrypted) return room

        // A return inside run exits decryptRoomPreview itself, not just the block.
        val key = run {
            val peerId = room.peer?.id ?: return room
            getOrDeriveKey(peerId, token) ?: return room.copy(last_message = "🔒 Зашифрованное сообщение")
        }

        return try {
            val decrypted = CryptoManager.decrypt(key, lastMsg)
            // Example: last_message_encrypted = true with encrypted = false gives "🔒 " plus the
            // plaintext. A room with encrypted = true shows the plaintext with no prefix.
            val prefix = if (room.last_message_encrypted == true && !room.encrypted) "🔒 " else ""
            room.copy(last_message = prefix + decrypted)
        } catch (_: Exception) {
            room.copy(last_message = "🔒 Зашифрованное сообщение")
        }
    }

    /**
     * A cache hit needs no network call. On a miss, the local key pair is combined with the peer's
     * fetched public key. Any exception returns null and caches nothing, so the next call tries
     * again.
     */
    private suspend fun getOrDeriveKey(peerUserId: Long, token: String): SecretKey? {
        peerKeys[peerUserId]?.let { return it }
        return try {
            val myKeyPair = keyManager.getOrCreateKeyPair()
            val peerKeyDto = ApiClient.apiService.getPublicKey("Bearer $token", peerUserId)
            val peerPublicKey = keyManager.parsePublicKey(peerKeyDto.public_key)
            // The peer's user id is passed into the derivation as well. A private key that is not
            // an EC key throws here and yields null.
            val sharedKey = CryptoManager.deriveSharedKey(myKeyPair.private as ECPrivateKey, peerPublicKey, peerUserId)
            peerKeys[peerUserId] = sharedKey
            sharedKey
        } catch (_: Exception) {
            null
        }
    }

    /**
     * onResult runs only on success. It falls back to the requested peer id and an empty name when
     * the response has no peer.
     */
    fun createSecretChat(peerUserId: Long, onResult: (roomId: Long, peerId: Long, peerName: String) -> Unit) {
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                val room = ApiClient.apiService.createSecretRoom("Bearer $token", peerUserId).room
                onResult(room.id, room.peer?.id ?: peerUserId, room.peer?.displayName ?: "")
            } catch (_: Exception) {}
        }
    }

    private var searchJob: Job? = null

    fun searchUsers(query: String) {
        // A newer query, or clearing it, drops the answer still on its way for the older one.
        searchJob?.cancel()
        // Queries shorter than two characters clear the results without a request; for example,
        // "a" gives an empty list.
        if (query.length < 2) {
            _state.value = _state.value.copy(searchResults = emptyList(), isSearching = false)
            return
        }
        _state.value = _state.value.copy(isSearching = true)
        searchJob = viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                val result = ApiClient.apiService.searchUsers("Bearer $token", query).users ?: emptyList()
                _state.value = _state.value.copy(searchResults = result, isSearching = false)
            } catch (_: Exception) {
                _state.value = _state.value.copy(isSearching = false)
            }
        }
    }

    /**
     * onResult gets an empty list on failure and is not called at all when there is no token.
     */
    fun loadInvitedUsers(onResult: (List<InvitedUserDto>) -> Unit) {
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                val users = ApiClient.apiService.getInvites("Bearer $token").users ?: emptyList()
                onResult(users)
            } catch (_: Exception) {
                onResult(emptyList())
            }
        }
    }

    /**
     * The local counter goes up by one only after the server call succeeds; for example, 2 becomes
     * 3, and it is persisted. onDone is skipped on failure.
     */
    fun revokeInvite(userId: Long, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                ApiClient.apiService.revokeInvite("Bearer $token", userId)
                _state.value = _state.value.copy(invitesLeft = _state.value.invitesLeft + 1)
                tokenStorage.saveInvitesLeft(_state.value.invitesLeft)
                onDone()
            } catch (_: Exception) {}
        }
    }

    /**
     * The code is delivered before the counter drops by one and is saved. The refresh then runs in
     * its own coroutine. Any failure reports null.
     */
    fun invite(email: String, onResult: (code: String?) -> Unit) {
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                val resp = ApiClient.apiService.invite("Bearer $token", InviteRequest(email))
                onResult(resp.code)
                _state.value = _state.value.copy(invitesLeft = _state.value.invitesLeft - 1)
                tokenStorage.saveInvitesLeft(_state.value.invitesLeft)
                refreshRooms()
            } catch (e: Exception) {
                onResult(null)
            }
        }
    }

    /**
     * The server receives the opposite of currentlyMuted. The list is then refetched, so the
     * displayed mute state comes from the server.
     */
    fun toggleMute(roomId: Long, currentlyMuted: Boolean) {
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                ApiClient.apiService.muteRoom("Bearer $token", roomId, !currentlyMuted)
                refreshRooms()
            } catch (_: Exception) {}
        }
    }

    /**
     * The room disappears from the list only through the refetch that follows a successful delete.
     */
    fun deleteRoom(roomId: Long) {
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                ApiClient.apiService.deleteRoom("Bearer $token", roomId)
                refreshRooms()
            } catch (_: Exception) {}
        }
    }

    /**
     * The socket is closed before the token and caches are cleared. peerKeys is emptied so keys
     * derived for this account are not reused after another login. onDone runs last, after all
     * caches are cleared.
     */
    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            WebSocketManager.disconnect()
            tokenStorage.clearToken()
            CryptoManager.clearCache()
            ImageCache.clear()
            AudioCache.clear()
            MessageCache.clear()
            RoomsCache.clear()
            LinkPreviewFetcher.clearCache()
            peerKeys.clear()
            onDone()
        }
    }
}
