/*
 * Keeps one OkHttp WebSocket open to the server for a stored token and reopens it after a failure
 * or a server-initiated close, with a growing delay. Each text frame is parsed as an Envelope:
 * call_offer goes to CallManager.onIncomingCall, other call_ actions go to handleSignal, and the
 * envelope is then offered on incomingMessages. connect() must run first to store the token.
 * disconnect() without reconnect clears the token, and that stops later reconnects. Listener
 * threads, timer threads and callers all share the socket, flag, timer and attempt count.
 */
package com.drasavio.app.data.remote

import android.util.Log
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * WebSocketManager: авто-реконнект, приём всех action включая call_*
 */
object WebSocketManager {
    private val gson = Gson()
    @Volatile
    private var webSocket: WebSocket? = null
    private var token: String? = null
    @Volatile
    private var isConnected = false
    private var reconnectTimer: Timer? = null
    private var reconnectAttempts = 0

    /**
     * With 64 extra slots, tryEmit returns at once while collectors lag; once the buffer is full,
     * tryEmit returns false and that envelope is not delivered.
     */
    private val _incomingMessages = MutableSharedFlow<Envelope>(extraBufferCapacity = 64)
    val incomingMessages: SharedFlow<Envelope> = _incomingMessages

    fun connect(token: String) {
        this.token = token
        // While open, only the token is replaced, and the next doConnect uses it.
        if (isConnected) return
        doConnect()
    }

    private fun doConnect() {
        val t = token ?: return
        // Cancelling the previous socket first makes its later onFailure fail the identity check
        // and return early.
        webSocket?.cancel()
        webSocket = null
        isConnected = false

        // http becomes ws and https becomes wss, then ws?token= is appended directly to the base
        // URL.
        val wsUrl = ApiClient.BASE_URL.replace("http://","ws://").replace("https://","wss://") + "ws?token=$t"
        val request = Request.Builder().url(wsUrl).build()

        webSocket = ApiClient.httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                isConnected = true
                // Resetting the count restarts the backoff at 2 s.
                reconnectAttempts = 0
                Log.d("WebSocket", "Подключён")
            }

            override fun onMessage(ws: WebSocket, text: String) {
                try {
                    val env = gson.fromJson(text, Envelope::class.java)
                    // Обрабатываем входящие звонки через CallManager
                    if (env.action == "call_offer") {
                        com.drasavio.app.data.call.CallManager.onIncomingCall(
                            env.sender_id,
                            env.sender_name.ifBlank { "Звонок" },
                            env.payload
                        )
                    } else if (env.action.startsWith("call_")) {
                        com.drasavio.app.data.call.CallManager.handleSignal(env)
                    }
                    // This runs after the call handling, so collectors also receive call_
                    // envelopes.
                    _incomingMessages.tryEmit(env)
                } catch (e: Exception) {
                    Log.e("WebSocket", "Ошибка разбора: ${e.message}")
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, r: Response?) {
                // A socket already replaced (cancelled by doConnect or disconnect) leaves the
                // current one alone.
                if (ws !== webSocket) return
                webSocket = null
                isConnected = false
                Log.e("WebSocket", "Обрыв: ${t.message}")
                scheduleReconnect()
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Answers with normal closure code 1000 to complete the close handshake.
                ws.close(1000, null)
                if (ws === webSocket) webSocket = null
                isConnected = false
                Log.d("WebSocket", "Закрывается: $reason")
                scheduleReconnect()
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                isConnected = false
                Log.d("WebSocket", "Закрыт: $reason")
            }
        })
    }

    fun send(env: Envelope) {
        // A socket still opening keeps what is sent meanwhile and sends it once open.
        if (!isConnected && webSocket == null) { doConnect() }
        val json = gson.toJson(env)
        webSocket?.send(json)
    }

    fun disconnect(reconnect: Boolean = false) {
        // Cancelling the timer drops any pending reconnect.
        reconnectTimer?.cancel(); reconnectTimer = null
        webSocket?.cancel(); webSocket = null
        isConnected = false
        reconnectAttempts = 0
        // With reconnect=true the token stays, so a later send() can reopen the socket through
        // doConnect.
        if (!reconnect) token = null
    }

    private fun scheduleReconnect() {
        // A null token means the connection was ended on purpose, so no retry is scheduled.
        if (token == null) return
        reconnectTimer?.cancel()
        reconnectAttempts++
        val delay = minOf(2000L * reconnectAttempts, 10_000L)
        reconnectTimer = Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // One task per timer: its thread ends with it.
                    timer.cancel()
                    // Skips the reconnect if a socket opened or is opening meanwhile, or
                    // disconnect() cleared the token.
                    if (webSocket == null && token != null) {
                        Log.d("WebSocket", "Переподключение (попытка $reconnectAttempts)...")
                        doConnect()
                    }
                }
            }, delay)
        }
    }
}
