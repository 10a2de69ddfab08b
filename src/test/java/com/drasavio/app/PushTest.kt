/*
 * Hands push data straight to TeviFirebaseService under Robolectric and checks what reaches the
 * shadow NotificationManager, which services were started and which push token the backend stored.
 * The inFront helper fakes foreground or background by setting the process lifecycle state, and
 * storeSession fakes a logged-in user by writing that user's token into TokenStorage. Each test
 * arranges that state first and only then calls push or onNewToken, because the outcomes it
 * asserts differ with it.
 */
package com.drasavio.app

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telecom.Connection
import android.telecom.TelecomManager
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.drasavio.app.data.call.ActiveConnectionHolder
import com.drasavio.app.data.call.CallService
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.push.TeviFirebaseService
import com.drasavio.app.data.remote.MessageCache
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.media.MediaPlayer
import android.media.RingtoneManager

/** Pushes handed to TeviFirebaseService as the push service would, and the push token. */
class PushTest : AppTest() {
    private val notifications get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Builds a new service for each call and runs its onCreate, so each push or token goes to its
     * own service instance.
     */
    private fun service() = Robolectric.buildService(TeviFirebaseService::class.java).create().get()
    /**
     * Each pair becomes a string extra of the Bundle the RemoteMessage is built from; for example,
     * push("type" to "call") gives data with type=call.
     */
    private fun push(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }))

    /** The process in front or not, as ProcessLifecycleOwner follows only the first test's app; Android lists the app's own task either way. */
    private fun inFront(front: Boolean) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = if (front) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(context, MainActivity::class.java) }))
    }

    private fun storeSession(): PeerClient {
        val anna = PeerClient(backend, "anna@tevi.test", "anna-pass")
        // saveSession is a suspend function, so runBlocking lets it finish before any push or
        // token that depends on the session is handled.
        runBlocking { TokenStorage(context).saveSession(anna.token, anna.userId) }
        return anna
    }

    @Test fun aMessagePushInTheBackgroundNotifiesAndItsTapOpensThatChatWhichClearsIt() {
        agreed()
        storeSession()
        val boris = PeerClient(backend, "boris@tevi.test", "boris-pass").connect()
        // user_id=1 is the user whose session was just stored, so the room joins the two; the
        // backend returns an existing direct room for the pair or creates one.
        val roomId = boris.call("POST", "api/rooms/direct?user_id=1")!!["room"].asJsonObject["id"].asLong
        // The app is open on the chat list, then goes to the background; its own task is still listed.
        launch(Intent(context, MainActivity::class.java)).also { waitForText("Чаты") }.moveToState(Lifecycle.State.CREATED)
        // The activity alone reaching CREATED is not enough, because ProcessLifecycleOwner has to
        // be moved to the background as well.
        inFront(false)
        push("type" to "message", "sender_name" to "Борис", "body" to "Привет", "sender_id" to "2")
        // single() fails the test if the push posted no notification or more than one.
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals("Привет", posted.extras.getString("android.text"))
        // savedIntent is the Intent wrapped by the notification's PendingIntent; the string "2"
        // from the push must come back as the Long extra 2.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(2L, tap.getLongExtra("open_chat_user_id", 0))
        deliver(tap)
        waitForText("Сообщение")
        // Waiting until the room's messages are cached means the chat has loaded before the
        // notification list is checked.
        until { MessageCache.get(roomId) != null }
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())

        // In the background again, a deleted message clears its sender's notification.
        inFront(false)
        push("type" to "message", "sender_name" to "Борис", "body" to "удалю", "sender_id" to "2")
        push("type" to "message", "sender_name" to "Вера", "body" to "привет", "sender_id" to "3")
        // The backend relays this envelope to the other member with the peer's sender_id, whether
        // or not a stored message with id 5 exists; only that sender's notification should go.
        boris.send("action" to "message_deleted", "room_id" to roomId, "message_id" to 5)
        // The relay arrives over the socket asynchronously, hence polling for the count to drop
        // from two to one.
        until { shadowOf(notifications).allNotifications.size == 1 }
        assertEquals("Вера", shadowOf(notifications).allNotifications.single().extras.getString("android.title"))
    }

    @Test fun aMessagePushWhileTheAppIsInFrontPostsNothing() {
        // No session or agreement is set up here; being in front is enough for the push to post
        // nothing.
        inFront(true)
        push("type" to "message", "sender_name" to "Борис", "body" to "Привет", "sender_id" to "2")
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test fun aCallPushClearsNotificationsStartsTheRingingServiceAndRegistersARingingCall() {
        val telecom = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        // ALLOW_ALL makes the shadow TelecomManager accept the incoming-call registration instead
        // of refusing it.
        shadowOf(telecom).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        // A message notification is posted first so that the empty list afterwards shows that the
        // call push removed it.
        push("type" to "message", "sender_name" to "Вера", "body" to "привет", "sender_id" to "3")
        push("type" to "call", "sender_name" to "Борис", "sender_id" to "2")
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        val started = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedService
        // Comparing pairs checks the started service's class and its sender_id extra 2 in a single
        // assertion.
        assertEquals(CallService::class.java.name to 2L, started.component!!.className to started.getLongExtra("sender_id", 0))
        val connection = ActiveConnectionHolder.get()!!
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertEquals("Борис", connection.callerDisplayName)

        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Registers media info for the default ringtone URI (duration 1000 ms, no preparation
        // delay) so ShadowMediaPlayer accepts it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone), ShadowMediaPlayer.MediaInfo(1000, 0))
        // Runs CallService with the very intent recorded as started, then calls onStartCommand
        // with start id 1.
        val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
        val ringing = shadowOf(notifications).allNotifications.single()
        assertEquals("Борис", ringing.extras.getString("android.title"))
        assertEquals(true, shadowOf(ringing.fullScreenIntent).savedIntent.getBooleanExtra("incoming_call", false))
        // A second call push starts the service again: the first ringtone stops with it.
        val player = { CallService::class.java.getDeclaredField("ringtonePlayer").apply { isAccessible = true }.get(service.get()) as MediaPlayer }
        // The player is read through reflection from the private field ringtonePlayer, so renaming
        // that field breaks this test.
        val first = player()
        service.startCommand(0, 2)
        service.destroy()
        // END is the state ShadowMediaPlayer gives a player after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
    }

    @Test fun aNewPushTokenIsSentOnlyWithAStoredSession() {
        service().onNewToken("token-before-login")
        // Absence cannot be polled for, so a fixed 300 ms wait passes before checking that no
        // token was stored.
        Thread.sleep(300)
        assertNull(backend.user(1).pushToken)
        storeSession()
        service().onNewToken("token-1")
        until { backend.user(1).pushToken == "token-1" }
    }
}
