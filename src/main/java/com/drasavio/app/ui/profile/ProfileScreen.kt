/*
 * Shows the signed-in user's profile, fed by two state flows: ProfileViewModel's state (user,
 * avatar version, save result, error, storage figures) and UpdateManager's state (an offered
 * update and its download). The profile is loaded once when the screen enters composition. Name
 * and nickname edits live in local state seeded from the loaded user and reach the view model only
 * when the user saves. A picked image goes straight to viewModel.uploadAvatar. Update downloads
 * run in the screen's coroutine scope through two suspend wrappers around UpdateManager.download,
 * and installing is handed to UpdateManager.install.
 */
package com.drasavio.app.ui.profile

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.drasavio.app.data.remote.UpdateManager
import com.drasavio.app.ui.auth.ChangelogDialog
import com.drasavio.app.ui.theme.UserAvatar
import kotlinx.coroutines.launch

/** The own profile: avatar, name and nickname, storage, what's new, an update offer, logout. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(onBack: () -> Unit, onLogout: () -> Unit, viewModel: ProfileViewModel = viewModel()) {
    val state by viewModel.state.collectAsState()
    val updateState by UpdateManager.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // LaunchedEffect keyed on Unit runs once per entry into composition, not on every
    // recomposition, so the profile is fetched once per visit to the screen.
    LaunchedEffect(Unit) { viewModel.loadProfile() }

    val user = state.user
    // Keyed on user, so whenever the view model publishes a different user object the field resets
    // to that user's name and unsaved typing is lost; with no user yet it holds an empty string.
    var name by remember(user) { mutableStateOf(user?.name ?: "") }
    var nickname by remember(user) { mutableStateOf(user?.nickname ?: "") }
    var showChangelog by remember { mutableStateOf(false) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.uploadAvatar(it) }
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Профиль") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } }
        )
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Until the profile arrives the column stays empty while the top bar with its back
            // button still shows; past this line user is non-null for the rest of the block.
            if (user == null) return@Column
            Column(Modifier.clickable { pickImage.launch("image/*") }, horizontalAlignment = Alignment.CenterHorizontally) {
                UserAvatar(user.id, user.displayName, user.has_avatar, size = 96.dp, fontSize = 36.sp, avatarVersion = state.avatarVersion)
                Text("Сменить фото", fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
            }
            Text(user.displayName, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            user.nickname?.let { Text("@$it", color = MaterialTheme.colorScheme.primary) }
            Text(user.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Имя") }, singleLine = true)
            OutlinedTextField(nickname, { nickname = it }, Modifier.fillMaxWidth(), label = { Text("Никнейм") }, singleLine = true)
            // A blank nickname is sent as null, so "   " clears it rather than saving spaces,
            // while the name is sent exactly as typed.
            Button(onClick = { viewModel.updateProfile(name, nickname.ifBlank { null }) }, Modifier.fillMaxWidth()) { Text("Сохранить") }
            if (state.saved) Text("Сохранено", color = MaterialTheme.colorScheme.primary)
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Byte counts become megabytes, e.g. storageUsed 5242880 shows as "5.0" and a limit of
            // 104857600 as "100".
            val mb = 1024f * 1024f
            Text("Хранилище: %.1f МБ из %.0f МБ".format(state.storageUsed / mb, state.storageLimit / mb))
            // Used share of the limit clamped to 0..1, and 0 when the limit is 0 or less so
            // nothing divides by zero; e.g. 30 MB used of 20 MB gives a full bar.
            LinearProgressIndicator(
                progress = { if (state.storageLimit > 0) (state.storageUsed.toFloat() / state.storageLimit).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth()
            )

            TextButton(onClick = { showChangelog = true }) { Text("Что нового") }
            if (updateState.available) {
                Text("Доступна версия ${updateState.versionName}", fontWeight = FontWeight.SemiBold)
                // The first matching case wins: a finished download offers install even if an
                // error is also set, a running one shows only its percentage, an error shows with
                // a retry, and otherwise a download button.
                when {
                    updateState.downloaded -> Button(onClick = { UpdateManager.install(context) }) { Text("Установить") }
                    updateState.downloading -> Text("Загрузка: ${updateState.progress}%")
                    updateState.error != null -> {
                        Text(updateState.error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                        Button(onClick = { scope.launch { retryUpdateDownload(context) } }) { Text("Повторить") }
                    }
                    else -> Button(onClick = { scope.launch { downloadUpdate(context) } }) { Text("Скачать обновление") }
                }
            }
            // onLogout is passed into viewModel.logout rather than called here, so leaving the
            // screen happens only when the view model invokes it.
            OutlinedButton(onClick = { viewModel.logout(onLogout) }, Modifier.fillMaxWidth()) { Text("Выйти") }
        }
    }
    // Drawn outside the Scaffold, so the dialog can open even while user is still null.
    if (showChangelog) ChangelogDialog(onDismiss = { showChangelog = false })
}

/**
 * Must be called from a coroutine; suspends while UpdateManager.download runs.
 */
suspend fun downloadUpdate(context: Context) {
    UpdateManager.download(context)
}

/**
 * Also suspends until UpdateManager.download returns; no extra work here.
 */
suspend fun retryUpdateDownload(context: Context) {
    // Makes the same call as downloadUpdate, so a retry starts a fresh UpdateManager.download with
    // the given context.
    UpdateManager.download(context)
}
