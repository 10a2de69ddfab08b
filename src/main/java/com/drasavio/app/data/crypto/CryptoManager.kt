package com.drasavio.app.data.crypto

import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM with a key from ECDH of my private and the peer's public key, hashed with SHA-256.
 * Both sides of a chat derive the same key. A ciphertext is the 12-byte IV followed by the sealed
 * bytes (text: Base64 of that), so a wrong key fails the GCM tag check and throws.
 */
object CryptoManager {
    private const val IV_SIZE = 12
    private val random = SecureRandom()

    /** Derived keys per peer user id, kept until clearCache. */
    private val keys = ConcurrentHashMap<Long, SecretKey>()

    fun deriveSharedKey(myPrivateKey: ECPrivateKey, peerPublicKey: PublicKey, peerUserId: Long): SecretKey =
        keys.getOrPut(peerUserId) {
            val agreement = KeyAgreement.getInstance("ECDH")
            agreement.init(myPrivateKey)
            agreement.doPhase(peerPublicKey, true)
            SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret()), "AES")
        }

    fun encrypt(key: SecretKey, text: String): String =
        Base64.getEncoder().encodeToString(encryptBytes(key, text.toByteArray(Charsets.UTF_8)))

    fun decrypt(key: SecretKey, text: String): String =
        String(decryptBytes(key, Base64.getDecoder().decode(text)), Charsets.UTF_8)

    fun encryptBytes(key: SecretKey, data: ByteArray): ByteArray {
        val iv = ByteArray(IV_SIZE).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return iv + cipher.doFinal(data)
    }

    fun decryptBytes(key: SecretKey, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, IV_SIZE))
        return cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE)
    }

    fun clearCache() = keys.clear()
}
