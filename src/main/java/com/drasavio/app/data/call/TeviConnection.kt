/*
 * Telecom connection for one call. It forwards the system UI's answer, reject and disconnect
 * actions to CallManager. onRemoteHangup and onCallConnected let app code push the call's state
 * back to Telecom.
 */
package com.drasavio.app.data.call

import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.VideoProfile

class TeviConnection(
    private val isIncoming: Boolean
) : Connection() {

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        // Mute and hold capabilities let the system call UI offer those controls.
        connectionCapabilities = CAPABILITY_MUTE or CAPABILITY_SUPPORT_HOLD or CAPABILITY_HOLD
    }

    // Вызывается когда пользователь нажимает "Принять" на системном UI звонка (свайп/кнопка)
    override fun onAnswer(videoState: Int) {
        // Telecom marks the call active first, then CallManager performs the app-side accept.
        setActive()
        CallManager.acceptCall()
    }

    // Перегрузка без videoState — принимаем как аудиозвонок
    override fun onAnswer() {
        onAnswer(VideoProfile.STATE_AUDIO_ONLY)
    }

    override fun onReject() {
        CallManager.rejectCall()
    }

    override fun onDisconnect() {
        CallManager.endCall()
    }

    fun onRemoteHangup() {
        setDisconnected(DisconnectCause(DisconnectCause.REMOTE))
        // After setDisconnected, destroy releases the connection so Telecom can drop it.
        destroy()
    }

    fun onCallConnected() {
        setActive()
    }
}
