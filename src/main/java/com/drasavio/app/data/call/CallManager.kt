/*
 * Runs one-to-one WebRTC calls, audio first with optional video, as a single shared state machine
 * whose progress is published through the callInfo StateFlow. init must run first to build the EGL
 * context and PeerConnectionFactory. startCall on the caller side, or onIncomingCall followed by
 * acceptCall on the callee side, builds a peer connection with a local audio track. The two sides
 * then exchange offer, answer and ICE candidates as Envelope messages over WebSocketManager, and
 * handleSignal accepts them only from the current peer. Video is added mid-call by toggleVideo
 * through a reoffer/reanswer pair, and every end path funnels into endCallInternal.
 */
package com.drasavio.app.data.call

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.drasavio.app.data.local.TokenStorage
import com.drasavio.app.data.remote.ApiClient
import com.drasavio.app.data.remote.Envelope
import com.drasavio.app.data.remote.WebSocketManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * Context inject edilmeli: CallManager.init(context)
 */
object CallManager {

    private const val TAG = "CallManager"

    /**
     * Backing flow for callInfo. Every change replaces the whole CallInfo through copy, so
     * collectors see one snapshot at a time. Its state gates startCall and onIncomingCall, which
     * act only from IDLE, and endCallInternal, which is skipped in IDLE or ENDED.
     */
    private val _callInfo = MutableStateFlow(CallInfo())
    val callInfo: StateFlow<CallInfo> = _callInfo

    /**
     * Built once by init and kept afterwards. Every source, track and connection comes from it, so
     * before init the ?. chains below quietly create nothing.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    /**
     * The single live connection. createPeerConnection replaces it at each call start, and
     * endCallInternal closes it and sets it to null.
     */
    private var peerConnection: PeerConnection? = null
    private var localAudioTrack: AudioTrack? = null
    private var ringtonePlayer: MediaPlayer? = null
    /**
     * Caller-side ringback, created in startRingbackTone and released in stopRingbackTone.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * Application context captured by init; every helper that needs a Context returns early while
     * this is null.
     */
    private var appContext: Context? = null
    /** Runs the 30 s unanswered timeout of the ringing call only. */
    private val ringTimeout = Handler(Looper.getMainLooper())

    /**
     * These video objects stay null until toggleVideo first enables video; endCallInternal
     * disposes the capturer and helper and drops both track references.
     */
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Flipped by switchCamera before it searches, and set by addVideoTrack to the facing of the
     * camera it actually opened.
     */
    private var isFrontCamera = true

    /**
     * Sent as sender_name in the call_offer envelope and left empty unless assigned from outside.
     */
    var myName: String = ""
    var eglBase: EglBase? = null
        private set
    /**
     * Renderers read these two tracks; both are null outside a video call and again after
     * teardown.
     */
    fun getLocalVideoTrack() = localVideoTrack
    fun getRemoteVideoTrack() = remoteVideoTrack

    /**
     * The default is two public STUN endpoints, and loadTurnServers may replace the whole list. It
     * is read only when createPeerConnection builds a connection, so a replacement affects the
     * next call, not the one in progress.
     */
    private var iceServers = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer()
    )


    /**
     * Fetches TURN credentials on an IO coroutine and rebuilds the list as one STUN entry plus
     * every returned URI, all sharing one username and credential. It returns with nothing changed
     * when init has not run or no token is stored, and any exception keeps the previous list. The
     * caller does not wait for the result.
     */
    fun loadTurnServers() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val ctx = appContext ?: return@launch
                val token = TokenStorage(ctx).getToken() ?: return@launch
                val resp = ApiClient.apiService
                    .getTurnCredentials("Bearer $token")
                val servers = mutableListOf<PeerConnection.IceServer>(
                    PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
                )
                resp.uris.forEach { uri ->
                    servers.add(PeerConnection.IceServer.builder(uri)
                        .setUsername(resp.username)
                        .setPassword(resp.credential)
                        .createIceServer())
                }
                // A whole new list is assigned rather than the old one being mutated, so a list
                // already passed to a connection is not altered.
                iceServers = servers
                Log.d(TAG, "TURN servers loaded: ${resp.uris}")
            } catch (e: Exception) {
                Log.d(TAG, "TURN not available, using STUN only")
            }
        }
    }

    /**
     * The application context is stored on every call, but the WebRTC stack is built only once;
     * later calls return after refreshing appContext. The EGL context is created first because
     * both codec factories share it.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        if (peerConnectionFactory != null) return
        eglBase = EglBase.create()
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        val decoderFactory = DefaultVideoDecoderFactory(eglBase!!.eglBaseContext)
        // In DefaultVideoEncoderFactory the two flags enable the Intel VP8 encoder and H.264 high
        // profile.
        val encoderFactory = DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoDecoderFactory(decoderFactory)
            .setVideoEncoderFactory(encoderFactory)
            .createPeerConnectionFactory()
    }

    /**
     * Does nothing unless the state is IDLE. The order is required: the connection must exist
     * before addAudioTrack attaches to it, and the track must be attached before createOffer so
     * the offer carries an audio section.
     */
    fun startCall(peerUserId: Long, peerUserName: String, peerHasAvatar: Boolean = false) {
        val current = _callInfo.value
        if (current.state != CallState.IDLE) return
        _callInfo.value = CallInfo(state = CallState.OUTGOING, peerUserId = peerUserId, peerUserName = peerUserName, peerHasAvatar = peerHasAvatar)
        startRingbackTone()
        createPeerConnection(peerUserId)
        addAudioTrack()
        createOffer(peerUserId)
        // 30 s unanswered timeout. It ends the call only if it is still OUTGOING, so a call that
        // connected or ended meanwhile is untouched; the next call's start removes it.
        ringTimeout.removeCallbacksAndMessages(null)
        ringTimeout.postDelayed({
            if (_callInfo.value.state == CallState.OUTGOING) endCall()
        }, 30_000)
    }

    /**
     * Driven by a received offer. A user in any non-IDLE state answers call_busy, and local state
     * is left as it is. Otherwise the offer is stored as the remote description, so acceptCall can
     * later answer it.
     */
    fun onIncomingCall(senderID: Long, senderName: String, sdpOffer: String) {
        if (_callInfo.value.state != CallState.IDLE) {
            WebSocketManager.send(Envelope(action = "call_busy", target_id = senderID))
            return
        }
        _callInfo.value = CallInfo(state = CallState.INCOMING, peerUserId = senderID, peerUserName = senderName)
        createPeerConnection(senderID)
        addAudioTrack()
        // Only refreshes the name and avatar flag in the background; the call goes ahead whether
        // or not the lookup succeeds.
        loadPeerAvatar(senderID)
        // Removes any earlier pending timeout so that only this call's timer can fire.
        ringTimeout.removeCallbacksAndMessages(null)
        ringTimeout.postDelayed({
            if (_callInfo.value.state == CallState.INCOMING) rejectCall()
        }, 30_000)
        val sdp = SessionDescription(SessionDescription.Type.OFFER, sdpOffer)
        peerConnection?.setRemoteDescription(object : SimpleSdpObserver() {
            override fun onSetSuccess() { Log.d(TAG, "Remote description set") }
        }, sdp)
    }

    /**
     * Stops local alerting, tells the connection holder that the call connected, then answers the
     * offer stored by onIncomingCall. The 30 s timer stays queued but does nothing once the state
     * has left INCOMING. peerUserId is read before the async callback, so the answer goes to this
     * call's peer.
     */
    fun acceptCall() {
        stopRingtone()
        stopCallService()
        cancelCallNotification()
        // Exceptions from the holder are swallowed, and the holder is cleared either way so it
        // hears about this call only once.
        try { ActiveConnectionHolder.get()?.onCallConnected() } catch (_: Exception) {}
        ActiveConnectionHolder.clear()
        val peerUserId = _callInfo.value.peerUserId
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        peerConnection?.createAnswer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                // The answer is sent without waiting for the local description's success callback.
                peerConnection?.setLocalDescription(SimpleSdpObserver(), sdp)
                WebSocketManager.send(Envelope(action = "call_answer", target_id = peerUserId, payload = sdp.description))
                // The callee counts as CONNECTED once its answer is created. The caller reaches
                // CONNECTED in handleSignal after applying that answer. startTime is wall-clock
                // milliseconds.
                _callInfo.value = _callInfo.value.copy(state = CallState.CONNECTED, startTime = System.currentTimeMillis())
            }
        }, constraints)
    }

    /**
     * Used by the user and by the INCOMING timeout. The peer's handleSignal treats call_reject the
     * same as call_end.
     */
    fun rejectCall() {
        stopRingtone()
        stopCallService()
        cancelCallNotification()
        WebSocketManager.send(Envelope(action = "call_reject", target_id = _callInfo.value.peerUserId))
        endCallInternal()
    }

    /**
     * Hang-up from any phase, also called by the OUTGOING timeout; the peer tears down when
     * call_end reaches its handleSignal.
     */
    fun endCall() {
        WebSocketManager.send(Envelope(action = "call_end", target_id = _callInfo.value.peerUserId))
        endCallInternal()
    }

    /**
     * With no context it returns before touching either side, so the device setting and isSpeaker
     * change together or not at all.
     */
    fun toggleSpeaker() {
        val ctx = appContext ?: return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val newVal = !_callInfo.value.isSpeaker
        am.isSpeakerphoneOn = newVal
        _callInfo.value = _callInfo.value.copy(isSpeaker = newVal)
    }

    /**
     * Muting disables the local track instead of removing it, so no renegotiation is needed;
     * isMuted true means the track is disabled.
     */
    fun toggleMute() {
        val newVal = !_callInfo.value.isMuted
        localAudioTrack?.setEnabled(!newVal)
        _callInfo.value = _callInfo.value.copy(isMuted = newVal)
    }

    /**
     * There are three cases. The first enable builds the camera, track and capturer, starts
     * capture at 640x480 and 30 fps, and renegotiates because a track was added. A later enable
     * only re-enables the track and restarts capture. Disabling stops capture but keeps the track
     * and its sender, so turning it back on needs no new offer.
     */
    fun toggleVideo() {
        val newVal = !_callInfo.value.isVideoEnabled
        val peerUserId = _callInfo.value.peerUserId
        if (newVal && localVideoTrack == null) {
            addVideoTrack()
            localVideoTrack?.setEnabled(true)
            try { videoCapturer?.startCapture(640, 480, 30) } catch (_: Exception) {}
            // Sends call_reoffer, which the peer answers with call_reanswer through handleSignal.
            renegotiate(peerUserId)
        } else if (newVal) {
            localVideoTrack?.setEnabled(true)
            try { videoCapturer?.startCapture(640, 480, 30) } catch (_: Exception) {}
        } else {
            localVideoTrack?.setEnabled(false)
            try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        }
        _callInfo.value = _callInfo.value.copy(isVideoEnabled = newVal)

        // Kamera açılınca speaker'a geç
        if (newVal && !_callInfo.value.isSpeaker) {
            toggleSpeaker()
        }

        // Karşı tarafa bildir
        if (newVal && localVideoTrack != null) {
            // Every enable with a track present delays the "on" notice by 500 ms, which gives a
            // first enable's reoffer a head start. Disabling sends "off" at once.
            Handler(Looper.getMainLooper()).postDelayed({
                WebSocketManager.send(Envelope(
                    action = "call_video_toggle",
                    target_id = peerUserId,
                    payload = "on"
                ))
            }, 500)
        } else {
            WebSocketManager.send(Envelope(
                action = "call_video_toggle",
                target_id = peerUserId,
                payload = if (newVal) "on" else "off"
            ))
        }
    }

    /**
     * Picks the first camera whose facing matches the flipped flag and hands its name to the
     * active capturer. When no camera matches, or no capturer exists yet, the camera does not
     * change. Exceptions are only logged.
     */
    fun switchCamera() {
        try {
            val ctx = appContext ?: return
            val enumerator = Camera2Enumerator(ctx)
            isFrontCamera = !isFrontCamera
            val deviceName = enumerator.deviceNames.firstOrNull {
                if (isFrontCamera) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it)
            } ?: return
            videoCapturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFront: Boolean) {}
                override fun onCameraSwitchError(error: String) {
                    Log.e(TAG, "Camera switch error: $error")
                }
            }, deviceName)
        } catch (e: Exception) {
            Log.e(TAG, "switchCamera: ${e.message}")
        }
    }



    /**
     * Receives call signals from the socket. Any envelope whose sender_id differs from the current
     * peerUserId is dropped before the action is examined.
     */
    fun handleSignal(envelope: Envelope) {
        if (envelope.sender_id != _callInfo.value.peerUserId) {
            Log.d(TAG, "Ignoring ${envelope.action} from non-peer user")
            return
        }
        when (envelope.action) {
            "call_answer" -> {
                // Ringback stops as soon as the answer arrives, but CONNECTED and startTime are
                // set only after the remote description is applied successfully.
                stopRingbackTone()
                val sdp = SessionDescription(SessionDescription.Type.ANSWER, envelope.payload)
                peerConnection?.setRemoteDescription(object : SimpleSdpObserver() {
                    override fun onSetSuccess() {
                        _callInfo.value = _callInfo.value.copy(state = CallState.CONNECTED, startTime = System.currentTimeMillis())
                    }
                }, sdp)
            }
            "call_ice" -> {
                // Payload layout matches onIceCandidate: sdpMid|||sdpMLineIndex|||sdp. For example
                // "0|||0|||candidate:..." splits into mid "0", index 0 and the candidate line. Any
                // other part count is ignored.
                val parts = envelope.payload.split("|||")
                if (parts.size == 3) {
                    peerConnection?.addIceCandidate(IceCandidate(parts[0], parts[1].toInt(), parts[2]))
                }
            }
            "call_reject", "call_end", "call_busy" -> endCallInternal()
            "call_video_toggle" -> {
                // Any payload other than exactly "on" counts as off.
                val isVideoOn = envelope.payload == "on"
                _callInfo.value = _callInfo.value.copy(isRemoteVideoEnabled = isVideoOn)
            }
            "call_reoffer" -> {
                // The peer added a track during the call, so its new offer is applied, answered
                // and replied to with call_reanswer; call state does not change.
                val sdp = SessionDescription(SessionDescription.Type.OFFER, envelope.payload)
                peerConnection?.setRemoteDescription(SimpleSdpObserver(), sdp)
                val constraints = MediaConstraints().apply {
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                    mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
                }
                peerConnection?.createAnswer(object : SimpleSdpObserver() {
                    override fun onCreateSuccess(desc: SessionDescription) {
                        peerConnection?.setLocalDescription(SimpleSdpObserver(), desc)
                        WebSocketManager.send(Envelope(action = "call_reanswer", target_id = envelope.sender_id, payload = desc.description))
                    }
                }, constraints)
            }
            "call_reanswer" -> {
                // Completes a renegotiation that this side started in renegotiate; callInfo is not
                // touched.
                val sdp = SessionDescription(SessionDescription.Type.ANSWER, envelope.payload)
                peerConnection?.setRemoteDescription(SimpleSdpObserver(), sdp)
            }
        }
    }

    /**
     * Uses the same constraints as createOffer, but the call_reoffer action makes the peer treat
     * it as renegotiation in handleSignal rather than as a new call.
     */
    private fun renegotiate(peerUserId: Long) {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        peerConnection?.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                peerConnection?.setLocalDescription(SimpleSdpObserver(), sdp)
                WebSocketManager.send(Envelope(action = "call_reoffer", target_id = peerUserId, payload = sdp.description))
            }
        }, constraints)
    }

    /**
     * Prefers the first front camera, else the first camera of any facing, and builds nothing when
     * none exists. isFrontCamera then records the facing actually opened. An exception is logged
     * and leaves whatever was assigned before it.
     */
    private fun addVideoTrack() {
        try {
            val ctx = appContext ?: return
            val pcf = peerConnectionFactory ?: return
            val egl = eglBase ?: return
            val enumerator = Camera2Enumerator(ctx)
            val frontCamera = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull() ?: return
            videoCapturer = enumerator.createCapturer(frontCamera, null) ?: return
            isFrontCamera = enumerator.isFrontFacing(frontCamera)
            // Capture runs on the helper's own thread and shares the EGL context created in init.
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", egl.eglBaseContext)
            val videoSource = pcf.createVideoSource(videoCapturer!!.isScreencast)
            videoCapturer!!.initialize(surfaceTextureHelper, ctx, videoSource.capturerObserver)
            localVideoTrack = pcf.createVideoTrack("video0", videoSource)
            localVideoTrack?.setEnabled(false) // disabled baslar
            // Attached while the track is still disabled; toggleVideo enables it afterwards and
            // sends a new offer.
            peerConnection?.addTrack(localVideoTrack)
        } catch (e: Exception) {
            Log.e(TAG, "addVideoTrack failed: ${e.message}")
        }
    }

    /**
     * Builds a Unified Plan connection from the iceServers list current at this moment. Its
     * observer forwards local ICE candidates to peerUserId, tears down on DISCONNECTED or FAILED,
     * and stores any remote video track.
     */
    private fun createPeerConnection(peerUserId: Long) {
        val config = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        peerConnection = peerConnectionFactory?.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                // Produces the three-part sdpMid|||sdpMLineIndex|||sdp form that handleSignal
                // splits.
                WebSocketManager.send(Envelope(action = "call_ice", target_id = peerUserId,
                    payload = "${candidate.sdpMid}|||${candidate.sdpMLineIndex}|||${candidate.sdp}"))
            }
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
                Log.d(TAG, "Connection state: $state")
                // If teardown has already run, the IDLE/ENDED guard in endCallInternal makes this
                // call do nothing.
                if (state == PeerConnection.PeerConnectionState.DISCONNECTED || state == PeerConnection.PeerConnectionState.FAILED) {
                    endCallInternal()
                }
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) { Log.d(TAG, "ICE connection: $state") }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track()
                // Only video receivers are stored. A received video track also marks remote video
                // as on before any call_video_toggle arrives.
                if (track is VideoTrack) {
                    remoteVideoTrack = track
                    _callInfo.value = _callInfo.value.copy(isRemoteVideoEnabled = true)
                }
            }
        })
    }

    /**
     * Must run after createPeerConnection, because it attaches to whatever connection exists. Each
     * call creates a new source and track.
     */
    private fun addAudioTrack() {
        val audioSource = peerConnectionFactory?.createAudioSource(MediaConstraints())
        localAudioTrack = peerConnectionFactory?.createAudioTrack("audio0", audioSource)
        localAudioTrack?.setEnabled(true)
        peerConnection?.addTrack(localAudioTrack)
    }

    /**
     * Requests both audio and video from the callee; the sent offer includes myName so the callee
     * can show who is calling.
     */
    private fun createOffer(peerUserId: Long) {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"))
        }
        peerConnection?.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                peerConnection?.setLocalDescription(SimpleSdpObserver(), sdp)
                WebSocketManager.send(Envelope(action = "call_offer", target_id = peerUserId, sender_name = myName, payload = sdp.description))
            }
        }, constraints)
    }

    /**
     * Loops the default system ringtone on the ring stream. Any failure is swallowed and leaves no
     * player.
     */
    private fun startRingtone() {
        try {
            val ctx = appContext ?: return
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtonePlayer = MediaPlayer().apply {
                setDataSource(ctx, uri)
                setAudioStreamType(AudioManager.STREAM_RING)
                isLooping = true
                prepare()
                start()
            }
        } catch (_: Exception) {}
    }

    /**
     * Does nothing when no player exists. The field is set to null only if both stop and release
     * succeed.
     */
    private fun stopRingtone() {
        try { ringtonePlayer?.stop(); ringtonePlayer?.release(); ringtonePlayer = null } catch (_: Exception) {}
    }

    private fun startRingbackTone() {
        // Full volume. This is the caller's ringback while OUTGOING, stopped on answer or teardown.
        try { toneGenerator = ToneGenerator(AudioManager.STREAM_RING, ToneGenerator.MAX_VOLUME); toneGenerator?.startTone(ToneGenerator.TONE_SUP_RINGTONE) } catch (_: Exception) {}
    }

    private fun stopRingbackTone() {
        try { toneGenerator?.stopTone(); toneGenerator?.release(); toneGenerator = null } catch (_: Exception) {}
    }

    /**
     * Looks up the peer among the user's rooms. When a room's peer has this id, it replaces the
     * name taken from the offer and sets the avatar flag.
     */
    private fun loadPeerAvatar(peerUserId: Long) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val ctx = appContext ?: return@launch
                val token = TokenStorage(ctx).getToken() ?: return@launch
                val resp = ApiClient.apiService.getRooms("Bearer $token")
                val room = resp.rooms?.firstOrNull { it.peer?.id == peerUserId }
                room?.peer?.let { peer ->
                    _callInfo.value = _callInfo.value.copy(
                        peerUserName = peer.displayName,
                        peerHasAvatar = peer.has_avatar
                    )
                }
            } catch (_: Exception) {}
        }
    }

    private fun stopCallService() {
        try {
            val ctx = appContext ?: return
            CallService.stop(ctx)
        } catch (_: Exception) {}
    }

    /**
     * Removes the notification posted under CallService.NOTIFICATION_ID.
     */
    private fun cancelCallNotification() {
        try {
            val ctx = appContext ?: return
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(CallService.NOTIFICATION_ID)
        } catch (_: Exception) {}
    }

    /**
     * One teardown for every end path: hang-up, rejection, timeouts, peer signals and connection
     * loss. The guard runs it only once, so call_end followed by a FAILED change tears down a
     * single time. Sounds and notices stop first, then the camera is released, the connection
     * closed, the speaker restored and ENDED shown.
     */
    private fun endCallInternal() {
        if (_callInfo.value.state == CallState.IDLE || _callInfo.value.state == CallState.ENDED) return
        stopRingbackTone()
        stopRingtone()
        stopCallService()
        cancelCallNotification()
        // The holder hears onRemoteHangup even when this side ended the call.
        try { ActiveConnectionHolder.get()?.onRemoteHangup() } catch (_: Exception) {}
        ActiveConnectionHolder.clear()
        // Capture stops before the capturer is disposed, and the capturer is disposed before its
        // SurfaceTextureHelper.
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        videoCapturer = null
        try { surfaceTextureHelper?.dispose() } catch (_: Exception) {}
        surfaceTextureHelper = null
        localVideoTrack = null
        remoteVideoTrack = null
        try { peerConnection?.close() } catch (_: Exception) {}
        peerConnection = null
        localAudioTrack = null
        // The speakerphone is a system-wide setting, so it goes back off with the call.
        if (_callInfo.value.isSpeaker) toggleSpeaker()
        _callInfo.value = _callInfo.value.copy(state = CallState.ENDED)
        // After 1.5 s callInfo becomes a default CallInfo(). Until then the state stays ENDED, so
        // startCall returns without acting and onIncomingCall replies call_busy.
        Handler(Looper.getMainLooper()).postDelayed({ _callInfo.value = CallInfo() }, 1500)
    }

}
