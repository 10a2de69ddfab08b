/*
 * Runs one chat screen. init stores the room and peer, opens the WebSocket, finds the room if
 * needed, reads whether it is encrypted, derives the shared key, loads peer info and history, and
 * then collects incoming events; a second loop refreshes peer info every 15 s. All data the UI
 * sees lives in one ChatState, which is replaced through copy on each change. The room id, peer
 * id, own id, encryption flag and key are mutable fields that every method reads. Text, images and
 * voice go out as WebSocket envelopes and appear at once as local messages with negative ids,
 * which a message_confirmed event later swaps for the server id.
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
import com.drasavio.app.data.remote.Envelope
import com.drasavio.app.data.remote.ImageCache
import com.drasavio.app.data.remote.ImageCompressor
import com.drasavio.app.data.remote.MessageCache
import com.drasavio.app.data.remote.MessageDto
import com.drasavio.app.data.remote.WebSocketManager
import java.security.interfaces.ECPrivateKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.SecretKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * init must run before anything else: until it does, roomId and peerUserId are 0, and most methods
 * either return early or create a direct room first.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStorage = TokenStorage(application)
    private val keyManager = KeyManager(application)

    /**
     * The only holder of UI state. Every change reads _state.value and writes back a copy, so the
     * coroutines launched in viewModelScope, which runs on the main dispatcher, do their
     * read-modify-write steps one after another.
     */
    internal val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state

    /**
     * Stays null until initEncryption succeeds. Encrypted sends check it first, because encrypt
     * throws when the room is encrypted and this is null.
     */
    private var encryptionKey: SecretKey? = null
    /**
     * Post-decremented on each local send, so temporary ids run -1, -2, -3 and so on. A negative
     * id marks a message the server has not yet confirmed, and the id > 0 checks in loadMore,
     * saveEdit and deleteMessage skip such messages.
     */
    private var localMessageCounter = -1L
    /**
     * 0 means no room exists yet. findExistingRoom or one of the send paths fills it in later.
     */
    private var roomId: Long = 0L
    private var peerUserId: Long = 0L
    private var myUserId: Long = 0L
    /**
     * Room-level flag set by loadRoomEncryptionStatus or enableEncryption. It decides whether
     * encrypt and decrypt change the text at all.
     */
    private var isEncrypted: Boolean = false

    /**
     * Only the first coroutine's order matters. The room must be resolved before its encryption
     * status is read, since that status needs a non-zero roomId, and the key must exist before
     * history so that encrypted bodies can be decrypted.
     */
    fun init(roomId: Long, peerUserId: Long) {
        this.roomId = roomId
        this.peerUserId = peerUserId

        // Закрываем системные уведомления
        com.drasavio.app.data.push.NotificationHelper.cancelAll(getApplication())

        viewModelScope.launch {
            myUserId = tokenStorage.getUserId() ?: 0L
            val token = tokenStorage.getToken()
            // Without a stored token no socket is opened, but the loading steps below still run
            // and return early on their own null-token checks.
            if (token != null) WebSocketManager.connect(token)

            // Если roomId = 0 и есть peerUserId — ищем существующую комнату
            if (roomId == 0L && peerUserId > 0) {
                // Only rooms without encryption are matched. If none is found, roomId stays 0 and
                // the first send creates a direct room.
                findExistingRoom(token)
            }

            // Загружаем шифрование комнаты (включено/выключено)
            loadRoomEncryptionStatus(token)

            initEncryption()
            loadPeerInfo()
            loadHistory()
            // collect never returns while the scope is alive, so it must come last in this
            // coroutine.
            listenForMessages()
        }

        // Периодически обновляем статус собеседника
        viewModelScope.launch {
            // The loop ends only when viewModelScope is cancelled. delay is the point where that
            // cancellation takes effect.
            while (true) {
                kotlinx.coroutines.delay(15000)
                loadPeerInfo()
            }
        }
    }

    private suspend fun loadRoomEncryptionStatus(token: String?) {
        if (roomId == 0L || token == null) return
        // A failed request is no answer: as in initEncryption, up to five attempts with waits of
        // 2, 4, 6 and 8 s, so a secret room is not taken for an open one.
        repeat(5) { attempt ->
            try {
                val resp = ApiClient.apiService.getRooms("Bearer $token")
                // A room missing from the list, or one whose encrypted field is null, gives false
                // because of the == true comparison.
                isEncrypted = resp.rooms?.find { it.id == roomId }?.encrypted == true
                _state.value = _state.value.copy(isRoomEncrypted = isEncrypted)
                return
            } catch (_: Exception) {
                if (attempt < 4) kotlinx.coroutines.delay((attempt + 1) * 2000L)
            }
        }
    }

    /**
     * Turns an open room into an encrypted one. It derives the key, encrypts the body of each
     * confirmed message, sends the map to the server, and sets the flag only after that call
     * succeeds. Any exception is logged and leaves the room flagged open.
     */
    fun enableEncryption() {
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                if (roomId == 0L) return@launch

                // Инициализируем ключи
                initEncryption()
                // initEncryption can give up after its five attempts, and then the conversion
                // stops here with no change.
                val key = encryptionKey ?: return@launch
                val fullToken = "Bearer $token"

                // Шифруем все существующие сообщения
                val currentMessages = _state.value.messages.filter { it.id > 0 }
                val encryptedMessages = mutableMapOf<String, String>()
                for (msg in currentMessages) {
                    if (msg.body.isNotEmpty()) {
                        encryptedMessages[msg.id.toString()] = CryptoManager.encrypt(key, msg.body)
                    }
                }

                // Отправляем на сервер
                ApiClient.apiService.convertToSecret(fullToken, roomId, encryptedMessages)

                isEncrypted = true
                _state.value = _state.value.copy(isRoomEncrypted = true)
            } catch (e: Exception) {
                android.util.Log.e("ChatVM", "enableEncryption error: ${e.message}")
            }
        }
    }

    /**
     * Picks the first open room whose peer is peerUserId. Errors are swallowed, so a failed lookup
     * just leaves roomId at 0.
     */
    private suspend fun findExistingRoom(token: String?) {
        try {
            if (token == null) return
            val resp = ApiClient.apiService.getRooms("Bearer $token")
            val room = resp.rooms?.find { it.peer?.id == peerUserId && !it.encrypted }
            if (room != null) roomId = room.id
        } catch (_: Exception) {}
    }

    /**
     * Tries up to five times with waits of 2, 4, 6 and 8 s, so the wait can add up to 20 s.
     * Because repeat is inline, a missing token returns from the whole function at once with no
     * retry. On success it sets encryptionReady for the UI.
     */
    private suspend fun initEncryption() {
        if (peerUserId == 0L) return
        repeat(5) { attempt ->
            try {
                val token = tokenStorage.getToken() ?: return
                val myKeyPair = keyManager.getOrCreateKeyPair()
                val peerKeyResponse = ApiClient.apiService.getPublicKey("Bearer $token", peerUserId)
                val peerPublicKey = keyManager.parsePublicKey(peerKeyResponse.public_key)
                val myPrivateKey = myKeyPair.private as ECPrivateKey
                // peerUserId only keys CryptoManager's cache: both sides of a chat derive the same key.
                encryptionKey = CryptoManager.deriveSharedKey(myPrivateKey, peerPublicKey, peerUserId)
                _state.value = _state.value.copy(encryptionReady = true)
                return
            } catch (e: Exception) {
                android.util.Log.e("ChatVM", "initEncryption attempt ${attempt + 1} failed: ${e.message}")
                if (attempt < 4) kotlinx.coroutines.delay((attempt + 1) * 2000L)
            }
        }
    }

    private fun encrypt(text: String): String {
        // Если комната не зашифрована — отправляем в открытую
        if (!isEncrypted) return text
        // Callers that can reach this with the room encrypted check encryptionKey beforehand, so
        // this throw only guards the precondition.
        val key = encryptionKey ?: throw IllegalStateException("Encryption not ready")
        return CryptoManager.encrypt(key, text)
    }

    /**
     * Never throws. It hands back the input unchanged when the text is empty, when the room is
     * open, when there is no key, or when decryption fails, so ciphertext can be shown as it is.
     */
    private fun decrypt(text: String): String {
        if (text.isEmpty()) return ""
        // Если комната не зашифрована — показываем как есть
        if (!isEncrypted) return text
        val key = encryptionKey ?: return text
        return try {
            CryptoManager.decrypt(key, text)
        } catch (e: Exception) {
            // Если расшифровка не удалась — показываем как есть
            text
        }
    }

    /**
     * The per-message flag comes before the room flag. A flagged body is decrypted with the key
     * even in an open room, and a lock placeholder is shown if there is no key or decryption
     * fails. An unflagged body goes through decrypt, which passes it through unless the room is
     * encrypted.
     */
    private fun decryptMessage(msg: MessageDto): MessageDto {
        // Если сообщение помечено как зашифрованное — всегда расшифровываем
        val decryptedBody = if (msg.is_encrypted) {
            val key = encryptionKey
            if (key != null) {
                try {
                    CryptoManager.decrypt(key, msg.body)
                } catch (e: Exception) {
                    "🔒 Не удалось расшифровать"
                }
            } else {
                "🔒 Не удалось расшифровать"
            }
        } else {
            // Не помечено — расшифровываем только в зашифрованной комнате
            if (isEncrypted) decrypt(msg.body) else msg.body
        }
        // decrypt still checks isEncrypted, so in an open room the reply text of a flagged message
        // comes back unchanged.
        val decryptedReply = msg.reply_to_body?.let {
            if (msg.is_encrypted || isEncrypted) decrypt(it) else it
        }
        return msg.copy(
            body = decryptedBody,
            reply_to_body = decryptedReply
        )
    }

    /**
     * Fetches the whole room list and picks this room. If the room or its peer is missing, or the
     * request fails, the state is left as it was; a null last_seen becomes an empty string.
     */
    private suspend fun loadPeerInfo() {
        if (roomId == 0L) return
        try {
            val token = tokenStorage.getToken() ?: return
            val resp = ApiClient.apiService.getRooms("Bearer $token")
            val room = resp.rooms?.find { it.id == roomId }
            val peer = room?.peer ?: return
            _state.value = _state.value.copy(
                peerHasAvatar = peer.has_avatar,
                peerNickname = peer.nickname,
                peerIsOnline = peer.is_online,
                peerLastSeen = peer.last_seen ?: ""
            )
        } catch (_: Exception) {}
    }

    /**
     * Shows the cached list first, then replaces it with the server's latest page. The cache holds
     * bodies that are already decrypted, so they show before any request finishes. If the server
     * call fails, the cached messages stay and only error is set.
     */
    private suspend fun loadHistory() {
        if (roomId == 0L) return

        // Показываем кэш сразу
        val cached = MessageCache.get(roomId)
        if (cached != null) {
            // A full page is taken to mean older messages may exist: 20 cached gives hasMore true,
            // 7 gives false.
            _state.value = _state.value.copy(messages = cached, hasMore = cached.size >= 20)
        }

        // Загружаем с сервера
        try {
            val token = tokenStorage.getToken() ?: return
            val resp = ApiClient.apiService.getRoomMessages("Bearer $token", roomId, limit = 20)
            // Each body is decrypted here, once, so the cache and the state both hold plaintext.
            val messages = (resp.messages ?: emptyList()).map { decryptMessage(it) }
            MessageCache.put(roomId, messages)
            _state.value = _state.value.copy(messages = messages, hasMore = messages.size >= 20)
        } catch (e: Exception) {
            _state.value = _state.value.copy(error = "Не удалось загрузить сообщения")
        }
    }

    /**
     * isLoadingMore is set before the launch, on the caller's thread, so a second call made while
     * a page is loading returns at the guard. The page cursor is the first message with a positive
     * id, which skips local ones.
     */
    fun loadMore() {
        if (!_state.value.hasMore || _state.value.isLoadingMore) return
        val firstRealMsg = _state.value.messages.firstOrNull { it.id > 0 } ?: return
        _state.value = _state.value.copy(isLoadingMore = true)
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                val resp = ApiClient.apiService.getRoomMessages(
                    "Bearer $token", roomId, limit = 20, before = firstRealMsg.id
                )
                val older = (resp.messages ?: emptyList()).map { decryptMessage(it) }
                // The older page is placed in front of the current list, and the combined list
                // replaces the cache for this room.
                val all = older + _state.value.messages
                MessageCache.put(roomId, all)
                _state.value = _state.value.copy(
                    messages = all,
                    hasMore = older.size >= 20,
                    isLoadingMore = false
                )
            } catch (_: Exception) {
                _state.value = _state.value.copy(isLoadingMore = false)
            }
        }
    }

    /**
     * Events are sorted in a fixed order. Call events are dropped, typing is handled before the
     * room filter, and then come edits, deletions, read receipts and send confirmations. New
     * messages are handled last and only when they come from the peer.
     */
    private suspend fun listenForMessages() {
        WebSocketManager.incomingMessages.collect { envelope ->
            // События звонков здесь не обрабатываются
            if (envelope.action.startsWith("call_")) return@collect

            // Индикатор набора текста
            if (envelope.action == "typing" && envelope.sender_id == peerUserId) {
                _state.value = _state.value.copy(peerTyping = true)
                typingJob?.cancel()
                // Each typing event restarts the timer, so the indicator clears 4 s after the
                // peer's last event.
                typingJob = viewModelScope.launch { resetPeerTypingAfterDelay(this@ChatViewModel) }
                return@collect
            }
            // Typing events from anyone other than the peer are dropped.
            if (envelope.action == "typing") return@collect

            // An event with room_id 0 passes the filter and is treated as belonging to this room.
            if (envelope.room_id != roomId && envelope.room_id != 0L) return@collect

            // Редактирование сообщения
            if (envelope.action == "message_edited") {
                // A body flagged as encrypted in a room marked open is decrypted with the key
                // directly, because decrypt would pass it through. In every other case decrypt
                // decides, and if it fails the ciphertext is what gets shown.
                val decryptedBody = if (envelope.is_encrypted && !isEncrypted) {
                    val key = encryptionKey
                    if (key != null) {
                        try { com.drasavio.app.data.crypto.CryptoManager.decrypt(key, envelope.body) }
                        catch (e: Exception) { envelope.body }
                    } else envelope.body
                } else {
                    decrypt(envelope.body)
                }
                val updated = _state.value.messages.map { msg ->
                    if (msg.id == envelope.message_id) msg.copy(body = decryptedBody, is_edited = true) else msg
                }
                _state.value = _state.value.copy(messages = updated)
                return@collect
            }

            // Удаление сообщения
            if (envelope.action == "message_deleted") {
                _state.value = _state.value.copy(
                    messages = _state.value.messages.filter { it.id != envelope.message_id }
                )
                // Убираем уведомление если было
                com.drasavio.app.data.push.NotificationHelper.cancelForSender(getApplication(), envelope.sender_id)
                return@collect
            }

            // Прочитаны (галочки)
            if (envelope.action == "messages_read") {
                // Only the peer's receipt counts, and it marks every message of mine that is not
                // yet read as read, not just a given range.
                if (envelope.sender_id == peerUserId) {
                    val updated = _state.value.messages.map { msg ->
                        if (msg.sender_id == myUserId && msg.status != "read") {
                            msg.copy(status = "read")
                        } else msg
                    }
                    _state.value = _state.value.copy(messages = updated)
                }
                return@collect
            }

            // Подтверждение доставки
            if (envelope.action == "message_confirmed") {
                val msgs = _state.value.messages.toMutableList()
                // Pairs the confirmation with the first pending local message in the same room. A
                // text send has a null attachment id on both sides, so it matches. With pending -1
                // then -2, the first confirmation renames -1, so the pairing depends on
                // confirmations arriving in the order the messages were sent.
                val tempIdx = msgs.indexOfFirst {
                    it.id < 0 && it.room_id == envelope.room_id &&
                    (it.attachment_id == envelope.attachment_id || envelope.attachment_id.isNullOrEmpty())
                }
                if (tempIdx >= 0) {
                    val temp = msgs[tempIdx]
                    msgs[tempIdx] = temp.copy(id = envelope.message_id, status = "delivered")
                    _state.value = _state.value.copy(messages = msgs)
                }
                return@collect
            }

            // Only new-message actions get past this point. Any other action still unhandled is
            // ignored.
            if (envelope.action != "send_message" && envelope.action != "new_message") return@collect

            // My own echoes are dropped, because my messages are already in the list as local
            // copies.
            if (envelope.sender_id != peerUserId) return@collect
            // A message id already in the list is skipped, so a repeated event does not add a
            // duplicate. Ids of 0 or below are never treated as duplicates.
            if (_state.value.messages.any { it.id == envelope.message_id && envelope.message_id > 0 }) return@collect

            // Follows the same flag rules as decryptMessage. An empty body, as on an image
            // message, stays empty and is never decrypted.
            val decryptedBody = if (envelope.body.isNotEmpty()) {
                if (envelope.is_encrypted && !isEncrypted) {
                    val key = encryptionKey
                    if (key != null) {
                        try {
                            CryptoManager.decrypt(key, envelope.body)
                        } catch (e: Exception) {
                            "🔒 Не удалось расшифровать"
                        }
                    } else {
                        "🔒 Не удалось расшифровать"
                    }
                } else {
                    decrypt(envelope.body)
                }
            } else ""

            // created_at is this device's clock at the moment of receipt, not a server time.
            val msg = MessageDto(
                id = envelope.message_id,
                room_id = roomId,
                sender_id = envelope.sender_id,
                body = decryptedBody,
                is_encrypted = envelope.is_encrypted,
                attachment_id = envelope.attachment_id?.takeIf { it.isNotEmpty() },
                reply_to_id = envelope.reply_to_id,
                status = "delivered",
                created_at = nowIso()
            )
            // A message that arrives ends the peer's typing indicator, so the pending reset is
            // cancelled and the flag is cleared now.
            typingJob?.cancel()
            _state.value = _state.value.copy(messages = _state.value.messages + msg, peerTyping = false)

            // Отмечаем как прочитанное если чат открыт
            markAsRead()
        }
    }

    private var typingJob: kotlinx.coroutines.Job? = null

    /**
     * Sends a request only while the whole app process is at least RESUMED; otherwise the message
     * stays unread on the server. The request runs in the background and any error is ignored.
     */
    private fun markAsRead() {
        if (roomId == 0L) return
        // Проверяем что приложение на переднем плане
        val lifecycle = androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle
        if (!lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) return

        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                ApiClient.apiService.getRoomMessages("Bearer $token", roomId, limit = 1)
                // getRoomMessages помечает сообщения как прочитанные на сервере
            } catch (_: Exception) {}
        }
    }

    /**
     * Always encrypts and sets is_encrypted to true, whatever the room flag says. If the key is
     * missing it first runs initEncryption, which can take up to 20 s, and it creates a direct
     * room if none exists. The local copy keeps the plaintext.
     */
    fun sendEncryptedMessage(text: String) {
        if (text.isBlank()) return
        viewModelScope.launch {
            // Инициализируем шифрование если нужно
            if (encryptionKey == null) initEncryption()
            val key = encryptionKey
            if (key == null) {
                _state.value = _state.value.copy(error = "Не удалось зашифровать")
                return@launch
            }

            // Создаём комнату если нет
            if (roomId == 0L && peerUserId > 0) {
                try {
                    val token = tokenStorage.getToken() ?: return@launch
                    val resp = ApiClient.apiService.createDirectRoom("Bearer $token", peerUserId)
                    roomId = resp.room.id
                } catch (_: Exception) { return@launch }
            }
            // Room creation can fail silently, or there may be no peer, so the send stops here
            // when no room exists.
            if (roomId == 0L) return@launch

            val encryptedBody = CryptoManager.encrypt(key, text)
            val replyTo = _state.value.replyTo

            val envelope = Envelope(
                action = "send_message",
                room_id = roomId,
                body = encryptedBody,
                reply_to_id = replyTo?.id?.takeIf { it > 0 },
                is_encrypted = true
            )
            WebSocketManager.send(envelope)

            val tempId = localMessageCounter--
            val localMsg = MessageDto(
                id = tempId, room_id = roomId, sender_id = myUserId,
                body = text, is_encrypted = true,
                reply_to_id = replyTo?.id,
                reply_to_body = replyTo?.body,
                reply_to_sender = if (replyTo?.sender_id == myUserId) "Вы" else null,
                status = "sent", created_at = nowIso()
            )
            _state.value = _state.value.copy(
                messages = _state.value.messages + localMsg,
                replyTo = null
            )
        }
    }

    /**
     * With no room yet, the room is created and the send happens in a coroutine, and any failure
     * there is silent. Otherwise the message is sent at once on the caller's thread.
     */
    fun sendMessage(text: String) {
        if (text.isBlank()) return

        // Если комнаты нет — создаём перед отправкой
        if (roomId == 0L && peerUserId > 0) {
            viewModelScope.launch {
                try {
                    val token = tokenStorage.getToken() ?: return@launch
                    val resp = ApiClient.apiService.createDirectRoom("Bearer $token", peerUserId)
                    roomId = resp.room.id
                    doSendMessage(text)
                } catch (_: Exception) {}
            }
            return
        }

        doSendMessage(text)
    }

    /**
     * The key check comes before encrypt, so encrypt cannot hit its throw here. is_encrypted in
     * the envelope follows the room flag.
     */
    private fun doSendMessage(text: String) {
        if (roomId == 0L) return
        if (isEncrypted && encryptionKey == null) {
            _state.value = _state.value.copy(error = "Шифрование загружается, подождите")
            return
        }

        val replyTo = _state.value.replyTo
        val bodyToSend = encrypt(text)

        val envelope = Envelope(
            action = "send_message",
            room_id = roomId,
            body = bodyToSend,
            reply_to_id = replyTo?.id?.takeIf { it > 0 },
            is_encrypted = isEncrypted
        )
        WebSocketManager.send(envelope)

        val tempId = localMessageCounter--
        val localMsg = MessageDto(
            id = tempId, room_id = roomId, sender_id = myUserId,
            body = text, status = "sent", created_at = nowIso(),
            reply_to_id = replyTo?.id,
            reply_to_body = replyTo?.body,
            reply_to_sender = if (replyTo?.sender_id == myUserId) "Вы" else null
        )
        // The local copy holds the plaintext body and no is_encrypted flag. Clearing replyTo ends
        // the reply mode once the message is sent.
        _state.value = _state.value.copy(
            messages = _state.value.messages + localMsg,
            replyTo = null
        )
    }

    fun setReplyTo(message: MessageDto) {
        _state.value = _state.value.copy(replyTo = message)
    }

    fun clearReplyTo() {
        _state.value = _state.value.copy(replyTo = null)
    }

    fun startEditing(message: com.drasavio.app.data.remote.MessageDto) {
        _state.value = _state.value.copy(editingMessage = message)
    }

    fun cancelEditing() {
        _state.value = _state.value.copy(editingMessage = null)
    }

    /**
     * The edit is applied locally before anything is sent. Only confirmed messages, with positive
     * ids, are sent out, so editing a pending local message changes just this device's list.
     */
    fun saveEdit(newText: String) {
        val msg = _state.value.editingMessage ?: return
        if (newText.isBlank()) return
        // As in doSendMessage, an encrypted room takes no edit until the key has been derived.
        if (isEncrypted && encryptionKey == null) {
            _state.value = _state.value.copy(error = "Шифрование загружается, подождите")
            return
        }

        val encryptedBody = encrypt(newText)

        // Локально обновляем
        val updated = _state.value.messages.map {
            if (it.id == msg.id) it.copy(body = newText, is_edited = true) else it
        }
        _state.value = _state.value.copy(messages = updated, editingMessage = null)

        // Отправляем через WS
        if (msg.id > 0) {
            // The edit goes out twice, as a WebSocket event and as a REST call. Errors from the
            // REST call are ignored, and the local edit stays either way.
            WebSocketManager.send(com.drasavio.app.data.remote.Envelope(
                action = "message_edited",
                room_id = roomId,
                message_id = msg.id,
                body = encryptedBody
            ))

            // Отправляем через REST
            viewModelScope.launch {
                try {
                    val token = tokenStorage.getToken() ?: return@launch
                    ApiClient.apiService.editMessage(
                        "Bearer $token",
                        com.drasavio.app.data.remote.EditMessageRequest(
                            message_id = msg.id,
                            body = encryptedBody
                        )
                    )
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Deletes on the server first. The local removal and the WebSocket notice happen only after
     * that call succeeds, so a failure leaves the list as it was.
     */
    fun deleteMessage(message: MessageDto) {
        if (message.id <= 0) return
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                // Сначала удаляем на сервере
                ApiClient.apiService.deleteMessage("Bearer $token", message.id)

                // Потом удаляем локально и уведомляем через WebSocket
                try {
                    _state.value = _state.value.copy(
                        messages = _state.value.messages.filter { it.id != message.id }
                    )
                    WebSocketManager.send(com.drasavio.app.data.remote.Envelope(
                        action = "message_deleted",
                        room_id = roomId,
                        message_id = message.id
                    ))
                } catch (_: Exception) {}
            } catch (_: Exception) {}
        }
    }

    /**
     * Compresses the image, encrypts it if the room is encrypted, and uploads it. It then caches
     * the compressed bitmap under the returned id, announces the upload with an empty body, and
     * adds a local message. Any failure, including room creation, ends in the error message.
     */
    fun sendImage(uri: android.net.Uri) {
        android.util.Log.d("ChatVM", "sendImage called, encryptionKey=${encryptionKey != null}, roomId=$roomId")
        if (isEncrypted && encryptionKey == null) {
            _state.value = _state.value.copy(error = "Шифрование загружается")
            return
        }
        viewModelScope.launch {
            try {
                val context = getApplication<android.app.Application>()
                val token = tokenStorage.getToken() ?: return@launch

                // Создаём комнату если нет
                if (roomId == 0L && peerUserId > 0) {
                    val resp = ApiClient.apiService.createDirectRoom("Bearer $token", peerUserId)
                    roomId = resp.room.id
                }
                if (roomId == 0L) return@launch

                // Сжимаем изображение
                android.util.Log.d("ChatVM", "compressing image...")
                val compressed = ImageCompressor.compress(context, uri)
                android.util.Log.d("ChatVM", "compressed: ${compressed.size} bytes")

                // Шифруем если комната зашифрована
                val dataToUpload = if (isEncrypted) {
                    // The key check at the top of sendImage is what backs this !!.
                    CryptoManager.encryptBytes(encryptionKey!!, compressed)
                } else compressed
                android.util.Log.d("ChatVM", "encrypted: ${dataToUpload.size} bytes")

                // Загружаем на сервер
                val requestBody = dataToUpload.toRequestBody("application/octet-stream".toMediaType())
                // The file name is fixed and does not change with the room's encryption.
                val part = MultipartBody.Part.createFormData("file", "image.enc", requestBody)

                android.util.Log.d("ChatVM", "uploading to room $roomId...")
                val resp = ApiClient.apiService.uploadAttachment("Bearer $token", part, roomId)
                android.util.Log.d("ChatVM", "uploaded: ${resp.attachment_id}")

                // Кэшируем сжатое фото
                val bitmap = android.graphics.BitmapFactory.decodeByteArray(compressed, 0, compressed.size)
                if (bitmap != null) {
                    com.drasavio.app.data.remote.ImageCache.put(resp.attachment_id, bitmap)
                }

                // Отправляем через WebSocket
                val envelope = com.drasavio.app.data.remote.Envelope(
                    action = "send_message",
                    room_id = roomId,
                    body = "",
                    attachment_id = resp.attachment_id,
                    is_encrypted = isEncrypted
                )
                WebSocketManager.send(envelope)

                // Добавляем локально
                val tempId = localMessageCounter--
                val localMsg = com.drasavio.app.data.remote.MessageDto(
                    id = tempId, room_id = roomId, sender_id = myUserId,
                    body = "", attachment_id = resp.attachment_id,
                    status = "sent", created_at = nowIso()
                )
                _state.value = _state.value.copy(messages = _state.value.messages + localMsg)

            } catch (e: Exception) {
                android.util.Log.e("ChatVM", "sendImage failed: ${e.message}", e)
                _state.value = _state.value.copy(error = "Не удалось отправить фото")
            }
        }
    }

    /**
     * Uploads the audio, encrypted if the room is, and sends a body that carries the length. For
     * 12 seconds the body is "voice:12", encrypted like ordinary text. The local copy keeps that
     * raw form.
     */
    fun sendVoice(audioBytes: ByteArray, durationSeconds: Int) {
        if (isEncrypted && encryptionKey == null) {
            _state.value = _state.value.copy(error = "Шифрование загружается")
            return
        }
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                if (roomId == 0L && peerUserId > 0) {
                    val resp = ApiClient.apiService.createDirectRoom("Bearer $token", peerUserId)
                    roomId = resp.room.id
                }
                if (roomId == 0L) return@launch

                // Шифруем если комната зашифрована
                val dataToUpload = if (isEncrypted) {
                    CryptoManager.encryptBytes(encryptionKey!!, audioBytes)
                } else audioBytes

                // Загружаем аудио на сервер
                val requestBody = dataToUpload.toRequestBody("application/octet-stream".toMediaType())
                val part = MultipartBody.Part.createFormData("file", "voice.enc", requestBody)
                val resp = ApiClient.apiService.uploadAttachment("Bearer $token", part, roomId)

                // Отправляем тело с меткой длительности (шифруем если нужно)
                val rawBody = "voice:${durationSeconds}"
                val encryptedBody = encrypt(rawBody)

                val envelope = com.drasavio.app.data.remote.Envelope(
                    action = "send_message",
                    room_id = roomId,
                    body = encryptedBody,
                    attachment_id = resp.attachment_id,
                    is_encrypted = isEncrypted
                )
                WebSocketManager.send(envelope)

                val tempId = localMessageCounter--
                val localMsg = com.drasavio.app.data.remote.MessageDto(
                    id = tempId, room_id = roomId, sender_id = myUserId,
                    body = rawBody, attachment_id = resp.attachment_id,
                    status = "sent", created_at = nowIso()
                )
                _state.value = _state.value.copy(messages = _state.value.messages + localMsg)
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = "Не удалось отправить голосовое")
            }
        }
    }

    /**
     * imageVersion is bumped after loadIfNeeded returns, whatever the result. The changed state
     * prompts the UI to read the caches again; audio and images share this one counter.
     */
    fun loadAudio(attachmentId: String) {
        viewModelScope.launch {
            val token = tokenStorage.getToken() ?: return@launch
            AudioCache.loadIfNeeded(attachmentId, token, encryptionKey, isEncrypted)
            _state.value = _state.value.copy(imageVersion = _state.value.imageVersion + 1)
        }
    }

    fun loadImage(attachmentId: String) {
        viewModelScope.launch {
            val token = tokenStorage.getToken() ?: return@launch
            ImageCache.loadIfNeeded(attachmentId, token, encryptionKey, isEncrypted)
            _state.value = _state.value.copy(imageVersion = _state.value.imageVersion + 1)
        }
    }

    /**
     * Builds a new formatter on every call, set to UTC with a literal Z. A send in UTC afternoon
     * gives something like 2000-01-01T14:05:09Z.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }
}
