/*
 * Caches decoded attachment images in memory for the whole process, keyed by id. loadIfNeeded
 * downloads the bytes with a bearer token and decrypts them when asked to and a key is given. It
 * then decodes a Bitmap and stores it. The loading map marks ids that are in flight. get and
 * isLoading expose the state, and clear empties both maps.
 */
package com.drasavio.app.data.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.drasavio.app.data.crypto.CryptoManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageCache {
    private val cache = ConcurrentHashMap<String, Bitmap>()
    private val loading = ConcurrentHashMap<String, Boolean>()

    fun get(id: String): Bitmap? = cache[id]

    fun put(id: String, bitmap: Bitmap) {
        cache[id] = bitmap
    }

    fun isLoading(id: String): Boolean = loading[id] == true

    suspend fun loadIfNeeded(id: String, token: String, encryptionKey: SecretKey?, encrypted: Boolean = true) {
        // Skips ids that are cached or in flight. A failed load leaves the id uncached, so a later
        // call retries it.
        if (cache.containsKey(id) || loading[id] == true) return
        loading[id] = true
        try {
            // Only the network read runs on the IO dispatcher. Decryption and decoding run in the
            // caller's context.
            val encryptedBytes = withContext(Dispatchers.IO) {
                val url = URL("${ApiClient.BASE_URL}api/attachments?id=$id")
                val conn = url.openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.inputStream.use { it.readBytes() }
            }
            // Fall back to the raw bytes when decryption fails
            val bytes = if (encrypted && encryptionKey != null) {
                try {
                    CryptoManager.decryptBytes(encryptionKey, encryptedBytes)
                } catch (_: Exception) {
                    encryptedBytes
                }
            } else {
                encryptedBytes
            }
            // decodeByteArray returns null for undecodable bytes, and then nothing is cached.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap != null) cache[id] = bitmap
        } catch (e: Exception) {
            Log.e("ImageCache", "Failed to load $id: ${e.message}")
        }
        // The flag is cleared after both success and a caught failure.
        loading[id] = false
    }

    fun clear() {
        cache.clear()
        loading.clear()
    }
}
