// Stand-in for the messenger's backend, which can't be had here: a small HTTP + WebSocket server
// (okhttp's MockWebServer) on this machine serving exactly what the app calls (ApiService, the
// attachment/avatar/update downloads and the socket `ws?token=`). Users, rooms, messages, keys,
// attachments, invites and announcements live in memory, seeded from stubs/seed.json. It checks
// passwords and invite codes, pages messages, marks them read and tells the sender, and relays
// socket envelopes to the other member with sender_id set. Message bodies are stored as sent, so
// a secret chat's text stays ciphertext here. Presence follows heartbeats: a connected user whose
// heartbeats stop for longer than heartbeatTimeoutMs is offline, last seen at the last one.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class Backend(private val seedFile: File = File("stubs/seed.json")) {
    class User(
        val id: Long, var email: String, var password: String?, var name: String?, var nickname: String?,
        var status: String, var invitesLeft: Int, val invitedBy: Long?, var inviteCode: String? = null,
        var avatar: ByteArray? = null, var lastSeen: String? = null, var publicKey: String? = null,
        var pushToken: String? = null, val createdAt: String = now(), var updatedAt: String = now()
    ) { val displayName get() = if (name.isNullOrBlank()) email else name!! }

    class Room(val id: Long, val type: String, var encrypted: Boolean, val members: List<Long>, val createdAt: String = now()) {
        val muted = mutableSetOf<Long>()
    }

    class Message(
        val id: Long, val roomId: Long, val senderId: Long, var body: String, val isEncrypted: Boolean,
        val attachmentId: String?, val replyToId: Long?, var edited: Boolean = false, var read: Boolean = false,
        val createdAt: String = now()
    )

    class Attachment(val roomId: Long, val ownerId: Long, val bytes: ByteArray)
    class Announcement(val id: Long, val title: String, val body: String, val createdAt: String = now()) {
        val readBy = mutableSetOf<Long>()
    }

    private val gson = Gson()
    private val server = MockWebServer()
    private val ids = AtomicLong(100)
    var version = ""
    var minVersion = ""
    private var turn = JsonObject()
    val users = mutableListOf<User>()
    val rooms = mutableListOf<Room>()
    val messages = mutableListOf<Message>()
    val attachments = mutableMapOf<String, Attachment>()
    val announcements = mutableListOf<Announcement>()
    val tokens = mutableMapOf<String, Long>()
    private val sockets = mutableMapOf<Long, MutableList<WebSocket>>()
    /** Two heartbeat intervals of the app; a run can shorten it. */
    var heartbeatTimeoutMs = 30_000L
    private val lastBeat = mutableMapOf<Long, Long>()
    private val away = mutableSetOf<Long>()

    /** Address of the server, ending with a slash; the app reads it from the `tevi.backend` property. */
    val url: String get() = server.url("/").toString()

    fun start(): Backend {
        reset()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(0)
        java.util.Timer(true).schedule(kotlin.concurrent.timerTask { expireHeartbeats() }, 100, 100)
        System.setProperty("tevi.backend", url)
        return this
    }

    fun shutdown() = server.shutdown()

    /** Back to the seed: what a test changed is gone, open sockets are closed. */
    @Synchronized
    fun reset() {
        sockets.values.flatten().forEach { it.close(1001, "reset") }
        sockets.clear(); users.clear(); rooms.clear(); messages.clear(); attachments.clear()
        announcements.clear(); tokens.clear(); lastBeat.clear(); away.clear()
        heartbeatTimeoutMs = 30_000L
        val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
        version = seed["version"].asString
        minVersion = seed["min_version"].asString
        turn = seed["turn"].asJsonObject
        seed["users"].asJsonArray.map { it.asJsonObject }.forEach {
            users.add(User(it["id"].asLong, it["email"].asString, it["password"].asString, it["name"].asString,
                it["nickname"].asString, "active", it["invites_left"].asInt, null))
        }
        seed["invites"].asJsonArray.map { it.asJsonObject }.forEach {
            users.add(User(it["id"].asLong, it["email"].asString, null, null, null, "invited", 3,
                it["invited_by"].asLong, it["code"].asString))
        }
        seed["announcements"].asJsonArray.map { it.asJsonObject }.forEach {
            announcements.add(Announcement(it["id"].asLong, it["title"].asString, it["body"].asString))
        }
    }

    fun user(id: Long) = users.first { it.id == id }
    fun isOnline(id: Long) = synchronized(this) { !sockets[id].isNullOrEmpty() && id !in away }

    // ---- HTTP -------------------------------------------------------------------------------

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return status(400)
        val path = url.encodedPath.trimStart('/')
        val q = { name: String -> url.queryParameter(name) }
        if (path == "ws") return openSocket(q("token"))
        if (path == "api/version" && request.method == "GET") return json(mapOf("version" to version, "min_version" to minVersion))
        if (path == "api/update") return MockResponse().setBody(Buffer().write(updatePackage()))
        if (path == "api/login") {
            val body = body(request)
            val user = users.find { it.email.equals(body.str("email"), true) && it.status == "active" && it.password == body.str("password") }
                ?: return status(401)
            return json(auth(user))
        }
        if (path == "api/activate") {
            val body = body(request)
            val user = users.find { it.email.equals(body.str("email"), true) && it.status == "invited" && it.inviteCode == body.str("code") }
                ?: return status(400)
            user.password = body.str("password"); user.status = "active"; user.inviteCode = null
            return json(auth(user))
        }
        val me = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]?.let { user(it) } ?: return status(401)
        return when (request.method + " " + path) {
            "GET api/me" -> json(mapOf("user" to userJson(me)))
            "GET api/search" -> {
                val text = q("q").orEmpty().lowercase()
                json(mapOf("users" to users.filter {
                    it.id != me.id && it.status == "active" &&
                        listOfNotNull(it.name, it.nickname, it.email).any { v -> v.lowercase().contains(text) }
                }.map { userJson(it) }))
            }
            "POST api/profile" -> {
                val body = body(request)
                val nickname = body.str("nickname")?.takeIf { it.isNotBlank() }
                if (nickname != null && users.any { it.id != me.id && it.nickname.equals(nickname, true) }) return status(409)
                me.name = body.str("name"); me.nickname = nickname; me.updatedAt = now()
                status(200)
            }
            "POST api/invite" -> {
                val email = body(request).str("email").orEmpty()
                if (me.invitesLeft <= 0 || email.isBlank()) return status(403)
                if (users.any { it.email.equals(email, true) }) return status(409)
                val code = (100000..999999).random().toString()
                users.add(User(ids.incrementAndGet(), email, null, null, null, "invited", 3, me.id, code))
                me.invitesLeft--
                json(mapOf("code" to code))
            }
            "GET api/invites" -> json(mapOf("users" to users.filter { it.invitedBy == me.id && it.status == "invited" }
                .map { mapOf("id" to it.id, "email" to it.email, "created_at" to it.createdAt) }))
            "DELETE api/invites" -> {
                val invited = users.find { it.id == q("user_id")?.toLong() && it.invitedBy == me.id && it.status == "invited" }
                    ?: return status(404)
                users.remove(invited); me.invitesLeft++
                status(200)
            }
            "GET api/rooms" -> json(mapOf("rooms" to rooms.filter { me.id in it.members }.map { roomJson(it, me) }))
            "POST api/rooms/direct" -> json(mapOf("room" to roomJson(room(me, q("user_id")!!.toLong(), secret = false), me)))
            "POST api/rooms/secret" -> json(mapOf("room" to roomJson(room(me, q("user_id")!!.toLong(), secret = true), me)))
            "DELETE api/rooms" -> {
                val room = memberRoom(me, q("room_id")) ?: return status(404)
                rooms.remove(room); messages.removeAll { it.roomId == room.id }
                status(200)
            }
            "POST api/rooms/mute" -> {
                val room = memberRoom(me, q("room_id")) ?: return status(404)
                if (q("muted") == "true") room.muted.add(me.id) else room.muted.remove(me.id)
                status(200)
            }
            "POST api/rooms/encrypt" -> {
                (memberRoom(me, q("room_id")) ?: return status(404)).encrypted = true
                status(200)
            }
            "POST api/rooms/convert-to-secret" -> {
                val room = memberRoom(me, q("room_id")) ?: return status(404)
                JsonParser.parseString(request.body.readUtf8()).asJsonObject.entrySet().forEach { (id, cipher) ->
                    messages.find { it.id == id.toLong() && it.roomId == room.id }?.body = cipher.asString
                }
                room.encrypted = true
                status(200)
            }
            "GET api/rooms/messages" -> {
                val room = memberRoom(me, q("room_id")) ?: return status(404)
                val before = q("before")?.toLong()
                val page = messages.filter { it.roomId == room.id && (before == null || it.id < before) }
                    .takeLast(q("limit")?.toInt() ?: 30)
                markRead(room, me)
                json(mapOf("messages" to page.map { messageJson(it) }))
            }
            "POST api/messages/edit" -> {
                val body = body(request)
                val msg = messages.find { it.id == body["message_id"].asLong && it.senderId == me.id } ?: return status(404)
                msg.body = body.str("body").orEmpty(); msg.edited = true
                status(200)
            }
            "DELETE api/messages" -> {
                if (!messages.removeIf { it.id == q("id")?.toLong() && it.senderId == me.id }) return status(404)
                status(200)
            }
            "POST api/keys" -> { me.publicKey = body(request).str("public_key"); status(200) }
            "GET api/keys" -> users.find { it.id == q("user_id")?.toLong() }?.publicKey
                ?.let { json(mapOf("public_key" to it)) } ?: status(404)
            "POST api/attachments/upload" -> {
                val room = memberRoom(me, q("room_id")) ?: return status(404)
                val id = UUID.randomUUID().toString()
                attachments[id] = Attachment(room.id, me.id, part(request, "file") ?: return status(400))
                json(mapOf("attachment_id" to id))
            }
            "GET api/attachments" -> {
                val att = attachments[q("id")] ?: return status(404)
                if (me.id !in rooms.first { it.id == att.roomId }.members) return status(403)
                MockResponse().setBody(Buffer().write(att.bytes))
            }
            "POST api/avatar/upload" -> {
                me.avatar = part(request, "avatar") ?: return status(400)
                status(200)
            }
            "GET api/avatar" -> users.find { it.id == q("id")?.toLong() }?.avatar
                ?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(it)) } ?: status(404)
            "GET api/storage" -> json(mapOf("used" to attachments.values.filter { it.ownerId == me.id }.sumOf { it.bytes.size.toLong() },
                "limit" to 50L * 1024 * 1024))
            "GET api/announcements" -> json(mapOf("announcement" to announcements.firstOrNull { me.id !in it.readBy }?.let {
                mapOf("id" to it.id, "title" to it.title, "body" to it.body, "created_at" to it.createdAt)
            }))
            "POST api/announcements" -> {
                announcements.find { it.id == q("id")?.toLong() }?.readBy?.add(me.id) ?: return status(404)
                status(200)
            }
            "POST api/push-token" -> { me.pushToken = body(request).str("token"); status(200) }
            "GET api/turn" -> json(mapOf("uris" to turn["uris"].asJsonArray.map { it.asString },
                "username" to turn["username"].asString, "credential" to turn["credential"].asString))
            else -> status(404)
        }
    }

    /** The package a newer version would install: some bytes of its own, big enough to show progress. */
    private fun updatePackage() = ("TEVI-UPDATE $version\n").repeat(4096).toByteArray()

    private fun auth(user: User): Map<String, Any?> {
        val token = "t${user.id}-" + UUID.randomUUID()
        tokens[token] = user.id
        return mapOf("user" to userJson(user), "token" to token)
    }

    private fun room(me: User, peerId: Long, secret: Boolean): Room {
        user(peerId)
        return rooms.find { it.encrypted == secret && it.members.toSet() == setOf(me.id, peerId) }
            ?: Room(ids.incrementAndGet(), if (secret) "secret" else "direct", secret, listOf(me.id, peerId)).also { rooms.add(it) }
    }

    private fun memberRoom(me: User, id: String?) = rooms.find { it.id == id?.toLongOrNull() && me.id in it.members }

    private fun markRead(room: Room, reader: User) {
        val unread = messages.filter { it.roomId == room.id && it.senderId != reader.id && !it.read }
        unread.forEach { it.read = true }
        unread.map { it.senderId }.distinct().forEach {
            sendTo(it, mapOf("action" to "messages_read", "room_id" to room.id, "sender_id" to reader.id))
        }
    }

    private fun userJson(u: User) = mapOf(
        "id" to u.id, "email" to u.email, "name" to u.name, "nickname" to u.nickname, "status" to u.status,
        "invites_left" to u.invitesLeft, "invited_by" to u.invitedBy, "has_avatar" to (u.avatar != null),
        "last_seen" to u.lastSeen, "is_online" to isOnline(u.id), "labels" to emptyList<Any>(),
        "created_at" to u.createdAt, "updated_at" to u.updatedAt
    )

    private fun roomJson(room: Room, me: User): Map<String, Any?> {
        val last = messages.lastOrNull { it.roomId == room.id }
        return mapOf(
            "id" to room.id, "type" to room.type, "name" to null, "has_avatar" to false, "created_at" to room.createdAt,
            "peer" to room.members.firstOrNull { it != me.id }?.let { userJson(user(it)) },
            "last_message" to last?.body, "last_message_at" to last?.createdAt,
            "unread_count" to messages.count { it.roomId == room.id && it.senderId != me.id && !it.read },
            "muted" to (me.id in room.muted), "last_attachment" to last?.attachmentId,
            "last_message_sender_id" to last?.senderId, "last_message_status" to last?.let { if (it.read) "read" else "delivered" },
            "last_message_encrypted" to last?.isEncrypted, "encrypted" to room.encrypted
        )
    }

    private fun messageJson(m: Message): Map<String, Any?> {
        val reply = m.replyToId?.let { id -> messages.find { it.id == id } }
        return mapOf(
            "id" to m.id, "room_id" to m.roomId, "sender_id" to m.senderId, "body" to m.body, "is_encrypted" to m.isEncrypted,
            "attachment_id" to m.attachmentId, "reply_to_id" to m.replyToId, "reply_to_body" to reply?.body,
            "reply_to_sender" to reply?.let { user(it.senderId).displayName }, "is_edited" to m.edited,
            "status" to if (m.read) "read" else "delivered", "created_at" to m.createdAt
        )
    }

    private fun body(request: RecordedRequest): JsonObject = JsonParser.parseString(request.body.readUtf8()).asJsonObject
    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

    private fun part(request: RecordedRequest, name: String): ByteArray? {
        val boundary = request.getHeader("Content-Type")?.toMediaType()?.parameter("boundary") ?: return null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: return null
                if (part.headers["Content-Disposition"]?.contains("name=\"$name\"") == true) return part.body.readByteArray()
            }
        }
    }

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))
    private fun status(code: Int) = MockResponse().setResponseCode(code)

    // ---- Socket -----------------------------------------------------------------------------

    private fun openSocket(token: String?): MockResponse {
        val userId = tokens[token] ?: return status(401)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@Backend) {
                sockets.getOrPut(userId) { mutableListOf() }.add(webSocket)
                lastBeat[userId] = System.currentTimeMillis(); away.remove(userId)
                broadcastStatus(userId, "online")
            }
            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Backend) { onEnvelope(userId, text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); closed(userId, webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(userId, webSocket)
        })
    }

    private fun closed(userId: Long, webSocket: WebSocket) = synchronized(this) {
        val list = sockets[userId] ?: return
        if (!list.remove(webSocket)) return
        if (list.isEmpty() && !away.remove(userId)) {
            users.find { it.id == userId }?.lastSeen = now()
            broadcastStatus(userId, "offline")
        }
    }

    @Synchronized
    private fun expireHeartbeats() {
        val now = System.currentTimeMillis()
        sockets.filter { (id, list) -> list.isNotEmpty() && id !in away && now - (lastBeat[id] ?: now) > heartbeatTimeoutMs }.keys.forEach {
            away.add(it)
            user(it).lastSeen = now(lastBeat[it]!!)
            broadcastStatus(it, "offline")
        }
    }

    private fun broadcastStatus(userId: Long, status: String) {
        sockets.keys.filter { it != userId }.forEach { sendTo(it, mapOf("action" to "user_status", "sender_id" to userId, "payload" to status)) }
    }

    private fun onEnvelope(senderId: Long, text: String) {
        val env = JsonParser.parseString(text).asJsonObject
        val action = env.str("action") ?: return
        env.addProperty("sender_id", senderId)
        val room = rooms.find { it.id == env["room_id"]?.asLong && senderId in it.members }
        val peer = room?.members?.firstOrNull { it != senderId }
        when {
            action == "heartbeat" -> {
                user(senderId).lastSeen = now()
                lastBeat[senderId] = System.currentTimeMillis(); away.remove(senderId)
                broadcastStatus(senderId, "online")
            }
            action == "send_message" && room != null -> {
                val msg = Message(ids.incrementAndGet(), room.id, senderId, env.str("body").orEmpty(),
                    env["is_encrypted"]?.asBoolean == true, env.str("attachment_id")?.takeIf { it.isNotEmpty() },
                    env["reply_to_id"]?.takeIf { !it.isJsonNull }?.asLong)
                messages.add(msg)
                sendTo(senderId, mapOf("action" to "message_confirmed", "room_id" to room.id, "message_id" to msg.id,
                    "attachment_id" to msg.attachmentId))
                env.addProperty("action", "new_message")
                env.addProperty("message_id", msg.id)
                env.addProperty("sender_name", user(senderId).displayName)
                if (peer != null) sendTo(peer, env)
            }
            action == "message_edited" && room != null -> {
                messages.find { it.id == env["message_id"].asLong && it.senderId == senderId }?.let {
                    it.body = env.str("body").orEmpty(); it.edited = true
                }
                if (peer != null) sendTo(peer, env)
            }
            action == "message_deleted" && room != null -> {
                messages.removeIf { it.id == env["message_id"].asLong && it.senderId == senderId }
                if (peer != null) sendTo(peer, env)
            }
            action == "typing" || action.startsWith("call_") -> {
                val target = env["target_id"]?.asLong?.takeIf { it > 0 } ?: peer ?: return
                sendTo(target, env)
            }
        }
    }

    private fun sendTo(userId: Long, envelope: Any) {
        val text = gson.toJson(envelope)
        sockets[userId]?.forEach { it.send(text) }
    }

    companion object {
        fun now(millis: Long = System.currentTimeMillis()): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))
    }
}
