/*
 * Loads or creates the pair through one suspend entry point that runs under a lock, rebuilding
 * both keys from their stored Base64 text or generating and saving a fresh pair when either entry
 * is missing. The two plain helpers turn public keys into that same Base64 text and back, so a key
 * read from the store and a key received as text decode the same way.
 */
package com.drasavio.app.data.crypto

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The delegate gives one DataStore per process for the file "crypto"; the private key is kept as
 * Base64 of its PKCS#8 encoding and the public key as Base64 of its X.509 encoding.
 */
private val Context.cryptoStore: DataStore<Preferences> by preferencesDataStore(name = "crypto")

/**
 * Keeps this device's EC key pair (P-256) in [cryptoStore]: created once, the same after a restart.
 * The public key travels as Base64 of its X.509 encoding.
 */
class KeyManager(private val context: Context) {

    // The mutex sits in the companion, so every KeyManager instance shares it. If only one of the
    // two entries exists, a new pair is generated and both entries are overwritten, which keeps
    // the stored halves matched.
    suspend fun getOrCreateKeyPair(): KeyPair = mutex.withLock {
        val prefs = context.cryptoStore.data.first()
        val privateKey = prefs[PRIVATE_KEY]
        val publicKey = prefs[PUBLIC_KEY]
        if (privateKey != null && publicKey != null) {
            val factory = KeyFactory.getInstance("EC")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)))
            )
        }
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        context.cryptoStore.edit {
            it[PRIVATE_KEY] = Base64.getEncoder().encodeToString(pair.private.encoded)
            it[PUBLIC_KEY] = Base64.getEncoder().encodeToString(pair.public.encoded)
        }
        pair
    }

    fun getPublicKeyBase64(keyPair: KeyPair): String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    // Throws if the text is not valid Base64 or does not decode to an X.509 EC public key.
    fun parsePublicKey(base64: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64)))

    companion object {
        private val PRIVATE_KEY = stringPreferencesKey("ec_private")
        private val PUBLIC_KEY = stringPreferencesKey("ec_public")
        // Two screens asking at once must not make two pairs.
        private val mutex = Mutex()
    }
}
