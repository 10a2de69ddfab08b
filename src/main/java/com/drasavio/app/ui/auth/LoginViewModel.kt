/*
 * Drives the sign-in screen by publishing every outcome through a single LoginState flow. Each
 * entry point (password login, activation with a code, or resuming a stored token) sets a progress
 * flag and does its network work in viewModelScope. After the server accepts the user, the session
 * is saved and CallManager gets the display name and TURN servers. Then the public key is uploaded
 * and, except after activation, the push token is registered; both helpers swallow their own
 * errors.
 */
package com.drasavio.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.drasavio.app.data.call.CallManager
import com.drasavio.app.data.crypto.KeyManager
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.push.PushTokenRequest
import com.drasavio.app.data.remote.ActivateRequest
import com.drasavio.app.data.remote.ApiClient
import com.drasavio.app.data.remote.LoginRequest
import com.drasavio.app.data.remote.UploadKeyRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class LoginViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStorage = TokenStorage(application)
    private val keyManager = KeyManager(application)

    /**
     * Every update copies the current value, so fields not named in the copy keep their previous
     * values.
     */
    private val _state = MutableStateFlow(LoginState())
    val state: StateFlow<LoginState> = _state

    fun login(email: String, password: String) {
        // Clearing error here removes a failed attempt's message as soon as the next attempt
        // starts.
        _state.value = _state.value.copy(isLoading = true, error = null)

        viewModelScope.launch {
            try {
                val response = ApiClient.apiService.login(
                    LoginRequest(email, password)
                )

                // The session is stored before the key upload and push registration, which reuse
                // the same token.
                tokenStorage.saveSession(response.token, response.user.id)
                // Falls back to the email when the server returns no name.
                CallManager.myName = response.user.name ?: response.user.email
                CallManager.loadTurnServers()

                // Загружаем ключи
                uploadKeys(response.token)

                // Регистрируем FCM токен
                registerPush(response.token)

                _state.value = _state.value.copy(
                    isLoading = false,
                    loggedIn = true
                )
            } catch (e: Exception) {
                // Any exception from the try block, not only a rejected password, produces this
                // same message.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Неверный email или пароль"
                )
            }
        }
    }

    /**
     * Follows the same steps as login, but no push token is registered afterwards.
     */
    fun activate(email: String, code: String, password: String) {
        _state.value = _state.value.copy(isLoading = true, error = null)

        viewModelScope.launch {
            try {
                val response = ApiClient.apiService.activate(
                    ActivateRequest(email, code, password)
                )

                tokenStorage.saveSession(response.token, response.user.id)
                CallManager.myName = response.user.name ?: response.user.email
                CallManager.loadTurnServers()

                uploadKeys(response.token)

                _state.value = _state.value.copy(
                    isLoading = false,
                    loggedIn = true
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Неверный код или email"
                )
            }
        }
    }

    fun checkExistingToken() {
        _state.value = _state.value.copy(checkingToken = true)

        viewModelScope.launch {
            val token = tokenStorage.getToken()
            // With no stored token only checkingToken is cleared, so loggedIn keeps its earlier
            // value.
            if (token == null) {
                _state.value = _state.value.copy(checkingToken = false)
                return@launch
            }

            try {
                // The token is sent with the Bearer scheme, as in the other authorised calls.
                val profile = ApiClient.apiService.getMe("Bearer $token")
                CallManager.myName = profile.user.name ?: profile.user.email
                CallManager.loadTurnServers()
            } catch (e: Exception) {
                // Ошибка профиля — всё равно пускаем
            }

            // Загружаем ключи
            uploadKeys(token)

            // Регистрируем FCM токен
            registerPush(token)

            // Reached for any stored token, whether or not getMe succeeded.
            _state.value = _state.value.copy(
                loggedIn = true,
                checkingToken = false
            )
        }
    }

    private suspend fun uploadKeys(token: String) {
        try {
            // Only the Base64 public part of the pair leaves the device.
            val keyPair = keyManager.getOrCreateKeyPair()
            val publicKey = keyManager.getPublicKeyBase64(keyPair)
            ApiClient.apiService.uploadPublicKey(
                "Bearer $token",
                UploadKeyRequest(publicKey)
            )
        } catch (e: Exception) {
            // Не блокируем вход из-за ошибки ключей
        }
    }

    private suspend fun registerPush(token: String) {
        try {
            // await suspends until Firebase delivers the device token; a failed task throws and is
            // caught below.
            val fcmToken = FirebaseMessaging.getInstance().token.await()
            ApiClient.apiService.registerPushToken(
                "Bearer $token",
                PushTokenRequest(fcmToken)
            )
        } catch (e: Exception) {
            // Не блокируем вход из-за ошибки FCM
        }
    }
}
