// Stand-in for the org.webrtc classes the app calls (io.github.webrtc-sdk:android). WebRTC's native
// engine can't load on the JVM, so these plain classes replace it wherever the app runs under
// Robolectric: they are compiled with the tests and come ahead of the real jar on the class path.
// Peer connections answer createOffer/createAnswer with SDP text built from their tracks, call the
// observers, report one host ICE candidate and CONNECTED once both descriptions are set, and
// report a remote video track when a remote description carries video. No media flows.
// Cameras are a device: Camera2Enumerator reports one back ("0") and one front ("1") camera.
@file:Suppress("unused", "UNUSED_PARAMETER")

package org.webrtc

import android.content.Context
import android.view.SurfaceView

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val mandatory: MutableList<KeyValuePair> = mutableListOf()
    @JvmField val optional: MutableList<KeyValuePair> = mutableListOf()
}

interface VideoSink
interface CapturerObserver
interface VideoDecoderFactory
interface VideoEncoderFactory
class DefaultVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory
class DefaultVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory

open class MediaStreamTrack(private val trackId: String, val kind: String) {
    var enabled = true
        private set
    fun id(): String = trackId
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
}

class AudioSource
class AudioTrack(id: String) : MediaStreamTrack(id, "audio")
class VideoSource(val isScreencast: Boolean) {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}
class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    val sinks = mutableListOf<VideoSink>()
    fun addSink(sink: VideoSink) { sinks.add(sink) }
    fun removeSink(sink: VideoSink) { sinks.remove(sink) }
}
class MediaStream(val id: String)
class DataChannel
class RtpSender(val track: MediaStreamTrack?)
class RtpReceiver(private val receivedTrack: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = receivedTrack
}

interface EglBase {
    interface Context
    val eglBaseContext: Context
    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
        }
    }
}

class RendererCommon {
    interface RendererEvents
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    fun dispose() {}
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper(threadName)
    }
}

/** Draws nothing: there are no frames on the JVM. */
class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun release() {}
}

interface CameraVideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String)
    }
    val isScreencast: Boolean
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
    fun switchCamera(handler: CameraSwitchHandler?, cameraName: String)
}

class Camera2Enumerator(context: Context) {
    /**
     * The names are fixed here, whereas the library takes its list from the device's camera
     * service.
     */
    val deviceNames: Array<String> = arrayOf("0", "1")
    fun isFrontFacing(deviceName: String) = deviceName == "1"
    fun isBackFacing(deviceName: String) = deviceName == "0"
    fun createCapturer(deviceName: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            var camera = deviceName
            var capturing = false
            override val isScreencast = false
            override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {}
            override fun startCapture(width: Int, height: Int, framerate: Int) { capturing = true }
            override fun stopCapture() { capturing = false }
            override fun dispose() { capturing = false }
            // Any name is accepted and reported done at once, where the library switches
            // asynchronously.
            override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?, cameraName: String) {
                camera = cameraName
                handler?.onCameraSwitchDone(isFrontFacing(cameraName))
            }
        }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(val uri: String, val username: String, val password: String) {
        class Builder internal constructor(private val uri: String) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String): Builder { username = value; return this }
            fun setPassword(value: String): Builder { password = value; return this }
            fun createIceServer(): IceServer = IceServer(uri, username, password)
        }
        companion object {
            @JvmStatic fun builder(uri: String): Builder = Builder(uri)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dataChannel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
    }

    val localTracks = mutableListOf<MediaStreamTrack>()
    val remoteCandidates = mutableListOf<IceCandidate>()
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    var closed = false
        private set
    private var connected = false
    private var remoteVideo: VideoTrack? = null

    fun addTrack(track: MediaStreamTrack): RtpSender { localTracks.add(track); return RtpSender(track) }

    /**
     * The SDP has only the session lines and one m= line per added track, with a fixed port and
     * payload 111. A library description also carries ICE credentials, a fingerprint and codec
     * lines.
     */
    private fun sdp(): String = buildString {
        append("v=0\r\no=- ${System.identityHashCode(this@PeerConnection)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        localTracks.forEachIndexed { i, t -> append("m=${t.kind} 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:$i\r\na=msid:stream ${t.id()}\r\n") }
    }

    /**
     * Unlike the library, which calls the observer later on its signaling thread, this stub calls
     * onCreateSuccess before createOffer returns.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        if (remoteDescription == null) observer.onCreateFailure("no remote description") 
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        observer.onSetSuccess()
        negotiated()
    }

    /**
     * Any text is stored and reported as set at once, whereas the library parses it and calls
     * onSetFailure on bad SDP. Only a video section yields a remote track, and only the first
     * time.
     */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        remoteDescription = sdp
        observer.onSetSuccess()
        if (remoteVideo == null && "m=video" in sdp.description) {
            remoteVideo = VideoTrack("remote-video")
            this.observer.onAddTrack(RtpReceiver(remoteVideo), emptyArray())
        }
        negotiated()
    }

    /**
     * A fixed loopback host candidate and CONNECTED are reported at once. There is no gathering
     * and no onIceConnectionChange, both of which the library reports.
     */
    private fun negotiated() {
        if (connected || localDescription == null || remoteDescription == null) return
        connected = true
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    /**
     * Candidates are only stored and always return true. The library hands them to ICE and can
     * return false.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean { remoteCandidates.add(candidate); return true }

    /**
     * Only the flag is set and no state callback fires, while the library tears the connection
     * down.
     */
    fun close() { closed = true }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean): Builder = this
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoDecoderFactory(factory: VideoDecoderFactory?): Builder = this
        fun setVideoEncoderFactory(factory: VideoEncoderFactory?): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection =
        PeerConnection(observer).also { created.add(it) }
    fun createAudioSource(constraints: MediaConstraints?): AudioSource = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(isScreencast)
    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack = VideoTrack(id)

    companion object {
        /** Every connection made, newest last, so a test can look at what the app set up. */
        @JvmField val created = mutableListOf<PeerConnection>()
        // This does nothing, whereas the library loads its native engine here.
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder(): Builder = Builder()
    }
}
