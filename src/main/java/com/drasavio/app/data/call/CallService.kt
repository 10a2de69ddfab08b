/*
 * Announces an incoming call as a foreground service. start passes the sender's name and id as
 * extras. onStartCommand creates a high-importance channel and posts an ongoing call notification
 * whose full-screen and tap intents open MainActivity with the caller's details. It then takes a
 * 60-second partial wake lock and loops the default ringtone. stop ends the service, and onDestroy
 * releases the player and the wake lock and cancels the notification; binding is not supported and
 * the system does not recreate the service after killing it.
 */
package com.drasavio.app.data.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.drasavio.app.MainActivity
import com.drasavio.app.R

class CallService : Service() {
    /**
     * Set by startRingtone and stopped and released in onDestroy.
     */
    private var ringtonePlayer: android.media.MediaPlayer? = null
    /**
     * Replaced on every start command, released in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        /**
         * A channel's sound and vibration cannot be changed once it exists, so changing them in
         * createNotificationChannel only takes effect under a new id.
         */
        private const val CHANNEL_ID = "tevi_calls_v3"
        /**
         * The same id is used for startForeground and for the explicit cancel in onDestroy.
         */
        internal const val NOTIFICATION_ID = 9999

        /**
         * Because this uses startForegroundService, onStartCommand must reach startForeground
         * promptly, which it does right after building the notification.
         */
        fun start(context: Context, senderName: String, senderId: Long) {
            val intent = Intent(context, CallService::class.java).apply {
                putExtra("sender_name", senderName)
                putExtra("sender_id", senderId)
            }
            context.startForegroundService(intent)
        }

        /**
         * Stopping runs onDestroy, which silences the ringtone and removes the notification.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or missing extras fall back to the generic title and caller id 0.
        val senderName = intent?.getStringExtra("sender_name") ?: "Звонок"
        val senderId = intent?.getLongExtra("sender_id", 0) ?: 0

        // Creating a channel that already exists is harmless; it only refreshes its name and
        // description.
        createNotificationChannel()
        val notification = buildCallNotification(senderName, senderId)

        // На Android 14+ передаём foregroundServiceType явно.
        try {
            // If the typed call throws SecurityException, the catch retries without a type; a
            // second failure there is not caught.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // FOREGROUND_SERVICE_TYPE_PHONE_CALL = 0x00000004
                startForeground(NOTIFICATION_ID, notification,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: SecurityException) {
            // Fallback без типа
            startForeground(NOTIFICATION_ID, notification)
        }

        // Both helpers swallow their own errors, so a failure in either leaves the notification
        // and the other step in place.
        acquireWakeLock()
        startRingtone()

        // If the system kills the service it is not recreated, so a killed service does not resume
        // ringing.
        return START_NOT_STICKY
    }

    // PARTIAL_WAKE_LOCK держит CPU при заблокированном экране; таймаут 60с.
    private fun acquireWakeLock() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // Releases a lock still held from an earlier start command, so repeated starts never
            // stack locks.
            if (wakeLock?.isHeld == true) wakeLock?.release()
            @Suppress("DEPRECATION")
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tevi:incoming_call")
                .also { it.acquire(60_000L) }
        } catch (e: Exception) {
        }
    }

    private fun startRingtone() {
        try {
            // Loops until onDestroy. Any failure, such as a missing ringtone or an audio error,
            // leaves the call silent while the notification still shows. A repeated start releases
            // the player it replaces.
            ringtonePlayer?.release()
            // TYPE_RINGTONE selects the user's default ringtone.
            val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtonePlayer = android.media.MediaPlayer().apply {
                // Ringtone usage makes playback follow the ringer volume instead of media volume.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(this@CallService, uri)
                isLooping = true
                // Synchronous prepare runs on the service's main thread before playback starts.
                prepare()
                start()
            }
        } catch (e: Exception) {
            // silent
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Звонки",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Входящие звонки"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The channel itself is silent so the looping MediaPlayer is the only ring and the
            // sound is not heard twice.
            setSound(null, null)
            enableVibration(true)
            // Pattern reads as off/on pairs: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate
            // 1000 ms.
            vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            setBypassDnd(true)
        }

        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun buildCallNotification(senderName: String, senderId: Long): Notification {
        val fullScreenIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity at the top
            // instead of stacking a second one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("incoming_call", true)
            putExtra("caller_name", senderName)
            putExtra("caller_id", senderId)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a newer call overwrites the extras of the
        // same pending intent.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            this, 0, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The full-screen intent can launch MainActivity directly over a locked screen, and the
        // same intent serves a normal tap.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(senderName)
            .setContentText("Входящий звонок")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .build()
    }

    override fun onDestroy() {
        // Player and wake lock are released in separate try blocks, so a player error never skips
        // the wake lock release.
        try {
            ringtonePlayer?.stop()
            ringtonePlayer?.release()
        } catch (_: Exception) {}
        ringtonePlayer = null
        try { wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        super.onDestroy()
        // Уведомление убираем явно последним шагом.
        val nm = getSystemService(NotificationManager::class.java)
        nm.cancel(NOTIFICATION_ID)
    }
}
