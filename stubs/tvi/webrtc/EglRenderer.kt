// Stand-in for the WebRTC renderer bundled with Twilio Video (its native libraries can't load on this
// JVM): only the frame listener type that a video view hands frames to.
package tvi.webrtc

import android.graphics.Bitmap

class EglRenderer private constructor() {
    fun interface FrameListener {
        fun onFrame(frame: Bitmap)
    }
}
