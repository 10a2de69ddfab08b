package com.drasavio.app

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.drasavio.app.data.crypto.CryptoManager
import com.drasavio.app.data.crypto.KeyManager
import com.drasavio.app.data.remote.MessageCache
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.SecretKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 26–27 and secret chats: single encrypted messages and end-to-end encrypted chats. */
class SecretChatTest : AppTest() {

    /** Boris's side of the key, from his private key and the public key Anna's app uploaded. */
    private fun borisKey(): SecretKey = CryptoManager.deriveSharedKey(boris.keyPair.private as ECPrivateKey,
        KeyManager(context).parsePublicKey(backend.user(1).publicKey!!), 1L).also { CryptoManager.clearCache() }

    @Test fun aSingleEncryptedMessageIsCiphertextOnTheServerAndThePeerReadsIt() {
        openChatWithBoris()
        text("Сообщение").performTextInput("только тебе")
        button("Отправить зашифрованным").performClick()
        until { backend.messages.isNotEmpty() }
        val stored = backend.messages.single()
        assertTrue(stored.isEncrypted)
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
        until { backend.rooms.single().encrypted }
        val key = borisKey()
        assertEquals("было открыто", CryptoManager.decrypt(key, backend.messages[0].body))
        text("Сообщение").performTextInput("теперь тайно")
        button("Отправить").performClick()
        until { backend.messages.size == 2 }
        assertEquals("теперь тайно", CryptoManager.decrypt(key, backend.messages[1].body))
        boris.send("action" to "send_message", "room_id" to roomId, "body" to CryptoManager.encrypt(key, "ответ шифром"), "is_encrypted" to true)
        waitForText("ответ шифром")
    }

    @Test fun aSecretRoomRefusesToSendUntilThePeersKeyIsThere() {
        openChatWithBoris(secret = true, borisHasKey = false)
        waitForText("Сообщение")
        text("Сообщение").performTextInput("рано")
        // Once the room is known to be secret, the single-message lock goes away.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Отправить зашифрованным")).fetchSemanticsNodes().isEmpty() }
        button("Отправить").performClick()
        waitForText("Шифрование загружается, подождите")
        assertTrue(backend.messages.isEmpty())
    }

    @Test fun anEncryptedMessageThatCannotBeDecryptedShowsThePlaceholder() {
        openChatWithBoris()
        boris.send("action" to "send_message", "room_id" to roomId, "body" to CryptoManager.encrypt(newKey(), "чужой ключ"), "is_encrypted" to true)
        waitForText("🔒 Не удалось расшифровать")
    }

    private fun newKey(): SecretKey {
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
        assertEquals(32, ab.encoded.size)
        assertTrue(ab.encoded.contentEquals(ba.encoded))
        assertEquals("привет", CryptoManager.decrypt(ba, CryptoManager.encrypt(ab, "привет")))
        assertTrue(CryptoManager.decryptBytes(ba, CryptoManager.encryptBytes(ab, byteArrayOf(1, 2, 3))).contentEquals(byteArrayOf(1, 2, 3)))
        assertThrows(Exception::class.java) { CryptoManager.decrypt(newKey(), CryptoManager.encrypt(ab, "привет")) }
        val first = runBlocking { KeyManager(context).let { it.getPublicKeyBase64(it.getOrCreateKeyPair()) } }
        val again = runBlocking { KeyManager(context).let { it.getPublicKeyBase64(it.getOrCreateKeyPair()) } }
        assertEquals(first, again)
    }
}
