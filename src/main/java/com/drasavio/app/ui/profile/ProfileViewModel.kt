/*
 * Backs the profile screen with one ProfileState flow that the public methods update through copy,
 * so each step changes only its own fields and leaves the rest as they were. Loading fetches the
 * user first and then the storage figures. Saving the profile and uploading an avatar both reload
 * the profile when they succeed. The avatar upload decodes the picked image, fixes its EXIF
 * orientation, shrinks it to at most 512 pixels and sends it as JPEG. Logout disconnects, clears
 * the token and clears each cache before calling back.
 */
package com.drasavio.app.ui.profile

import android.app.Application
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.ApiClient
import com.drasavio.app.data.remote.UpdateProfileRequest
import com.drasavio.app.data.remote.WebSocketManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStorage = TokenStorage(application)
    private val app = application

    /**
     * Private mutable source; the public state exposes it read-only.
     */
    private val _state = MutableStateFlow(ProfileState())
    val state: StateFlow<ProfileState> = _state

    fun loadProfile() {
        viewModelScope.launch {
            try {
                // With no stored token the coroutine ends without touching state or logging.
                val token = tokenStorage.getToken() ?: return@launch
                val me = ApiClient.apiService.getMe("Bearer $token")
                _state.value = _state.value.copy(user = me.user)
                // Загружаем использование памяти отдельно
                try {
                    val storage = ApiClient.apiService.getStorage("Bearer $token")
                    _state.value = _state.value.copy(storageUsed = storage.used, storageLimit = storage.limit)
                } catch (_: Exception) {}
            } catch (e: Exception) {
                Log.e("Profile", "loadProfile error: ${e.message}")
            }
        }
    }

    fun updateProfile(name: String, nickname: String?) {
        // Reset before launching so the screen drops the previous saved flag or error at once, not
        // after the network round trip.
        _state.value = _state.value.copy(saved = false, error = null)
        viewModelScope.launch {
            try {
                val token = tokenStorage.getToken() ?: return@launch
                ApiClient.apiService.updateProfile("Bearer $token", UpdateProfileRequest(name, nickname))
                _state.value = _state.value.copy(saved = true)
                // saved is set before the reload, so a failure inside loadProfile is only logged
                // and does not undo it.
                loadProfile()
            } catch (e: Exception) {
                Log.e("Profile", "updateProfile error: ${e.message}")
                _state.value = _state.value.copy(error = "Не удалось сохранить")
            }
        }
    }

    fun uploadAvatar(uri: Uri) {
        _state.value = _state.value.copy(error = null)
        Log.d("AvatarUpload", "start, uri=$uri")
        viewModelScope.launch {
            try {
                // A missing token, stream or decoded bitmap ends the upload; only the bitmap case
                // sets an error message.
                val token = tokenStorage.getToken()
                Log.d("AvatarUpload", "token=${token?.let { "ok" } ?: "null"}")
                if (token == null) return@launch
                val inputStream = app.contentResolver.openInputStream(uri)
                Log.d("AvatarUpload", "inputStream=${if (inputStream == null) "null" else "ok"}")
                if (inputStream == null) return@launch
                val bitmap = android.graphics.BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                Log.d("AvatarUpload", "bitmap=${if (bitmap == null) "null" else "${bitmap.width}x${bitmap.height}"}")
                if (bitmap == null) {
                    _state.value = _state.value.copy(error = "Не удалось загрузить аватар")
                    return@launch
                }
                
                // Исправляем ориентацию через EXIF
                val correctedBitmap = try {
                    // A second stream is opened because decodeStream has already read the first
                    // one to its end.
                    val exifInput = app.contentResolver.openInputStream(uri)
                    // A null stream throws here, and the catch below falls back to the unrotated
                    // bitmap.
                    val exif = ExifInterface(exifInput!!)
                    exifInput.close()
                    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    val matrix = Matrix()
                    val needsRotation = when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> { matrix.postRotate(90f); true }
                        ExifInterface.ORIENTATION_ROTATE_180 -> { matrix.postRotate(180f); true }
                        ExifInterface.ORIENTATION_ROTATE_270 -> { matrix.postRotate(270f); true }
                        // Mirror cases use preScale so the flip applies before any other transform
                        // in the matrix.
                        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> { matrix.preScale(-1f, 1f); true }
                        ExifInterface.ORIENTATION_FLIP_VERTICAL -> { matrix.preScale(1f, -1f); true }
                        else -> false
                    }
                    if (needsRotation) {
                        val rotated = android.graphics.Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        // createBitmap can return the same instance, so the source is recycled
                        // only when a new bitmap came back.
                        if (rotated !== bitmap) bitmap.recycle()
                        rotated
                    } else bitmap
                } catch (e: Exception) { bitmap }

                // Ресайз до 512x512
                val max = 512
                // Only shrinks. The longer side becomes 512 and the aspect ratio is kept, e.g.
                // 2000x1000 gives ratio 0.256 and a 512x256 result. A 400x300 image passes through
                // unchanged.
                val resized = if (correctedBitmap.width > max || correctedBitmap.height > max) {
                    val ratio = max.toFloat() / maxOf(correctedBitmap.width, correctedBitmap.height)
                    android.graphics.Bitmap.createScaledBitmap(
                        correctedBitmap, (correctedBitmap.width * ratio).toInt(), (correctedBitmap.height * ratio).toInt(), true
                    ).also { correctedBitmap.recycle() }
                } else correctedBitmap
                val out = java.io.ByteArrayOutputStream()
                // JPEG at quality 80; the bitmap is recycled right after, since only the bytes are
                // needed from here on.
                resized.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out)
                resized.recycle()
                val bytes = out.toByteArray()
                Log.d("AvatarUpload", "jpeg bytes=${bytes.size}")
                val body = bytes.toRequestBody("image/jpeg".toMediaType())
                // Sent as the multipart field "avatar" with the file name avatar.jpg.
                val part = MultipartBody.Part.createFormData("avatar", "avatar.jpg", body)
                Log.d("AvatarUpload", "uploading...")
                ApiClient.apiService.uploadAvatar("Bearer $token", part)
                Log.d("AvatarUpload", "upload ok")
                // A new timestamp gives avatarVersion a different value after every successful
                // upload.
                _state.value = _state.value.copy(avatarVersion = System.currentTimeMillis())
                loadProfile()
            } catch (e: Exception) {
                Log.e("AvatarUpload", "error: ${e.message}", e)
                _state.value = _state.value.copy(error = "Не удалось загрузить аватар")
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // The socket is closed before the token is cleared, and all caches are emptied before
            // onDone runs. onDone runs inside the coroutine only after every clear call has
            // returned.
            WebSocketManager.disconnect()
            tokenStorage.clearToken()
            com.drasavio.app.data.crypto.CryptoManager.clearCache()
            com.drasavio.app.data.remote.ImageCache.clear()
            com.drasavio.app.data.remote.AudioCache.clear()
            com.drasavio.app.data.remote.MessageCache.clear()
            com.drasavio.app.data.remote.RoomsCache.clear()
            com.drasavio.app.data.remote.LinkPreviewFetcher.clearCache()
            onDone()
        }
    }
}
