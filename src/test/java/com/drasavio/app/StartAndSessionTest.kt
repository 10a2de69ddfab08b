/*
 * Runs the app from launch through agreement, changelog, login or activation, stored session,
 * forced update, announcement and presence against the in-memory backend. Each test prepares state
 * before launch (agreed(), a stored session, TokenStorage values, backend versions or timeouts),
 * because the start flow reads it. The tests then check the outcome through TokenStorage, backend
 * fields and the Compose tree. Where the point is that something does not happen, a short sleep
 * plus waitForIdle stands in for a poll.
 */
package com.drasavio.app

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.drasavio.app.data.call.CallManager
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.UpdateManager
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Start, agreement and changelog, login, activation, stored session, update, announcement, presence. */
class StartAndSessionTest : AppTest() {
    private fun storeSession(email: String, password: String): PeerClient {
        val user = PeerClient(backend, email, password)
        // The token comes from a real login by the peer client, so the backend recognizes it when
        // the app starts.
        runBlocking { TokenStorage(context).saveSession(user.token, user.userId) }
        return user
    }

    @Test fun firstRunAgreementNeedsTheBoxAndIsNotFollowedByTheChangelog() {
        launch()
        waitForText("Да, я принимаю")
        text("Да, я принимаю").assertIsNotEnabled()
        // The agreement screen has one toggleable node, the checkbox that enables the accept
        // button.
        compose.onNode(isToggleable()).performClick()
        text("Да, я принимаю").assertIsEnabled().performClick()
        waitForGone("Добро пожаловать!")
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Новое")).fetchSemanticsNodes().isEmpty())
        runBlocking {
            assertTrue(TokenStorage(context).isAgreementAccepted())
            // On first run the current version is recorded as seen, which is why no changelog
            // follows.
            assertEquals(UpdateManager.CURRENT_VERSION, TokenStorage(context).getSeenVersion())
        }
    }

    @Test fun aNewVersionShowsTheChangelogWhichBrowsesAndIsStoredOnOk() {
        // A seen version of 2.0.0 with the agreement already accepted makes the start flow open
        // the changelog at the current version.
        runBlocking { TokenStorage(context).acceptAgreement(); TokenStorage(context).setSeenVersion("2.0.0") }
        launch()
        waitForText("v${UpdateManager.CURRENT_VERSION}")
        // The newest entry is shown first, so "Новее" is disabled there.
        button("Новее").assertIsNotEnabled()
        button("Старее").performClick()
        waitForText("v2.0.0")
        button("Новее").performClick()
        waitForText("v2.1.0")
        text("OK").performClick()
        waitForGone("v2.1.0")
        assertEquals(UpdateManager.CURRENT_VERSION, runBlocking { TokenStorage(context).getSeenVersion() })
    }

    @Test fun emptyFieldsSendNothingAndActivationWithAnInviteLetsIn() {
        agreed()
        launch()
        waitForText("Войти")
        text("Войти").performClick()
        Thread.sleep(300); compose.waitForIdle()
        // The backend issues tokens only on a successful login or activation, so an empty map
        // shows nothing was sent.
        assertTrue(backend.tokens.isEmpty())
        text("У меня есть приглашение").performClick()
        text("Email").performTextInput("gleb@tevi.test")
        text("Код приглашения").performTextInput("000000")
        text("Новый пароль").performTextInput("gleb-pass")
        text("Активировать").performClick()
        // The backend answers 400 for an invite whose email or code does not match, and the app
        // shows this error.
        waitForText("Неверный код или email")
        compose.onNode(androidx.compose.ui.test.hasText("000000")).performTextReplacement("483920")
        text("Активировать").performClick()
        waitForText("Чаты")
        // Activation sets the invited user's status to active and clears the code.
        assertEquals("active", backend.users.first { it.email == "gleb@tevi.test" }.status)
    }

    @Test fun aStoredSessionGoesStraightToTheChatListAndUploadsTheKeyAndPushToken() {
        agreed()
        storeSession("anna@tevi.test", "anna-pass")
        launch()
        waitForText("Чаты")
        // Both uploads happen in the background after start, so the test polls until the public
        // key and the same token FirebaseMessaging reports are stored.
        until { backend.user(1).publicKey != null && backend.user(1).pushToken == FirebaseMessaging.getInstance().token.result }
        assertEquals("Анна", CallManager.myName)
    }

    @Test fun noStoredTokenStaysOnLogin() {
        agreed()
        launch()
        waitForText("Войти")
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Чаты")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun aMinimumVersionAboveThisOneBlocksUntilTheUpdateIsDownloadedAndInstalled() {
        agreed()
        // A minimum of 2.2.0 above the running version makes the update mandatory.
        backend.version = "2.3.0"; backend.minVersion = "2.2.0"
        launch()
        waitForText("Требуется обновление")
        text("Скачать обновление").performClick()
        waitForText("Установить обновление")
        // The downloaded package starts with the header line the backend writes, holding the
        // version it served.
        assertTrue(File(context.filesDir, "updates/tevi-update.apk").readText().startsWith("TEVI-UPDATE 2.3.0"))
        text("Установить обновление").performClick()
        val started = shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The install is started as an ACTION_VIEW intent with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", started.type)
        backend.version = "2.1.0"; backend.minVersion = "2.0.0"
        runBlocking { UpdateManager.checkForUpdate() }
    }

    @Test fun versionsCompareNumberByNumber() {
        // Versions are compared part by part as numbers: 10 > 9 in the second part, although as
        // text "10" sorts before "9.9".
        assertTrue(UpdateManager.isNewer("2.10.0", "2.9.9"))
        assertTrue(UpdateManager.isNewer("2.1.1", "2.1"))
        // A missing part counts as equal to 0 here, so 2.1 is not newer than 2.1.0, while 2.1.1 is
        // newer than 2.1.
        assertFalse(UpdateManager.isNewer("2.1", "2.1.0"))
        assertFalse(UpdateManager.isNewer("1.9.9", "2.0.0"))
    }

    @Test fun theAnnouncementShowsOnceAndUnderstoodMarksItRead() {
        agreed()
        storeSession("anna@tevi.test", "anna-pass")
        launch()
        waitForText("Добро пожаловать в 2.1")
        text("Понятно").performClick()
        waitForGone("Добро пожаловать в 2.1")
        // "Понятно" sends the read mark; the backend adds user 1 to readBy.
        assertTrue(1L in backend.announcements.first().readBy)
        // The backend returns only the first announcement user 1 has not read, so the second
        // launch should show none.
        launch()
        waitForText("Чаты")
        Thread.sleep(300); compose.waitForIdle()
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Понятно")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun heartbeatsKeepTheUserOnlineWhileInFrontAndLeavingOrClosingRecordsLastSeen() {
        agreed()
        val peer = PeerClient(backend, "boris@tevi.test", "boris-pass").connect()
        val app = launch()
        loginAs("anna@tevi.test", "anna-pass")
        // The backend broadcasts user_status to every other connected user; this counts those
        // about user 1 that the peer received with the given payload.
        fun statuses(payload: String) = peer.received.count { it["action"].asString == "user_status" && it["sender_id"].asLong == 1L && it["payload"].asString == payload }
        until { statuses("online") > 0 }
        val before = statuses("online")
        // Moving the paused main looper on by 16 s makes the app's next delayed heartbeat due;
        // each heartbeat makes the backend broadcast online again.
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.SECONDS)
        until { statuses("online") > before }
        // In the background the heartbeats stop: past the timeout the user is offline, last seen at the last one.
        app.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        // Clearing lastSeen means the later non-null check shows that expiry set it.
        backend.user(1).lastSeen = null
        // With a 300 ms timeout the backend's 100 ms timer marks the user away soon after the
        // heartbeats stop.
        backend.heartbeatTimeoutMs = 300
        until { statuses("offline") == 1 && !backend.isOnline(1) }
        assertNotNull(backend.user(1).lastSeen)
        val back = statuses("online")
        // Back in front, the app sends heartbeats again, and each one clears the away mark and
        // broadcasts online.
        app.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        until { statuses("online") > back && backend.isOnline(1) }
        // The timeout is restored before disconnecting, so the second offline comes from the
        // socket closing and not from expiry.
        backend.heartbeatTimeoutMs = 30_000
        com.drasavio.app.data.remote.WebSocketManager.disconnect()
        until { statuses("offline") == 2 }
        peer.close()
    }
}
