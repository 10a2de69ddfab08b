/*
 * Downloads audio attachments by id, decrypts them with CryptoManager when asked, and keeps the
 * bytes in a process-wide map so get serves repeats without a request.
 */
package com.drasavio.app.data.remote

import android.util.Log
import com.drasavio.app.data.crypto.CryptoManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * In-memory cache for audio attachment bytes, keyed by attachment id.
 */
object AudioCache {

    private val cache = ConcurrentHashMap<String, ByteArray>()
    /**
     * Marks downloads in flight so repeated calls skip them.
     */
    private val loading = ConcurrentHashMap<String, Boolean>()

    fun get(id: String): ByteArray? = cache[id]

    suspend fun loadIfNeeded(id: String, token: String, encryptionKey: SecretKey?, encrypted: Boolean = true) {
        // A failed earlier attempt leaves neither map set, so it retries.
        if (cache.containsKey(id) || loading[id] == true) return
        loading[id] = true
        try {
            var bytes = withContext(Dispatchers.IO) {
                val url = URL("${ApiClient.BASE_URL}api/attachments?id=$id")
                val conn = url.openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.inputStream.use { it.readBytes() }
            }
            // Without a key, or with encrypted false, raw bytes are cached.
            if (encrypted && encryptionKey != null) {
                bytes = CryptoManager.decryptBytes(encryptionKey, bytes)
            }
            cache[id] = bytes
        } catch (e: Exception) {
            // Failures, including a non-2xx status thrown from inputStream, are only logged, and
            // nothing is cached.
            Log.e("AudioCache", "Failed to load $id: ${e.message}")
        }
        loading[id] = false
    }

    fun clear() {
        cache.clear()
        loading.clear()
    }
}
