package com.drasavio.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import backend.Backend
import com.drasavio.app.data.crypto.CryptoManager
import com.drasavio.app.data.crypto.KeyManager
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.RoomsCache
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** The chat list, live updates, search and new chats, invites, mute and delete, logout. */
class ChatListTest : AppTest() {
    /**
     * JUnit makes a new instance per test, so the counter restarts at 9000 in each test; the first
     * seeded id is 9001.
     */
    private var nextId = 9000L
    /**
     * A room of Anna (user 1) and one peer, added to the backend; a secret room gets type "secret"
     * and the encrypted flag.
     */
    private fun room(peer: Long, secret: Boolean = false) =
        Backend.Room(++nextId, if (secret) "secret" else "direct", secret, listOf(1L, peer)).also { backend.rooms.add(it) }
    private fun message(room: Backend.Room, sender: Long, body: String, encrypted: Boolean = false, attachment: String? = null) =
        backend.messages.add(Backend.Message(++nextId, room.id, sender, body, encrypted, attachment, null))

    private fun openList() {
        // Boris's client is created but not connected here, so he starts offline; the socket test
        // depends on that.
        PeerClient(backend, "boris@tevi.test", "boris-pass")
        agreed()
        launch()
        loginAs("anna@tevi.test", "anna-pass")
        // The list's first loads have landed, so none of them overwrites what a test does next.
        until { backend.isOnline(1) }
        // A short real sleep and an idle let any late load finish before the test continues.
        Thread.sleep(300); compose.waitForIdle()
    }

    @Test fun roomsShowPeerPreviewAndUnreadAndOpenTheirChat() {
        val r = room(2)
        message(r, 2, "Привет, Анна!")
        // A name with a slash and a question mark still opens its chat.
        backend.user(2).name = "Борис/Б?"
        openList()
        waitForText("Борис/Б?")
        text("Привет, Анна!").assertExists()
        // "1" is the unread count for the single seeded message from Boris.
        text("1").assertExists()
        text("Борис/Б?").performClick()
        waitForText("Сообщение")
        // Opening the chat must mark Boris's message read on the backend.
        until { backend.messages.first().read }
    }

    @Test fun previewsArePhotoVoiceLockedOrDecryptedWithTheLockMark() {
        val anna = runBlocking { KeyManager(context).getOrCreateKeyPair() }
        // Vera gets a P-256 key pair published as user 3's public key, so a key derived from her
        // private key and Anna's public key can encrypt bodies the app is expected to open.
        val vera = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        backend.user(3).publicKey = Base64.getEncoder().encodeToString(vera.public.encoded)
        // The cache is cleared after this derivation, so the app's own derivation starts from an
        // empty cache.
        val key = CryptoManager.deriveSharedKey(vera.private as ECPrivateKey, anna.public, 1L).also { CryptoManager.clearCache() }
        // Four rooms, four expected previews: an empty body with an attachment reads as an image,
        // the secret room's encrypted body as locked, Vera's direct "hi" as the lock mark plus
        // text, and her "voice:3" with an attachment as a voice note.
        message(room(2), 2, "", attachment = "a1")
        message(room(2, secret = true), 2, "c2VjcmV0", encrypted = true)
        message(room(3), 3, CryptoManager.encrypt(key, "hi"), encrypted = true)
        message(room(3, secret = true), 3, CryptoManager.encrypt(key, "voice:3"), encrypted = true, attachment = "a2")
        openList()
        waitForText("📷 Изображение")
        waitForText("🔒 Зашифрованное сообщение")
        waitForText("🔒 hi")
        waitForText("🎤 Голосовое")
    }

    @Test fun socketEventsPatchTheOnlineDotAndRefreshAfterTheDebounce() {
        val r = room(2)
        message(r, 2, "первое")
        openList()
        waitForText("первое")
        // Boris has not connected yet, so the cached peer must still be offline.
        assertFalse(RoomsCache.get()!!.first().peer!!.is_online)
        val boris = PeerClient(backend, "boris@tevi.test", "boris-pass").connect()
        until { RoomsCache.get()!!.first().peer!!.is_online }
        boris.send("action" to "send_message", "room_id" to r.id, "body" to "второе")
        // The refresh waits out the collector's 2 s debounce on the app's clock.
        until { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); RoomsCache.get()!!.first().last_message == "второе" }
        waitForText("второе")
        boris.close()
    }

    @Test fun searchOpensANormalChatOrASecretOneFromTheMenu() {
        openList()
        // An answer still on its way for a query the user has cleared is dropped.
        synchronized(backend) {
            text("Поиск пользователей").performTextInput("вер")
            text("вер").performTextClearance()
            text("Поиск пользователей").performTextInput("б")
        }
        Thread.sleep(300); compose.waitForIdle()
        // Neither the dropped "вер" result nor any result for the lone "б" may be on screen.
        assertTrue(compose.onAllNodes(hasText("@vera")).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodes(hasText("@boris")).fetchSemanticsNodes().isEmpty())
        text("б").performTextInput("ор")
        waitForText("@boris")
        text("Борис").performClick()
        waitForText("Сообщение")
        // Opening a chat from search creates no room yet; the first message sent creates it, as a
        // direct room.
        assertTrue(backend.rooms.isEmpty())
        text("Сообщение").performTextInput("Первое сообщение")
        button("Отправить").performClick()
        until { backend.messages.any { it.body == "Первое сообщение" } }
        assertEquals("direct", backend.rooms.single().type)

        button("Назад").performClick()
        waitForText("Поиск пользователей")
        text("Поиск пользователей").performTextInput("вер")
        waitForText("@vera")
        // The first option dismisses the menu without a room; choosing the other from a reopened
        // menu must create an encrypted room that has Vera, user 3, as a member.
        button("Новый чат с Вера").performClick()
        waitForText("キャンセル")
        text("キャンセル").performClick()
        waitForGone("キャンセル")
        button("Новый чат с Вера").performClick()
        text("シークレットチャット").performClick()
        waitForText("Сообщение")
        until { backend.rooms.any { it.encrypted && 3L in it.members } }
    }

    @Test fun invitingShowsTheCodeAndCountsDownAndRevokingCountsUp() {
        openList()
        button("Пригласить").performClick()
        // Anna starts with three invites left and one pending invite, gleb's, already listed.
        waitForText("Осталось приглашений: 3")
        waitForText("gleb@tevi.test")
        text("Email друга").performTextInput("dima@tevi.test")
        text("Пригласить").performClick()
        waitForText("Код:", substring = true)
        waitForText("Осталось приглашений: 2")
        // The code comes from the backend's new user record and must match both the screen and the
        // clipboard.
        val code = backend.users.first { it.email == "dima@tevi.test" }.inviteCode!!
        text("Код: $code").assertExists()
        text("Копировать").performClick()
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains(code))
        waitForText("dima@tevi.test")
        // The second revoke button is expected to belong to dima's entry, since afterwards his
        // email must be gone and the count back at 3.
        compose.onAllNodes(hasText("Отозвать"))[1].performScrollTo().performClick()
        waitForText("Осталось приглашений: 3")
        waitForGone("dima@tevi.test")
        // The restored count must also be stored in TokenStorage, not only shown.
        assertEquals(3, runBlocking { TokenStorage(context).getInvitesLeft() })
    }

    @Test fun anInviteWithNoneLeftIsRefused() {
        agreed()
        launch()
        loginAs("boris@tevi.test", "boris-pass")
        button("Пригласить").performClick()
        text("Email друга").performTextInput("x@tevi.test")
        text("Пригласить").performClick()
        waitForText("Не удалось пригласить")
        assertTrue(backend.users.none { it.email == "x@tevi.test" })
    }

    @Test fun aLongPressMutesUnmutesAndDeletes() {
        val r = room(2)
        message(r, 2, "привет")
        openList()
        waitForText("Борис")
        // The first node with Boris's name is his row; the long press opens its menu.
        longPress(compose.onAllNodes(hasText("Борис"))[0])
        text("Выключить уведомления").performClick()
        waitForDescription("Без звука")
        // Muting must reach the backend's room as user 1 in its muted set.
        assertTrue(1L in r.muted)
        longPress(compose.onAllNodes(hasText("Борис"))[0])
        text("Включить уведомления").performClick()
        until { 1L !in r.muted }
        longPress(compose.onAllNodes(hasText("Борис"))[0])
        text("Удалить чат").performClick()
        waitForGone("Борис")
        assertTrue(backend.rooms.isEmpty())
    }

    @Test fun logoutClosesTheSocketClearsTheSessionAndReturnsToLogin() {
        openList()
        until { RoomsCache.get() != null }
        button("Выйти").performClick()
        waitForText("Войти")
        // Logout must close the socket, so the backend sees Anna go offline, then the token and
        // cached rooms must be cleared.
        until { !backend.isOnline(1) }
        assertNull(runBlocking { TokenStorage(context).getToken() })
        assertNull(RoomsCache.get())
    }
}
