/*
 * Robolectric UI tests of one chat screen, driven through Compose test nodes. The peer is played
 * by a `PeerClient` over its own socket and REST calls, and server state is read directly from
 * `backend`. Each test opens the chat through `openChatWithBoris`, sometimes seeding messages
 * first. It then acts on the screen and checks what is displayed and what the peer or server
 * received. `add`, `send` and `borisSays` cover the three ways a message enters the chat: seeded
 * before launch, typed by the user, or sent live by the peer. Link previews and last-seen text are
 * checked directly against `LinkPreviewFetcher` and `formatLastSeen`, without the UI.
 */
package com.drasavio.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import backend.Backend
import com.drasavio.app.data.remote.LinkPreviewFetcher
import com.drasavio.app.data.remote.MessageCache
import com.drasavio.app.data.remote.WebSocketManager
import com.drasavio.app.ui.chat.formatLastSeen
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** History, messages, reply, edit, delete, typing, formatted text, the peer. */
class ChatTest : AppTest() {

    /**
     * Appends a message straight into the server's list, so it exists before the chat loads. Ids
     * are 1000 plus the current count: on an empty list the first seeded message gets 1000 and the
     * next 1001, so they stay unique and ordered.
     */
    private fun add(room: Long, sender: Long, body: String) =
        Backend.Message(backend.messages.size + 1000L, room, sender, body, false, null, null).also { backend.messages.add(it) }

    /**
     * Finds the input by its placeholder text, types, and taps the send button, the same path a
     * user takes.
     */
    private fun send(text: String) {
        text("Сообщение").performTextInput(text)
        button("Отправить").performClick()
    }

    /**
     * The peer sends over its socket, then the helper waits for the server to store the message
     * and for the screen to show `shown`. `shown` is matched as a substring because formatted text
     * may render only partly as typed.
     */
    private fun borisSays(body: String, shown: String = body) {
        // Counting first lets the wait below tell that this message, not an earlier one, has been
        // stored.
        val before = backend.messages.size
        boris.send("action" to "send_message", "room_id" to roomId, "body" to body)
        until { backend.messages.size > before }
        waitForText(shown, substring = true)
    }

    /**
     * 45 seeded messages, but only the newest 20 (m26 to m45) are cached on opening. Scrolling to
     * index 19, the top of that page, loads 20 older ones, giving 40 cached with m6 first.
     */
    @Test fun historyShowsTheNewestPageAndLoadsOlderOnesAtTheTop() {
        openChatWithBoris(seed = { room -> (1..45).forEach { add(room, 2, "m$it") } })
        waitForText("m45")
        assertEquals((26..45).map { "m$it" }, MessageCache.get(roomId)!!.map { it.body })
        compose.onNode(hasScrollAction()).performScrollToIndex(19)
        until { MessageCache.get(roomId)!!.size == 40 }
        assertEquals("m6", MessageCache.get(roomId)!!.first().body)
        // The older page goes above; the view stays where the user scrolled.
        text("m26").assertIsDisplayed()
    }

    /**
     * Covers the whole delivery cycle. The server relays the user's text to the peer with sender
     * id 1, and one tick appears on confirmation. Two ticks appear once the peer fetches the
     * room's messages. A live message from the peer is then shown and ends up marked read on the
     * server.
     */
    @Test fun aSentMessageIsConfirmedDeliveredThenReadAndPeerMessagesArriveLive() {
        // More history than the screen holds: new messages still come into view at the bottom.
        openChatWithBoris(seed = { room -> (1..12).forEach { add(room, 2, "m$it") } })
        send("Привет")
        waitForText("Привет")
        text("Привет").assertIsDisplayed()
        // `until` only polls, so the lookup is repeated after it succeeds to get a non-null value.
        val got = run { until { boris.find("new_message") != null }; boris.find("new_message")!! }
        assertEquals("Привет", got["body"].asString)
        assertEquals(1L, got["sender_id"].asLong)
        waitForText("✓")
        // The peer reading the room's history over REST is what turns the single tick into a
        // double one here.
        boris.call("GET", "api/rooms/messages?room_id=$roomId")
        waitForText("✓✓")
        borisSays("Как дела?")
        text("Как дела?").assertIsDisplayed()
        until { backend.messages.last().read }
    }

    /**
     * A blank input shows no send button at all, so the check expects no node with that content
     * description.
     */
    @Test fun blankTextOffersNoSendAndConfirmationsMatchTempIdsInOrder() {
        openChatWithBoris()
        text("Сообщение").performTextInput("   ")
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Отправить")).fetchSemanticsNodes().isEmpty())
        // The spaces are replaced in the same input node, which turns it into the first real
        // message.
        text("   ").performTextReplacement("один")
        // The socket dropped: both go out while the new one is still opening, and both arrive.
        WebSocketManager.disconnect(reconnect = true)
        // Holding the lock on `backend` while both sends are tapped makes any server code that
        // locks the same object wait until both are made. Exactly two stored messages and two
        // single ticks then show that each confirmation matched its own pending message.
        synchronized(backend) {
            button("Отправить").performClick()
            send("два")
        }
        until { backend.messages.size == 2 }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("✓")).fetchSemanticsNodes().size == 2 }
        // The same message arriving twice is shown once.
        borisSays("эхо")
        // The peer sends a second message without waiting. Once that later one is shown, any
        // repeated delivery of the earlier one has had time to arrive, so its count of one is
        // meaningful.
        boris.send("action" to "send_message", "room_id" to roomId, "body" to "ещё")
        waitForText("ещё")
        assertEquals(1, compose.onAllNodes(hasText("эхо")).fetchSemanticsNodes().size)
    }

    /**
     * The question is seeded first, so it lies above 12 newer messages. After replying, the quote
     * above the reply is clickable and the original bubble is not, which is how the two nodes with
     * the same text are told apart.
     */
    @Test fun aReplyQuotesTheMessageGoesWithItAndItsQuoteScrollsToTheOriginal() {
        // The question is followed by more than the screen holds.
        openChatWithBoris(seed = { room -> add(room, 2, "Вопрос?"); (1..12).forEach { add(room, 2, "m$it") } })
        val question = backend.messages.first()
        // The original must be scrolled into view before it can be long-pressed.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Вопрос?"))
        longPress(text("Вопрос?"))
        text("Ответить").performClick()
        waitForText("Ответ: Вопрос?")
        send("Ответ!")
        until { boris.find("new_message") { it["body"].asString == "Ответ!" } != null }
        // The frame the peer gets carries `reply_to_id`, which must equal the seeded question's
        // id. The reply bar then disappears from the input.
        assertEquals(question.id, boris.find("new_message") { it["body"].asString == "Ответ!" }!!["reply_to_id"].asLong)
        waitForGone("Ответ: Вопрос?")
        // The reply is in view with its quote, the original is not; the quote's tap brings it.
        val original = hasText("Вопрос?") and !hasClickAction()
        // `assertIsDisplayed` throws when the node is off screen, so `runCatching` turns it into a
        // yes/no that `waitUntil` can poll.
        fun originalInView() = runCatching { compose.onNode(original).assertIsDisplayed() }.isSuccess
        assertFalse(originalInView())
        compose.onNode(hasText("Вопрос?") and hasClickAction()).performClick()
        compose.waitUntil(5000) { originalInView() }
    }

    /**
     * An own message seeded before launch plus one sent now gives two single ticks. The misspelt
     * one is then edited and deleted through its long-press menu, and each change reaches both the
     * peer and the server. The earlier message must be the only one left.
     */
    @Test fun editingAndDeletingOwnMessagesReachThePeer() {
        // An earlier message of hers, which deleting the later one leaves alone.
        openChatWithBoris(seed = { room -> add(room, 1, "Останется") })
        send("Опечтка")
        until { backend.messages.size == 2 }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("✓")).fetchSemanticsNodes().size == 2 }
        longPress(text("Опечтка"))
        text("Изменить").performClick()
        waitForText("Редактирование")
        // While editing, the text appears both in the bubble and in the input; index 1 is the
        // input here.
        compose.onAllNodes(hasText("Опечтка"))[1].performTextReplacement("Опечатка")
        button("Отправить").performClick()
        waitForText("изменено")
        until { boris.find("message_edited") { it["body"].asString == "Опечатка" } != null }
        until { backend.messages.last().edited }

        longPress(text("Опечатка"))
        text("Удалить").performClick()
        waitForText("Удалить сообщение?")
        // The menu entry and the dialog button carry the same text; the first match is the one
        // that confirms.
        compose.onAllNodes(hasText("Удалить"))[0].performClick()
        waitForGone("Опечатка")
        until { backend.messages.map { it.body } == listOf("Останется") && boris.find("message_deleted") != null }
    }

    /**
     * The peer's typing event shows a label in the top bar. Each poll idles the main looper by one
     * second, advancing the timer until the label goes away. Typing a single letter must then send
     * the peer a typing event with sender id 1.
     */
    @Test fun typingShowsInTheTopBarUntilTheTimerAndTheUsersTypingReachesThePeer() {
        openChatWithBoris()
        boris.send("action" to "typing", "target_id" to 1)
        waitForText("печатает...")
        until { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); compose.onAllNodes(hasText("печатает...")).fetchSemanticsNodes().isEmpty() }
        text("Сообщение").performTextInput("п")
        until { boris.find("typing") { it["sender_id"].asLong == 1L } != null }
    }

    @Test fun urlsCodeAndMentionsBecomeTheirOwnSegmentsButNotInsideEachOther() {
        openChatWithBoris()
        // The link points at the stand-in, so its preview fetch stays on this machine.
        borisSays("см. ${backend.url}@anna и `@boris` и @vera", shown = "@vera")
        // The node's first Text value is an AnnotatedString whose string annotations carry each
        // segment's tag and item.
        val shown = text("@vera", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first()
        fun tags(tag: String) = shown.getStringAnnotations(tag, 0, shown.length).map { it.item }
        assertEquals(listOf("${backend.url}@anna"), tags("url"))
        assertEquals(listOf("@boris"), tags("code"))
        assertEquals(listOf("vera"), tags("mention"))
    }

    /**
     * Three pages are served: one with og tags and a 200-character description, one with only a
     * padded title, and one with no title. The description is cut to 150 characters plus `...`,
     * and the title is trimmed. A page with neither gives null.
     */
    @Test fun linkPreviewsReadOgTagsOrTheTitleAndCutLongDescriptions() {
        val pages = MockWebServer()
        pages.enqueue(MockResponse().setBody("<html><head><meta property=\"og:title\" content=\"Заголовок\"><meta property=\"og:description\" content=\"${"д".repeat(200)}\"></head></html>"))
        pages.enqueue(MockResponse().setBody("<html><head><title> Только title </title></head></html>"))
        pages.enqueue(MockResponse().setBody("<html>без заголовка</html>"))
        // MockWebServer answers in queue order whatever the path, so the paths only label each
        // call.
        val og = runBlocking { LinkPreviewFetcher.fetch(pages.url("/og").toString()) }!!
        assertEquals("Заголовок", og.title)
        assertEquals("д".repeat(150) + "...", og.description)
        assertEquals("Только title", runBlocking { LinkPreviewFetcher.fetch(pages.url("/t").toString()) }!!.title)
        assertNull(runBlocking { LinkPreviewFetcher.fetch(pages.url("/none").toString()) })
        assertEquals("https://tevi.test", LinkPreviewFetcher.extractUrl("see tevi.test now"))
        pages.shutdown()
    }

    /**
     * The peer is seeded as just seen, with `connect = false`, and the top bar must show a
     * last-seen line. Tapping the name opens the card, and tapping the nickname copies it to the
     * clipboard. The menu item then creates an encrypted room.
     */
    @Test fun thePeersStatusAndCardAndASecretChatFromTheMenu() {
        openChatWithBoris(seed = { backend.user(2).lastSeen = Backend.now() }, connect = false)
        waitForText("был(а)", substring = true)
        text("Борис").performClick()
        waitForText("@boris")
        text("@boris").performClick()
        assertEquals("@boris", (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        text("Закрыть").performClick()
        button("Меню").performClick()
        text("Секретный чат").performClick()
        // Both must hold: the server has an encrypted room, and the app has cached that room's
        // messages.
        until { backend.rooms.any { it.encrypted } && MessageCache.get(backend.rooms.first { it.encrypted }.id) != null }
    }

    /**
     * Times are relative to a fixed now. 30 seconds earlier reads as just now, and earlier the
     * same day as `в` plus local HH:mm. Exactly a day earlier starts with `вчера в`, and an older
     * date reads as day.month plus time. A string that does not parse comes back unchanged.
     */
    @Test fun lastSeenReadsAsJustNowTodayYesterdayOrADate() {
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = utc.parse("2026-12-16T12:00:00Z")!!
        // The expected clock time is formatted in the default zone, as the app's output is, so the
        // check holds in any time zone.
        val local = { s: String -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(utc.parse(s)!!) }
        assertEquals("только что", formatLastSeen("2026-12-16T11:59:30Z", now))
        assertEquals("в ${local("2026-12-16T09:05:00Z")}", formatLastSeen("2026-12-16T09:05:00Z", now))
        assertTrue(formatLastSeen("2026-12-15T12:00:00Z", now).startsWith("вчера в "))
        assertTrue(formatLastSeen("2026-12-01T12:00:00Z", now).matches(Regex("\\d\\d\\.12 в \\d\\d:\\d\\d")))
        assertEquals("давно", formatLastSeen("давно", now))
    }
}
