/*
 * Builds the app's root Compose screen and picks, in order, what fills the window: an active call,
 * then a forced update, then the normal navigation graph. At start it checks for an update and,
 * from stored flags, opens either the agreement dialog or the changelog dialog, never both at
 * once. The update check and the presence heartbeat restart each time the lifecycle reaches
 * RESUMED. The navigation host moves from login to the chat list, profile and single chats; routes
 * are built as strings, and the chat destination parses them back into typed arguments. The
 * agreement, changelog, announcement and share-picker dialogs sit on top of the graph, and their
 * visibility lives in remembered MutableState objects that the suspend helpers receive.
 */
package com.drasavio.app.ui.navigation

import android.app.Activity
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.drasavio.app.MainActivity
import com.drasavio.app.data.call.CallManager
import com.drasavio.app.data.call.CallState
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.UpdateManager
import com.drasavio.app.ui.auth.AgreementDialog
import com.drasavio.app.ui.auth.ChangelogDialog
import com.drasavio.app.ui.auth.LoginScreen
import com.drasavio.app.ui.call.CallScreen
import com.drasavio.app.ui.chat.ChatListScreen
import com.drasavio.app.ui.chat.ChatScreen
import com.drasavio.app.ui.chat.SharePickerDialog
import com.drasavio.app.ui.profile.ProfileScreen
import kotlinx.coroutines.launch

/**
 * An openChatUserId above zero opens that chat right after login. The share picker shows while
 * either shareText or shareImageUri is non-null. onShareHandled runs after a pick or a dismiss.
 */
@Composable
fun NavGraph(
    openChatUserId: Long = 0L,
    openChatUserName: String = "",
    shareText: String? = null,
    shareImageUri: android.net.Uri? = null,
    onShareHandled: () -> Unit = {}
) {
    // The controller is remembered before the early returns below, so the back stack survives
    // while the call or forced-update screen replaces the graph.
    val navController = rememberNavController()

    // ─── Полноэкранный звонок — оверлей поверх всего ─────────────────────
    val callInfo by CallManager.callInfo.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one TokenStorage instead of building a new one each
    // time.
    val tokenStorage = remember { TokenStorage(context) }

    // Проверяем обновление и состояние соглашений при запуске
    val showAgreementState = remember { mutableStateOf(false) }
    var showAgreement by showAgreementState
    val showChangelogState = remember { mutableStateOf(false) }
    var showChangelog by showChangelogState
    // Keyed on Unit, so this runs once each time NavGraph enters composition. The agreement takes
    // priority, and the changelog is considered only when the agreement is already accepted.
    LaunchedEffect(Unit) {
        UpdateManager.checkForUpdate()

        val needAgreement = !tokenStorage.isAgreementAccepted()
        if (needAgreement) {
            showAgreement = true
        } else {
            val seenVer = tokenStorage.getSeenVersion()
            // Any difference counts, not just a newer version: a stored version that differs from
            // CURRENT_VERSION in any way shows the changelog.
            if (seenVer != UpdateManager.CURRENT_VERSION) {
                showChangelog = true
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current

    // Повторяется при каждом возврате экрана в состояние RESUMED
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle starts the block on reaching RESUMED, cancels it when the lifecycle
        // drops below that state, and starts it again on the next resume.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            UpdateManager.checkForUpdate()
        }
    }
    // Online presence: a heartbeat every 15 s while the app is in front.
    LaunchedEffect(lifecycleOwner) {
        // The heartbeat loop is cancelled while the screen is paused or stopped, so presence is
        // only sent while the app is in front.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) { heartbeatLoop() }
    }

    // This is null when the context is not an Activity, and then the setShowOnLock call below is
    // skipped.
    val activity = (context as? Activity)
    // Keyed on the call state, so the effect reruns on every transition. Show-on-lock is switched
    // off only when the state returns to IDLE.
    LaunchedEffect(callInfo.state) {
        if (callInfo.state == CallState.IDLE) {
            (activity as? MainActivity)?.setShowOnLock(false)
        }
    }

    // Effects declared above this line keep running during a call. Everything below, including the
    // announcement state, leaves composition and is rebuilt when the call ends.
    if (callInfo.state != CallState.IDLE) {
        // Полноэкранный CallScreen поверх всего UI
        CallScreen(onOpenChat = { })
        return
    }

    // Read after the call check, so an ongoing call takes priority over a forced update.
    val updateState by UpdateManager.state.collectAsState()

    // Принудительное обновление — блокирует весь UI
    if (updateState.forceUpdate) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text("Требуется обновление", fontWeight = FontWeight.Bold, fontSize = 22.sp)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Текущая версия (${UpdateManager.CURRENT_VERSION}) больше не поддерживается. " +
                            "Обновите до версии ${updateState.versionName}.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )
                Spacer(Modifier.height(24.dp))
                // These branches are exclusive and checked in order: downloaded shows install,
                // downloading shows progress, otherwise a download button. An error message can
                // appear under any of them.
                if (updateState.downloaded) {
                    Button(onClick = { UpdateManager.install(context) }) {
                        Text("Установить обновление")
                    }
                } else if (updateState.downloading) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    // The progress value is shown as is with a percent sign, so 42 displays as
                    // "42%".
                    Text("${updateState.progress}%", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // The download runs in the composition's scope and is cancelled if NavGraph
                    // leaves composition.
                    Button(onClick = { scope.launch { downloadUpdate(context) } }) {
                        Text("Скачать обновление")
                    }
                }
                if (updateState.error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(updateState.error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
            }
        }
        return
    }

    // The Box lets the dialogs below draw over the NavHost.
    Box(modifier = Modifier.fillMaxSize()) {
        NavHost(
            navController = navController,
            startDestination = "login"
        ) {
            // ─── Экран входа ─────────────────────────────────────────────────
            composable("login") {
                // Popping "login" inclusively keeps Back on the chat list from returning to login.
                // A requested chat is then pushed on top with roomId 0, and the name is encoded so
                // that, for example, "Ann Lee" becomes "Ann%20Lee" and cannot break the path.
                LoginScreen(
                    onLoginSuccess = {
                        navController.navigate("chats") {
                            popUpTo("login") { inclusive = true }
                        }
                        // Открываем запрошенный чат
                        if (openChatUserId > 0L) {
                            navController.navigate("chat/0/$openChatUserId/${Uri.encode(openChatUserName)}")
                        }
                    }
                )
            }

            // ─── Список чатов ─────────────────────────────────────────────────
            composable("chats") {
                ChatListScreen(
                    onChatClick = { roomId, peerUserId, peerUserName ->
                        navController.navigate("chat/$roomId/$peerUserId/${Uri.encode(peerUserName)}")
                    },
                    onLogout = {
                        navController.navigate("login") {
                            // popUpTo(0) inclusive clears the whole back stack, so login becomes
                            // the only entry.
                            popUpTo(0) { inclusive = true }
                        }
                    },
                    onOpenProfile = {
                        navController.navigate("profile")
                    }
                )
            }

            // ─── Профиль ──────────────────────────────────────────────────────
            composable("profile") {
                ProfileScreen(
                    onBack = { navController.popBackStack() },
                    onLogout = {
                        navController.navigate("login") {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                )
            }

            // ─── Чат ──────────────────────────────────────────────────────────
            composable(
                route = "chat/{roomId}/{peerUserId}/{peerUserName}" +
                        "?shareText={shareText}&shareImageUri={shareImageUri}",
                arguments = listOf(
                    navArgument("roomId") { type = NavType.LongType },
                    navArgument("peerUserId") { type = NavType.LongType },
                    navArgument("peerUserName") { type = NavType.StringType },
                    navArgument("shareText") { type = NavType.StringType; defaultValue = "" },
                    navArgument("shareImageUri") { type = NavType.StringType; defaultValue = "" }
                )
            ) { backStackEntry ->
                val roomId = backStackEntry.arguments?.getLong("roomId") ?: return@composable
                // Bundle.getLong gives 0 for a missing key, so these elvis returns only trigger
                // when the arguments bundle itself is null; in that case nothing is drawn.
                val peerUserId = backStackEntry.arguments?.getLong("peerUserId") ?: return@composable
                val peerUserName = backStackEntry.arguments?.getString("peerUserName") ?: return@composable
                // The share arguments default to "", and an empty string is treated as absent.
                // Non-empty values were percent-encoded (UTF-8) by the picker, and Navigation has
                // already decoded them once, so they are used as they are.
                val sharedText = backStackEntry.arguments?.getString("shareText")
                    ?.takeIf { it.isNotEmpty() }
                // A non-empty value becomes a Uri through Uri.parse.
                val sharedImageUri = backStackEntry.arguments?.getString("shareImageUri")
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { android.net.Uri.parse(it) }

                // searchOrCreateRoom runs in NavGraph's scope, not the destination's, so it keeps
                // running if the user leaves this chat before it ends.
                ChatScreen(
                    roomId = roomId,
                    peerUserId = peerUserId,
                    peerUserName = peerUserName,
                    onBack = { navController.popBackStack() },
                    onOpenUserChat = { value ->
                        scope.launch { searchOrCreateRoom(tokenStorage, value, navController) }
                    },
                    prefillText = sharedText,
                    prefillImageUri = sharedImageUri
                )
            }
        }

        // Диалог согласия с пользовательским соглашением
        if (showAgreement) {
            // The agreement dialog only offers an accept callback; acceptAgreement receives the
            // state object so it can hide the dialog.
            AgreementDialog(
                onAccept = {
                    scope.launch { acceptAgreement(tokenStorage, showAgreementState) }
                }
            )
        }

        // Диалог "что нового"
        if (showChangelog) {
            // markChangelogSeen receives the state object so it can hide the dialog after its
            // work.
            ChangelogDialog(
                onDismiss = {
                    scope.launch { markChangelogSeen(tokenStorage, showChangelogState) }
                }
            )
        }

        // ─── Объявление ──────────────────────────────────────────────────────
        val activeAnnouncementState = remember { mutableStateOf<com.drasavio.app.data.remote.AnnouncementDto?>(null) }
        // Remembered inside the Box below the early returns, so a call or forced update drops any
        // shown announcement, and the fetch runs again afterwards.
        var activeAnnouncement by activeAnnouncementState
        // Asked for once the user is in, at start or after logging in. Without a token, or on any
        // request failure, no announcement is shown.
        val signedIn = navController.currentBackStackEntryAsState().value?.destination?.route.let { it != null && it != "login" }
        // signedIn is false while the route is null or "login" and true for any other route. Keyed
        // on that boolean, moving between chats and profile does not refetch, but logging out and
        // back in does.
        LaunchedEffect(signedIn) {
            if (!signedIn) return@LaunchedEffect
            try {
                val token = tokenStorage.getToken() ?: return@LaunchedEffect
                // The stored token is sent as a Bearer authorization header.
                val ann = com.drasavio.app.data.remote.ApiClient.apiService.getAnnouncement("Bearer $token")
                activeAnnouncement = ann.announcement
            } catch (_: Exception) {}
        }

        // Ignoring onDismissRequest means only the button can close the dialog.
        activeAnnouncement?.let { ann ->
            AlertDialog(
                onDismissRequest = { /* Нельзя закрыть свайпом */ },
                confirmButton = {
                    // Without a token the dialog stays; a failed request still clears it.
                    TextButton(onClick = {
                        scope.launch { markAnnouncementRead(tokenStorage, ann, activeAnnouncementState) }
                    }) { Text("Понятно") }
                },
                title = { Text(ann.title, fontWeight = FontWeight.Bold) },
                text = { Text(ann.body, style = MaterialTheme.typography.bodyMedium) }
            )
        }

        // Диалог выбора чата для пересылки
        if (shareText != null || shareImageUri != null) {
            // The text and image URI are percent-encoded into the query, with "" when absent; the
            // chat destination reads "" as no value. The stack is reset to the chat list before
            // the chat is pushed, so Back from the chat lands on the list.
            SharePickerDialog(
                shareText = shareText,
                shareImageUri = shareImageUri,
                onPick = { roomId, peerId, peerName ->
                    val encodedText = shareText?.let { Uri.encode(it) } ?: ""
                    val encodedUri = shareImageUri?.toString()
                        ?.let { Uri.encode(it) } ?: ""
                    navController.navigate("chats") { popUpTo(0) { inclusive = true } }
                    navController.navigate(
                        "chat/$roomId/$peerId/${Uri.encode(peerName)}?shareText=$encodedText&shareImageUri=$encodedUri"
                    )
                    onShareHandled()
                },
                onDismiss = onShareHandled
            )
        }
    }
}
