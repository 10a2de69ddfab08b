/*
 * No-op WebRTC SdpObserver base: subclasses override only the callbacks they need, while create
 * and set failures are logged under the SDP tag.
 */
package com.drasavio.app.data.call

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

open class SimpleSdpObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) { android.util.Log.e("SDP", "Create failed: $error") }
    override fun onSetFailure(error: String) { android.util.Log.e("SDP", "Set failed: $error") }
}
