package com.drasavio.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import com.drasavio.app.data.call.CallManager
import com.drasavio.app.data.call.PhoneAccountManager
import com.drasavio.app.ui.navigation.NavGraph
import com.drasavio.app.ui.theme.TeviTheme

/**
 * The start: the theme and NavGraph, with what the launching intent carries (a chat to open from a
 * notification, shared text or an image, an incoming call that shows over the lock screen).
 */
class MainActivity : ComponentActivity() {
    private var openChatUserId by mutableLongStateOf(0L)
    private var openChatUserName by mutableStateOf("")
    private var shareText by mutableStateOf<String?>(null)
    private var shareImageUri by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CallManager.init(this)
        PhoneAccountManager.register(this)
        handleIntent(intent)
        setContent {
            TeviTheme {
                NavGraph(
                    openChatUserId = openChatUserId,
                    openChatUserName = openChatUserName,
                    shareText = shareText,
                    shareImageUri = shareImageUri,
                    onShareHandled = { shareText = null; shareImageUri = null }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        if (intent.getBooleanExtra("incoming_call", false)) setShowOnLock(true)
        val userId = intent.getLongExtra("open_chat_user_id", 0L)
        if (userId > 0L) {
            openChatUserId = userId
            openChatUserName = intent.getStringExtra("open_chat_user_name") ?: ""
        }
        if (intent.action == Intent.ACTION_SEND) {
            if (intent.type?.startsWith("image/") == true) {
                shareImageUri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                shareText = intent.getStringExtra(Intent.EXTRA_TEXT)
            }
        }
    }

    fun setShowOnLock(show: Boolean) {
        setShowWhenLocked(show)
        setTurnScreenOn(show)
    }
}
