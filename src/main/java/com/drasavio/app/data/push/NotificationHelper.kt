package com.drasavio.app.data.push

import android.app.NotificationManager
import android.content.Context

/**
 * Clears the message notifications that TeviFirebaseService posts, one per sender under the id
 * `senderId.hashCode()` of the sender id as text.
 */
object NotificationHelper {
    fun cancelAll(context: Context) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    fun cancelForSender(context: Context, senderId: Long) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(senderId.toString().hashCode())
    }
}
