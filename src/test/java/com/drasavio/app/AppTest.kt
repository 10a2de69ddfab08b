package com.drasavio.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import backend.Backend
import com.drasavio.app.data.call.CallInfo
import com.drasavio.app.data.call.CallManager
import com.drasavio.app.data.crypto.CryptoManager
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.AudioCache
import com.drasavio.app.data.remote.ImageCache
import com.drasavio.app.data.remote.LinkPreviewFetcher
import com.drasavio.app.data.remote.MessageCache
import com.drasavio.app.data.remote.RoomsCache
import com.drasavio.app.data.remote.UpdateManager
import com.drasavio.app.data.remote.UpdateState
import kotlinx.coroutines.flow.MutableStateFlow
import com.drasavio.app.data.remote.WebSocketManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import androidx.compose.ui.test.performTouchInput

/**
 * Base of the tests that run the app as its user does: the backend stand-in from stubs/ on this
 * machine, MainActivity under Robolectric, driven through the screens.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /** Effects run queued on the test thread, as on the main thread of a device, not where a network call resumed. */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)
    val context: Context get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun resetState() {
        if (System.getenv("TEVI_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        backend.reset()
        WebSocketManager.disconnect()
        listOf(RoomsCache::clear, MessageCache::clear, ImageCache::clear, AudioCache::clear, LinkPreviewFetcher::clearCache).forEach { it() }
        CryptoManager.clearCache()
        @Suppress("UNCHECKED_CAST")
        (CallManager::class.java.getDeclaredField("_callInfo").apply { isAccessible = true }.get(CallManager) as MutableStateFlow<CallInfo>).value = CallInfo()
        @Suppress("UNCHECKED_CAST")
        (UpdateManager::class.java.getDeclaredField("_state").apply { isAccessible = true }.get(UpdateManager) as MutableStateFlow<UpdateState>).value = UpdateState()
        runBlocking { settings(context).edit { it.clear() } }
    }

    @After fun closeApp() {
        scenario?.close()
        WebSocketManager.disconnect()
    }

    /** A returning user: the agreement accepted and this version's changelog seen. */
    fun agreed() = runBlocking {
        TokenStorage(context).acceptAgreement()
        TokenStorage(context).setSeenVersion(UpdateManager.CURRENT_VERSION)
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> = scenario?.close().let {
        (if (intent != null) ActivityScenario.launch<MainActivity>(intent) else ActivityScenario.launch(MainActivity::class.java))
            .also {
                scenario = it
                // ProcessLifecycleOwner follows only the first test's Application; the app is in front now.
                (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
            }
    }

    /**
     * Hands an intent to the running app as Android does for the activity's launch mode and the
     * intent's flags: to onNewIntent where single-top applies, else a new instance replaces it.
     * The scenario follows its activity only while their intents filter-equal, so the running app
     * is to be launched with a plain intent for MainActivity, as the notifications' intents are.
     */
    fun deliver(intent: Intent) {
        val info = context.packageManager.getActivityInfo(ComponentName(context, MainActivity::class.java), 0)
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
            scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
            scenario!!.moveToState(Lifecycle.State.RESUMED)
        } else launch(intent)
    }

    fun waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitForGone(text: String, substring: Boolean = false, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }

    fun waitForDescription(text: String, timeout: Long = 10_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction = compose.onNodeWithText(text, substring)
    fun button(description: String): SemanticsNodeInteraction = compose.onNodeWithContentDescription(description)

    lateinit var boris: PeerClient
    var roomId = 0L

    /**
     * Anna opens her chat with Boris, a direct room or a secret one, his socket connected unless told
     * otherwise. Once its history is loaded the chat listens to the socket.
     */
    fun openChatWithBoris(secret: Boolean = false, connect: Boolean = true, borisHasKey: Boolean = true, seed: (Long) -> Unit = {}): ActivityScenario<MainActivity> {
        boris = PeerClient(backend, "boris@tevi.test", "boris-pass")
        if (!borisHasKey) backend.user(2).publicKey = null
        roomId = boris.call("POST", "api/rooms/${if (secret) "secret" else "direct"}?user_id=1")!!["room"].asJsonObject["id"].asLong
        seed(roomId)
        if (connect) boris.connect()
        agreed()
        val opened = launch()
        loginAs("anna@tevi.test", "anna-pass")
        waitForText("Борис")
        text("Борис").performClick()
        waitForText("Сообщение")
        until { backend.isOnline(1) && (MessageCache.get(roomId) != null || !borisHasKey) }
        return opened
    }

    /** Logs in through LoginScreen and waits for the chat list. */
    fun loginAs(email: String, password: String) {
        waitForText("Войти")
        text("Email").performTextInput(email)
        text("Пароль").performTextInput(password)
        text("Войти").performClick()
        waitForText("Чаты")
    }

    /** Holds a press past the long-press time on the app's clock, where the bubble's timer runs. */
    fun longPress(node: SemanticsNodeInteraction) {
        node.performTouchInput { down(center) }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        node.performTouchInput { up() }
        compose.waitForIdle()
    }

    /** Waits for a condition outside the UI, letting the main looper run meanwhile. */
    fun until(timeout: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeout) { compose.waitForIdle(); condition() }

    companion object {
        /** One stand-in per test class loader; reset before every test. */
        val backend: Backend by lazy { Backend().start() }

        /** The app's settings DataStore, cleared before each test so every test starts as a new install. */
        @Suppress("UNCHECKED_CAST")
        fun settings(context: Context): DataStore<Preferences> =
            Class.forName("com.drasavio.app.data.local.TokenStorageKt").getDeclaredMethod("getDataStore", Context::class.java)
                .apply { isAccessible = true }.invoke(null, context) as DataStore<Preferences>
    }
}
