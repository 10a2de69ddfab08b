/*
 * Checks the app's encryption against the backend by deriving the peer's side of the key
 * independently (borisKey, from the peer's private key and the public key the app uploaded) and
 * decrypting what the server stored. The Compose UI is driven to send single encrypted messages,
 * convert a chat to secret, edit and read ciphertext sent by the peer. The last test checks on
 * bare key pairs the property the other tests rely on: both sides derive the same key.
 */
package com.drasavio.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import backend.Backend
import com.drasavio.app.data.crypto.CryptoManager
import com.drasavio.app.data.crypto.KeyManager
import com.drasavio.app.data.remote.MessageCache
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Single encrypted messages and end-to-end encrypted secret chats. */
class SecretChatTest : AppTest() {

    /** Boris's side of the key, from his private key and the public key Anna's app uploaded. */
    private fun borisKey(): SecretKey = CryptoManager.deriveSharedKey(boris.keyPair.private as ECPrivateKey,
        KeyManager(context).parsePublicKey(backend.user(1).publicKey!!), 1L).also { CryptoManager.clearCache() }

    @Test fun aSingleEncryptedMessageIsCiphertextOnTheServerAndThePeerReadsIt() {
        openChatWithBoris()
        text("Сообщение").performTextInput("только тебе")
        button("Отправить зашифрованным").performClick()
        // Sending goes over the socket asynchronously, so the test polls until the backend has
        // stored the message.
        until { backend.messages.isNotEmpty() }
        val stored = backend.messages.single()
        assertTrue(stored.isEncrypted)
        // The backend stores bodies as sent, so a body that differs from the plaintext yet
        // decrypts to it with the peer's key shows the app encrypted it.
        assertNotEquals("только тебе", stored.body)
        assertEquals("только тебе", CryptoManager.decrypt(borisKey(), stored.body))
        waitForText("🔒")
    }

    @Test fun makingTheChatSecretEncryptsHistoryAndBothSidesReadEachOther() {
        openChatWithBoris()
        text("Сообщение").performTextInput("было открыто")
        button("Отправить").performClick()
        until { backend.messages.size == 1 && backend.messages[0].body == "было открыто" }
        waitForText("✓")
        button("Меню").performClick()
        text("Сделать чат секретным").performClick()
        // The conversion request rewrites stored bodies and then sets the room's encrypted flag,
        // so a set flag means the history has been replaced.
        until { backend.rooms.single().encrypted }
        val key = borisKey()
        // The message sent before the conversion now decrypts, which shows the app uploaded
        // ciphertext for the old history.
        assertEquals("было открыто", CryptoManager.decrypt(key, backend.messages[0].body))
        text("Сообщение").performTextInput("теперь тайно")
        button("Отправить").performClick()
        until { backend.messages.size == 2 }
        assertEquals("теперь тайно", CryptoManager.decrypt(key, backend.messages[1].body))
        // The peer encrypts with its own derived key; the app has to decrypt it with the key it
        // derived on its side.
        boris.send("action" to "send_message", "room_id" to roomId, "body" to CryptoManager.encrypt(key, "ответ шифром"), "is_encrypted" to true)
        waitForText("ответ шифром")
    }

    @Test fun aSecretRoomRefusesToSendOrEditUntilThePeersKeyIsThere() {
        // The seeded message has id 900, is sent by user 1 (the app's own user) and is plain text,
        // so it is hers to edit.
        openChatWithBoris(secret = true, borisHasKey = false, seed = { backend.messages.add(Backend.Message(900, it, 1, "старое", false, null, null)) })
        waitForText("Сообщение")
        text("Сообщение").performTextInput("рано")
        // Once the room is known to be secret, the single-message lock goes away.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Отправить зашифрованным")).fetchSemanticsNodes().isEmpty() }
        button("Отправить").performClick()
        // The send is refused while the peer's key is missing; the count stays at 1, the seeded
        // message only.
        waitForText("Шифрование загружается, подождите")
        assertEquals(1, backend.messages.size)
        // The key attempts run out and the history shows; an edit of her own message is refused too.
        until { ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); compose.onAllNodes(hasText("старое")).fetchSemanticsNodes().isNotEmpty() }
        longPress(text("старое"))
        text("Изменить").performClick()
        // Two nodes now carry the text; index 1 is used as the edit field.
        compose.onAllNodes(hasText("старое"))[1].performTextReplacement("новое")
        button("Отправить").performClick()
        compose.waitForIdle()
        // edited stays false, so no edit reached the server by either HTTP or socket.
        assertFalse(backend.messages.single().edited)
    }

    @Test fun aSecretRoomWhoseStatusRequestFailsOnceStillSendsCiphertext() {
        boris = PeerClient(backend, "boris@tevi.test", "boris-pass")
        // The peer creates the secret room before the app starts, so the room is already encrypted
        // when the chat opens.
        roomId = boris.call("POST", "api/rooms/secret?user_id=1")!!["room"].asJsonObject["id"].asLong
        agreed()
        launch()
        loginAs("anna@tevi.test", "anna-pass")
        waitForText("Борис")
        // Her session is refused while the chat opens, then accepted again.
        val token = synchronized(backend) { backend.tokens.entries.first { it.value == 1L }.key.also { backend.tokens.remove(it) } }
        text("Борис").performClick()
        waitForText("Сообщение")
        // About 500 ms of waits let the chat's requests fail while the token is gone.
        repeat(5) { Thread.sleep(100); compose.waitForIdle() }
        // The same token is put back, so the stored session works again without a new login.
        synchronized(backend) { backend.tokens[token] = 1L }
        // Advancing the looper by 1 s on each poll lets retries run until the room's history is
        // cached.
        until { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); MessageCache.get(roomId) != null }
        text("Сообщение").performTextInput("тайна")
        button("Отправить").performClick()
        until { backend.messages.isNotEmpty() }
        assertTrue(backend.messages.single().isEncrypted)
        assertEquals("тайна", CryptoManager.decrypt(borisKey(), backend.messages.single().body))
    }

    @Test fun anEncryptedMessageThatCannotBeDecryptedShowsThePlaceholder() {
        openChatWithBoris()
        boris.send("action" to "send_message", "room_id" to roomId, "body" to CryptoManager.encrypt(newKey(), "чужой ключ"), "is_encrypted" to true)
        waitForText("🔒 Не удалось расшифровать")
    }

    private fun newKey(): SecretKey {
        // Keys come from two fresh secp256r1 pairs that belong to no user, so the result matches
        // no chat's key.
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val a = gen.generateKeyPair()
        return CryptoManager.deriveSharedKey(a.private as ECPrivateKey, gen.generateKeyPair().public, -1L).also { CryptoManager.clearCache() }
    }

    @Test fun bothSidesDeriveOneKeyAWrongKeyFailsAndTheDevicePairStays() {
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val a = gen.generateKeyPair()
        val b = gen.generateKeyPair()
        val ab = CryptoManager.deriveSharedKey(a.private as ECPrivateKey, b.public, 2L)
        val ba = CryptoManager.deriveSharedKey(b.private as ECPrivateKey, a.public, 1L)
        // 32 bytes is a 256-bit key.
        assertEquals(32, ab.encoded.size)
        // Derivation with a's private and b's public key and with b's private and a's public key
        // gives the same bytes, even with the third arguments 2 and 1 swapped.
        assertTrue(ab.encoded.contentEquals(ba.encoded))
        assertEquals("привет", CryptoManager.decrypt(ba, CryptoManager.encrypt(ab, "привет")))
        assertTrue(CryptoManager.decryptBytes(ba, CryptoManager.encryptBytes(ab, byteArrayOf(1, 2, 3))).contentEquals(byteArrayOf(1, 2, 3)))
        // Decrypting with an unrelated key throws instead of returning text.
        assertThrows(Exception::class.java) { CryptoManager.decrypt(newKey(), CryptoManager.encrypt(ab, "привет")) }
        val first = runBlocking { KeyManager(context).let { it.getPublicKeyBase64(it.getOrCreateKeyPair()) } }
        val again = runBlocking { KeyManager(context).let { it.getPublicKeyBase64(it.getOrCreateKeyPair()) } }
        // A second KeyManager returns the same public key, so the device's key pair persists and
        // is not regenerated.
        assertEquals(first, again)
    }
}
