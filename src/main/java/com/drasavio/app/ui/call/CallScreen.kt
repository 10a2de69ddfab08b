package com.drasavio.app.ui.call

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.drasavio.app.data.call.CallManager
import com.drasavio.app.data.call.CallState
import com.drasavio.app.ui.theme.UserAvatar
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import kotlin.math.roundToInt

/**
 * The call over everything: the peer, the state (a timer from CallInfo's start time once
 * connected), accept and decline for an incoming call, and mute, speaker, camera, switch camera and
 * hang up. Remote video fills the screen; the own preview can be dragged. The screen stays on.
 */
@Composable
fun CallScreen(onOpenChat: () -> Unit) {
    val info by CallManager.callInfo.collectAsState()
    val window = (LocalContext.current as? Activity)?.window
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ClearWindowFlagOnDispose(window)
    }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(info.state) {
        while (info.state == CallState.CONNECTED) { now = System.currentTimeMillis(); delay(1000) }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF1B2B2A))) {
        if (info.isRemoteVideoEnabled) CallManager.getRemoteVideoTrack()?.let { VideoView(it, Modifier.fillMaxSize(), mirror = false) }
        Column(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(48.dp))
                UserAvatar(info.peerUserId, info.peerUserName, info.peerHasAvatar, size = 120.dp, fontSize = 48.sp)
                Spacer(Modifier.height(16.dp))
                Text(info.peerUserName, color = Color.White, fontSize = 26.sp)
                val status = when (info.state) {
                    CallState.OUTGOING -> "Вызов..."
                    CallState.INCOMING -> "Входящий звонок"
                    CallState.CONNECTED -> ((now - info.startTime).coerceAtLeast(0) / 1000).let { "%02d:%02d".format(it / 60, it % 60) }
                    CallState.ENDED -> "Звонок завершён"
                    CallState.IDLE -> ""
                }
                Text(status, color = Color(0xFFCCE6E3), fontSize = 16.sp)
            }
            if (info.state == CallState.INCOMING) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    RoundButton(Color(0xFFDC2626), { CallManager.rejectCall() }, CallButtonIcons.declineIcon)
                    RoundButton(Color(0xFF16A34A), { CallManager.acceptCall() }, CallButtonIcons.acceptIcon)
                }
            } else if (info.state != CallState.ENDED) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (info.state == CallState.CONNECTED) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { CallManager.toggleMute() }) { Text(if (info.isMuted) "Микрофон выкл." else "Микрофон", color = Color.White) }
                            TextButton(onClick = { CallManager.toggleSpeaker() }) { Text(if (info.isSpeaker) "Динамик вкл." else "Динамик", color = Color.White) }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            RoundButton(if (info.isVideoEnabled) Color(0xFF0D9488) else Color(0xFF3F4F4E), { CallManager.toggleVideo() }, CallButtonIcons.cameraEmoji)
                            RoundButton(Color(0xFF3F4F4E), { CallManager.switchCamera() }, CallButtonIcons.flipEmoji)
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                    RoundButton(Color(0xFFDC2626), { CallManager.endCall() }, CallButtonIcons.endCallIcon)
                }
            }
        }
        if (info.isVideoEnabled) {
            CallManager.getLocalVideoTrack()?.let { track ->
                val density = LocalDensity.current
                val w = with(density) { 110.dp.toPx() }
                val h = with(density) { 160.dp.toPx() }
                val maxX = (constraints.maxWidth - w).coerceAtLeast(0f)
                val maxY = (constraints.maxHeight - h).coerceAtLeast(0f)
                val offsetX = remember { mutableFloatStateOf(maxX) }
                val offsetY = remember { mutableFloatStateOf(0f) }
                Box(
                    Modifier.offset { IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt()) }
                        .size(110.dp, 160.dp)
                        .pointerInput(maxX, maxY) { dragCallOffset(maxX, maxY, offsetX, offsetY) }
                ) { VideoView(track, Modifier.fillMaxSize(), mirror = true) }
            }
        }
    }
}

@Composable
private fun RoundButton(color: Color, onClick: () -> Unit, content: @Composable () -> Unit) {
    FilledIconButton(onClick = onClick, modifier = Modifier.size(64.dp), shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = color), content = content)
}

@Composable
private fun VideoView(track: VideoTrack, modifier: Modifier, mirror: Boolean) {
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                init(CallManager.eglBase?.eglBaseContext, null)
                setMirror(mirror)
                track.addSink(this)
            }
        },
        onRelease = { track.removeSink(it); it.release() },
        modifier = modifier
    )
}
