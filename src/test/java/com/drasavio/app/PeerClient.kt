/*
 * A second user for tests. The constructor logs in over REST, keeps the token and user id, and
 * uploads a fresh P-256 public key, so it must succeed before anything else runs. `connect` opens
 * a socket authenticated by the token and waits up to five seconds for the backend to count the
 * user online. Every text frame is parsed and appended to `received`, which `find` searches under
 * the list's lock. `send` needs `connect` first, and `call` adds authorization once the token is
 * set.
 */
package com.drasavio.app

import backend.Backend
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Collections
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** The other user of a chat in a test: logged in over REST, with its own socket to the stand-in. */
class PeerClient(private val backend: Backend, email: String, password: String) {
    private val http = OkHttpClient()
    private val gson = Gson()
    /**
     * Set once in `init` from the login answer. `call` checks `isInitialized`, so the login
     * request itself goes without Authorization.
     */
    lateinit var token: String
        private set
    val userId: Long
    /**
     * Written from OkHttp's listener thread and read by tests, so it is a synchronized list.
     * `find` locks it while iterating.
     */
    val received: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    private var socket: WebSocket? = null

    /** Its device key pair; the public half is uploaded at login, as the app does. */
    val keyPair: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    init {
        val auth = call("POST", "api/login", mapOf("email" to email, "password" to password))!!
        token = auth["token"].asString
        userId = auth["user"].asJsonObject["id"].asLong
        call("POST", "api/keys", mapOf("public_key" to Base64.getEncoder().encodeToString(keyPair.public.encoded)))
    }

    fun connect(): PeerClient {
        socket = http.newWebSocket(Request.Builder().url("${backend.url}ws?token=$token").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { received.add(JsonParser.parseString(text).asJsonObject) }
        })
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 10 ms; after five seconds it returns anyway, without failing.
        while (!backend.isOnline(userId) && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return this
    }

    /**
     * 1000 is the WebSocket normal-closure code.
     */
    fun close() { socket?.close(1000, null); socket = null }

    /**
     * Each pair becomes one JSON field. Throws if `connect` was not called or after `close`.
     */
    fun send(vararg fields: Pair<String, Any?>) { socket!!.send(gson.toJson(mapOf(*fields))) }

    fun find(action: String, where: (JsonObject) -> Boolean = { true }): JsonObject? =
        synchronized(received) { received.firstOrNull { it["action"].asString == action && where(it) } }

    /** A REST call as this user; the parsed JSON answer, or null for an empty one. */
    fun call(method: String, path: String, body: Any? = null): JsonObject? {
        val request = Request.Builder().url(backend.url + path)
            .method(method, (body ?: if (method == "POST") emptyMap<String, String>() else null)?.let { gson.toJson(it).toRequestBody("application/json".toMediaType()) })
            .apply { if (::token.isInitialized) header("Authorization", "Bearer $token") }
            .build()
        http.newCall(request).execute().use { resp: Response ->
            check(resp.isSuccessful) { "$method $path: ${resp.code}" }
            val text = resp.body!!.string()
            // A blank answer gives null; anything else must be a JSON object or parsing throws.
            return if (text.isBlank()) null else JsonParser.parseString(text).asJsonObject
        }
    }
}
