/*
 * Handles push events: a new token is posted to the server on a background coroutine, a message of
 * type "call" clears notifications and starts the call path, and any other message becomes a
 * notification only while no activity of the app is started. The notification opens the main
 * activity with the sender's id and name as extras. Both its request code and its notification id
 * come from the sender id text, so a later message from the same sender replaces the earlier
 * notification and its intent.
 */
package com.drasavio.app.data.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.drasavio.app.MainActivity
import com.drasavio.app.R
import com.drasavio.app.data.call.CallService
import com.drasavio.app.data.call.PhoneAccountManager
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Обработка FCM: регистрация токена на сервере, входящие звонки (data.type == "call")
 * и уведомления о сообщениях, когда приложение не на переднем плане.
 */
class TeviFirebaseService : FirebaseMessagingService() {

    override fun onNewToken(fcmToken: String) {
        super.onNewToken(fcmToken)
        // The scope is new and never cancelled, and a token that arrives before login is dropped
        // in sendTokenToServer without being retried here.
        CoroutineScope(Dispatchers.IO).launch {
            sendTokenToServer(fcmToken)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Missing keys fall back to defaults. A sender_id that is absent or not a number becomes
        // 0L wherever it is parsed, e.g. "abc" gives 0L.
        val type = message.data["type"] ?: ""
        val title = message.data["sender_name"] ?: "Новое сообщение"
        val body = message.data["body"] ?: ""
        val senderId = message.data["sender_id"] ?: "0"

        if (type == "call") {
            // Входящий звонок: убираем все уведомления
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

            // Синхронно запускаем сервис звонка
            CallService.start(this, senderName = title, senderId = senderId.toLongOrNull() ?: 0L)

            // Регистрируем входящий звонок в телефонной подсистеме
            try {
                // This runs after CallService.start, so a failure here, which is caught below,
                // cannot keep the call service from starting.
                PhoneAccountManager.addIncomingCall(
                    this,
                    callerId = senderId.toLongOrNull() ?: 0L,
                    callerName = title,
                )
            } catch (_: Exception) {
                // ошибки регистрации игнорируются
            }
            // Call messages return here before the foreground check, so they are handled even
            // while the app is in front.
            return
        }

        // В foreground уведомление о сообщении не показываем
        if (isAppInForeground()) return

        showNotification(title, body, senderId)
    }

    // In background or terminated — show notification
    private fun showNotification(title: String, body: String, senderId: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        )
        // Creating a channel id that already exists does not reset it, so this call is repeated on
        // every message.
        nm.createNotificationChannel(channel)

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_chat_user_id", senderId.toLongOrNull() ?: 0L)
            putExtra("open_chat_user_name", title)
            // The room id is always 0L here, and only the user id and name come from the push.
            putExtra("open_chat_room_id", 0L)
        }
        // With FLAG_UPDATE_CURRENT, a second message from sender "42" reuses request code
        // "42".hashCode() and replaces the extras with the newest ones.
        val pi = PendingIntent.getActivity(
            this, senderId.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()

        // The same hash as the request code, so each sender has at most one visible notification.
        nm.notify(senderId.hashCode(), notification)
    }

    private suspend fun sendTokenToServer(fcmToken: String) {
        try {
            val storage = TokenStorage(applicationContext)
            // With no stored auth token, the FCM token is not sent.
            val authToken = storage.getToken() ?: return
            // Any failure, whether network or server, is swallowed by the catch below.
            ApiClient.apiService.registerPushToken("Bearer $authToken", PushTokenRequest(fcmToken))
        } catch (_: Exception) { }
    }

    private fun isAppInForeground(): Boolean {
        // The app's own task is listed even while it is in the background, so the process's
        // lifecycle tells whether one of its activities is in front.
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    companion object {
        private const val CHANNEL_ID = "tevi_messages"
        private const val CHANNEL_NAME = "Сообщения"
    }
}
