// Stand-in for Twilio Video (com.twilio:video-android): the real SDK's WebRTC libraries are native
// Android ones that can't load on this JVM, and its rooms live on Twilio's servers. Plain and
// in-process, with only the members VideoCallController calls: rooms by name, where the participants
// of one room see each other connect and leave and see each other's tracks published, enabled and
// disabled; a blank token is refused. Callbacks come later on the main thread, as over a network.
package com.twilio.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import tvi.webrtc.EglRenderer

private fun post(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

object Video {
    private val rooms = HashMap<String, MutableList<Room>>()

    @JvmStatic
    fun connect(context: Context, connectOptions: ConnectOptions, roomListener: Room.Listener): Room {
        val room = Room(connectOptions.roomName, roomListener)
        post { room.connect(connectOptions, rooms.getOrPut(room.name) { ArrayList() }) }
        return room
    }
}

class ConnectOptions private constructor(
    internal val accessToken: String,
    internal val roomName: String,
    internal val tracks: List<LocalTrack>
) {
    class Builder(private val accessToken: String) {
        private var roomName = ""
        private var audioTracks = emptyList<LocalAudioTrack>()
        private var videoTracks = emptyList<LocalVideoTrack>()

        fun roomName(roomName: String) = apply { this.roomName = roomName }
        fun audioTracks(audioTracks: List<LocalAudioTrack>) = apply { this.audioTracks = audioTracks }
        fun videoTracks(videoTracks: List<LocalVideoTrack>) = apply { this.videoTracks = videoTracks }
        fun build() = ConnectOptions(accessToken, roomName, audioTracks + videoTracks)
    }
}

class TwilioException internal constructor(val code: Int, message: String) : Exception(message)

class Room internal constructor(val name: String, private val listener: Listener) {
    interface Listener {
        fun onConnected(room: Room)
        fun onConnectFailure(room: Room, twilioException: TwilioException)
        fun onDisconnected(room: Room, twilioException: TwilioException?)
        fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant)
        fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant)
    }

    var localParticipant: LocalParticipant? = null
        private set
    val remoteParticipants = ArrayList<RemoteParticipant>()
    private var peers: MutableList<Room>? = null

    internal fun connect(options: ConnectOptions, peers: MutableList<Room>) {
        if (options.accessToken.isBlank()) {
            listener.onConnectFailure(this, TwilioException(20101, "Invalid Access Token"))
            return
        }
        val local = LocalParticipant()
        options.tracks.forEach { local.publishTrack(it) }
        localParticipant = local
        peers.forEach { remoteParticipants += RemoteParticipant(it.localParticipant!!) }
        peers += this
        this.peers = peers
        listener.onConnected(this)
        peers.forEach { if (it !== this) it.joined(local) }
    }

    private fun joined(participant: LocalParticipant) {
        val remote = RemoteParticipant(participant)
        remoteParticipants += remote
        listener.onParticipantConnected(this, remote)
    }

    private fun left(participant: LocalParticipant) {
        val remote = remoteParticipants.first { it.source === participant }
        remoteParticipants -= remote
        remote.left()
        listener.onParticipantDisconnected(this, remote)
    }

    fun disconnect() {
        val peers = peers ?: return
        this.peers = null
        peers -= this
        val local = localParticipant!!
        local.tracks.toList().forEach { local.unpublishTrack(it) }
        remoteParticipants.forEach { it.source.watchers -= it }
        post {
            peers.forEach { it.left(local) }
            listener.onDisconnected(this, null)
        }
    }
}

class LocalParticipant internal constructor() {
    internal val tracks = ArrayList<LocalTrack>()
    internal val watchers = ArrayList<RemoteParticipant>()

    fun publishTrack(track: LocalTrack): Boolean {
        tracks += track
        track.publisher = this
        post { watchers.forEach { it.published(track) } }
        return true
    }

    fun unpublishTrack(track: LocalTrack): Boolean {
        if (!tracks.remove(track)) return false
        track.publisher = null
        post { watchers.forEach { it.unpublished(track) } }
        return true
    }

    internal fun changed(track: LocalTrack) {
        post { watchers.forEach { it.changed(track) } }
    }
}

class RemoteParticipant internal constructor(internal val source: LocalParticipant) {
    interface Listener {
        fun onVideoTrackSubscribed(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack)
        fun onVideoTrackUnsubscribed(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack)
        fun onVideoTrackEnabled(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication)
        fun onVideoTrackDisabled(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication)
        fun onAudioTrackEnabled(remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication)
        fun onAudioTrackDisabled(remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication)
    }

    private var listener: Listener? = null
    private val subscribed = HashMap<LocalVideoTrack, RemoteVideoTrack>()

    val remoteVideoTracks get() = source.tracks.filterIsInstance<LocalVideoTrack>().map { RemoteVideoTrackPublication(it, subscribed[it]) }
    val remoteAudioTracks get() = source.tracks.filterIsInstance<LocalAudioTrack>().map { RemoteAudioTrackPublication(it) }

    init {
        source.watchers += this
    }

    /** The participant's video tracks are subscribed once there is a listener to tell. */
    fun setListener(listener: Listener) {
        this.listener = listener
        post { source.tracks.forEach { published(it) } }
    }

    internal fun published(track: LocalTrack) {
        val listener = listener ?: return
        if (track !is LocalVideoTrack || subscribed.containsKey(track)) return
        val remote = RemoteVideoTrack(track)
        subscribed[track] = remote
        listener.onVideoTrackSubscribed(this, RemoteVideoTrackPublication(track, remote), remote)
    }

    internal fun unpublished(track: LocalTrack) {
        val remote = subscribed.remove(track) ?: return
        listener?.onVideoTrackUnsubscribed(this, RemoteVideoTrackPublication(track as LocalVideoTrack, null), remote)
    }

    internal fun changed(track: LocalTrack) {
        val listener = listener ?: return
        if (track is LocalVideoTrack) {
            val publication = RemoteVideoTrackPublication(track, subscribed[track])
            if (track.isEnabled) listener.onVideoTrackEnabled(this, publication) else listener.onVideoTrackDisabled(this, publication)
        } else if (track is LocalAudioTrack) {
            val publication = RemoteAudioTrackPublication(track)
            if (track.isEnabled) listener.onAudioTrackEnabled(this, publication) else listener.onAudioTrackDisabled(this, publication)
        }
    }

    internal fun left() {
        source.watchers -= this
        subscribed.keys.toList().forEach { unpublished(it) }
    }
}

class RemoteVideoTrackPublication internal constructor(private val track: LocalVideoTrack, val remoteVideoTrack: RemoteVideoTrack?) {
    val isTrackEnabled get() = track.isEnabled
}

class RemoteAudioTrackPublication internal constructor(private val track: LocalAudioTrack) {
    val isTrackEnabled get() = track.isEnabled
}

/** What a local track shares: its enabled state, told to the participant that published it. */
abstract class LocalTrack internal constructor(enabled: Boolean) {
    var isEnabled = enabled
        private set
    internal var publisher: LocalParticipant? = null

    fun enable(enabled: Boolean) {
        if (isEnabled == enabled) return
        isEnabled = enabled
        publisher?.changed(this)
    }

    /**
     * Here release only marks the track disabled, without telling its publisher's watchers;
     * Twilio's release also frees the track's native resources, after which the track is no longer
     * usable.
     */
    fun release() {
        isEnabled = false
    }
}

interface VideoTrack {
    val isEnabled: Boolean

    /** The picture a sink shows now, or null when the track sends none. */
    fun frame(): Bitmap?

    fun addSink(videoView: VideoView) {
        videoView.track = this
        videoView.invalidate()
    }

    fun removeSink(videoView: VideoView) {
        if (videoView.track !== this) return
        videoView.track = null
        videoView.invalidate()
    }
}

class RemoteVideoTrack internal constructor(private val source: LocalVideoTrack) : VideoTrack {
    override val isEnabled get() = source.isEnabled

    override fun frame() = source.frame()
}

class LocalVideoTrack private constructor(enabled: Boolean, private val videoCapturer: CameraCapturer) : LocalTrack(enabled), VideoTrack {
    override fun frame() = if (isEnabled) videoCapturer.frame() else null

    companion object {
        /**
         * Never null here; Twilio's create may return null when the track cannot be made.
         */
        @JvmStatic
        fun create(context: Context, enabled: Boolean, videoCapturer: CameraCapturer) = LocalVideoTrack(enabled, videoCapturer)
    }
}

class LocalAudioTrack private constructor(enabled: Boolean) : LocalTrack(enabled) {
    companion object {
        /**
         * Never null here; Twilio's create may return null when the track cannot be made.
         */
        @JvmStatic
        fun create(context: Context, enabled: Boolean) = LocalAudioTrack(enabled)
    }
}

/** The device's camera: each camera gives a plain picture of its own colour. */
class CameraCapturer(context: Context, cameraSource: CameraSource) {
    enum class CameraSource { FRONT_CAMERA, BACK_CAMERA }

    var cameraSource = cameraSource
        private set

    fun switchCamera() {
        cameraSource = if (cameraSource == CameraSource.FRONT_CAMERA) CameraSource.BACK_CAMERA else CameraSource.FRONT_CAMERA
    }

    internal fun frame(): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply {
        eraseColor(if (cameraSource == CameraSource.FRONT_CAMERA) Color.BLUE else Color.GREEN)
    }
}

/** A plain view that shows the frames of the track whose sink it is. */
class VideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    internal var track: VideoTrack? = null
    private var mirror = false

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
        invalidate()
    }

    /** Hands the next frame shown to listener, scaled; a view with no frame hands none. */
    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float) {
        val frame = track?.frame() ?: return
        post { listener.onFrame(Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt(), (frame.height * scale).toInt(), true)) }
    }

    /**
     * Only drops the track here; Twilio's view also frees its renderer's resources.
     */
    fun release() {
        track = null
    }

    override fun onDraw(canvas: Canvas) {
        val frame = track?.frame() ?: return
        canvas.save()
        if (mirror) canvas.scale(-1f, 1f, width / 2f, height / 2f)
        canvas.drawBitmap(frame, null, Rect(0, 0, width, height), null)
        canvas.restore()
    }
}
