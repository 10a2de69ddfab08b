package com.drasavio.app.data.remote

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Asks the server for the current version (api/version). A version above [CURRENT_VERSION] is
 * offered; a min_version above it forces the update. The package is downloaded from api/update
 * into app storage and handed to the system installer.
 */
object UpdateManager {
    const val CURRENT_VERSION = "2.1.0"

    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state

    /** Compares dotted versions number by number; a missing part counts as 0. */
    fun isNewer(version: String, than: String): Boolean {
        val a = version.split(".").map { it.toIntOrNull() ?: 0 }
        val b = than.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    suspend fun checkForUpdate() {
        try {
            val resp = ApiClient.apiService.getVersion()
            _state.value = _state.value.copy(
                available = isNewer(resp.version, CURRENT_VERSION),
                forceUpdate = resp.min_version.isNotBlank() && isNewer(resp.min_version, CURRENT_VERSION),
                versionName = resp.version
            )
        } catch (_: Exception) {
            // No answer leaves the last known state.
        }
    }

    private fun packageFile(context: Context) = File(context.filesDir, "updates/tevi-update.apk")

    suspend fun download(context: Context) {
        _state.value = _state.value.copy(downloading = true, downloaded = false, progress = 0, error = null)
        try {
            withContext(Dispatchers.IO) {
                val request = Request.Builder().url("${ApiClient.BASE_URL}api/update").build()
                ApiClient.httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                    val body = response.body ?: throw IllegalStateException("Пустой ответ")
                    val total = body.contentLength()
                    val file = packageFile(context).apply { parentFile?.mkdirs() }
                    file.outputStream().use { out ->
                        val input = body.byteStream()
                        val buffer = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            done += n
                            if (total > 0) _state.value = _state.value.copy(progress = (done * 100 / total).toInt())
                        }
                    }
                }
            }
            _state.value = _state.value.copy(downloading = false, downloaded = true, progress = 100)
        } catch (e: Exception) {
            _state.value = _state.value.copy(downloading = false, error = "Ошибка загрузки: ${e.message}")
        }
    }

    fun install(context: Context) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", packageFile(context))
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
