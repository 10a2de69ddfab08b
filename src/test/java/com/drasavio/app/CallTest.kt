package com.drasavio.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.performClick
import com.drasavio.app.data.call.CallManager
import com.drasavio.app.data.call.CallService
import com.drasavio.app.data.call.CallState
import com.drasavio.app.data.call.TeviConnection
import com.drasavio.app.data.remote.MessageCache
import androidx.test.core.app.ActivityScenario
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.webrtc.PeerConnectionFactory

/** Calls over the socket with the WebRTC stand-in, and the system call UI. */
class CallTest : AppTest() {
    /**
     * Assigned by the tests that open the chat; keepsScreenOn reads it, so it must be set before
     * that call.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * One audio media line only; it serves both as Boris's answer and as the payload of incoming
     * offers.
     */
    private val sdp = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"


    /**
     * The window flag is read on the main thread inside onActivity, and the local var carries it
     * out because the lambda cannot return it.
     */
    private fun keepsScreenOn(): Boolean {
        var on = false
        scenario.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        return on
    }

    @Test fun anOutgoingCallConnectsOnAnswerWithControlsAndHangsUpOnBothSides() {
        scenario = openChatWithBoris()
        button("Позвонить").performClick()
        waitForText("Вызов...")
        assertTrue(keepsScreenOn())
        until { boris.find("call_offer") != null }
        val offer = boris.find("call_offer")!!
        // Boris sees the offer as coming from Anna, user 1, under her display name.
        assertEquals("Анна" to 1L, offer["sender_name"].asString to offer["sender_id"].asLong)
        assertTrue(offer["payload"].asString.contains("m=audio"))
        // The answer is addressed to target 1, Anna; once connected the call timer shows 00:00.
        boris.send("action" to "call_answer", "target_id" to 1, "payload" to sdp)
        waitForText("00:00")
        // ICE travels as sdpMid|||sdpMLineIndex|||sdp.
        until { boris.find("call_ice") != null }
        // Splitting on the separator must give exactly three parts, so none of the three fields
        // may contain it.
        assertEquals(3, boris.find("call_ice")!!["payload"].asString.split("|||").size)
        text("Микрофон").performClick()
        waitForText("Микрофон выкл.")
        // After muting, the first local track of the most recently created factory must be
        // disabled.
        assertFalse(PeerConnectionFactory.created.last().localTracks.first().enabled)
        text("\uD83D\uDCF9").performClick()
        until { boris.find("call_reoffer") != null }
        // Pressing that button must make the app renegotiate with a call_reoffer whose SDP now
        // carries a video line, and turn video and speaker on together.
        assertTrue(boris.find("call_reoffer")!!["payload"].asString.contains("m=video"))
        assertTrue(CallManager.callInfo.value.isVideoEnabled && CallManager.callInfo.value.isSpeaker)
        // Reads CallManager's private videoCapturer by reflection and calls its getCamera, giving
        // the camera id as a string: "1" once video starts, "0" after the switch button.
        val camera = { CallManager::class.java.getDeclaredField("videoCapturer").apply { isAccessible = true }.get(CallManager)!!
            .let { c -> c.javaClass.getMethod("getCamera").apply { isAccessible = true }.invoke(c) } }
        assertEquals("1", camera())
        text("\uD83D\uDD04").performClick()
        assertEquals("0", camera())
        button("Завершить").performClick()
        waitForText("Звонок завершён")
        until { boris.find("call_end") != null }
        // Two seconds on the app's clock let the ended-call screen pass, after which the chat's
        // input returns.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitForText("Сообщение")
        assertFalse(keepsScreenOn())
        // The camera turned the speakerphone on; the call's end turns it off again.
        assertFalse((context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager).isSpeakerphoneOn)
    }

    @Test fun anIncomingCallRingsAndIsAcceptedWhileASecondCallerHearsBusy() {
        scenario = openChatWithBoris()
        boris.send("action" to "call_offer", "target_id" to 1, "sender_name" to "Борис", "payload" to sdp)
        waitForText("Входящий звонок")
        button("Принять").performClick()
        until { boris.find("call_answer") != null }
        waitForText("00:00")
        // Vera calls Anna while Anna is connected to Boris, and must get call_busy back instead of
        // replacing the call.
        val vera = PeerClient(backend, "vera@tevi.test", "vera-pass").connect()
        vera.send("action" to "call_offer", "target_id" to 1, "sender_name" to "Вера", "payload" to sdp)
        until { vera.find("call_busy") != null }
        // A hang-up from someone who is not in the call changes nothing.
        vera.send("action" to "call_end", "target_id" to 1)
        // Nothing visible changes here to wait for, so a short real sleep lets Vera's call_end
        // arrive before the UI settles and the state is checked.
        Thread.sleep(300); compose.waitForIdle()
        assertEquals(CallState.CONNECTED, CallManager.callInfo.value.state)
        boris.send("action" to "call_end", "target_id" to 1)
        waitForText("Звонок завершён")
    }

    @Test fun anUnansweredCallEndsAfterItsOwnThirtySecondsAndDeclineTellsTheCaller() {
        scenario = openChatWithBoris()
        fun count(action: String) = boris.received.count { it["action"].asString == action }
        // A call hung up at once: its timer must not end the next call.
        button("Позвонить").performClick()
        button("Завершить").performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        button("Позвонить").performClick()
        // The first call began about 31 s ago on the app's clock, past its 30 s limit, yet only
        // one call_end (the manual one) may exist and the second call must still be outgoing, so
        // the first call's timer must have been cancelled.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS)
        until { count("call_offer") == 2 && count("call_end") == 1 }
        assertEquals(CallState.OUTGOING, CallManager.callInfo.value.state)
        // Now 31 s into the second call, its own timeout sends the second call_end.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        until { count("call_end") == 2 }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        boris.send("action" to "call_offer", "target_id" to 1, "sender_name" to "Борис", "payload" to sdp)
        until { CallManager.callInfo.value.state == CallState.INCOMING }
        // An incoming ring left unanswered past 30 s must send call_reject to the caller.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        until { count("call_reject") == 1 }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        boris.send("action" to "call_offer", "target_id" to 1, "sender_name" to "Борис", "payload" to sdp)
        waitForText("Входящий звонок")
        // An explicit decline must send call_reject as well.
        button("Отклонить").performClick()
        until { count("call_reject") == 2 }
    }

    @Test fun theSystemCallUiAnswersRejectsAndHangsUpThroughCallManager() {
        scenario = openChatWithBoris()
        boris.send("action" to "call_offer", "target_id" to 1, "sender_name" to "Борис", "payload" to sdp)
        until { CallManager.callInfo.value.state == CallState.INCOMING }
        // Fresh TeviConnection instances are used, so the test expects their callbacks to act on
        // CallManager's shared call rather than on state of their own.
        TeviConnection(true).onAnswer()
        until { CallManager.callInfo.value.state == CallState.CONNECTED && boris.find("call_answer") != null }
        TeviConnection(true).onDisconnect()
        until { boris.find("call_end") != null }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        boris.send("action" to "call_offer", "target_id" to 1, "sender_name" to "Борис", "payload" to sdp)
        until { CallManager.callInfo.value.state == CallState.INCOMING }
        TeviConnection(true).onReject()
        until { boris.find("call_reject") != null }
    }

    @Test fun anIncomingCallIntentReachesTheRunningAppAndShowsOverTheLockScreenUntilTheCallIsOver() {
        agreed()
        val s = launch(Intent(context, MainActivity::class.java)).also { waitForText("Войти") }
        // Takes the activity out of the resumed state before the call arrives.
        s.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        CallManager.onIncomingCall(2, "Борис", sdp)
        // The ringing service's full-screen intent, as the system starts it.
        Robolectric.buildService(CallService::class.java, Intent().putExtra("sender_name", "Борис").putExtra("sender_id", 2L)).create().startCommand(0, 1)
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The one notification's full-screen PendingIntent is unwrapped to its saved Intent and
        // handed to deliver, which picks onNewIntent or a relaunch as Android would.
        deliver(shadowOf(shadowOf(notifications).allNotifications.single().fullScreenIntent).savedIntent)
        waitForText("Входящий звонок")
        // While ringing the activity must show over the lock screen; after the decline and two
        // seconds it must stop doing so.
        s.onActivity { assertTrue(shadowOf(it).showWhenLocked) }
        button("Отклонить").performClick()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitForText("Войти")
        s.onActivity { assertFalse(shadowOf(it).showWhenLocked) }
    }
}
