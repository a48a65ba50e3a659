/*
 * Runs one Twilio video call for a screen and turns Twilio's room and participant callbacks into
 * VideoCallListener calls. The local camera and microphone tracks are created in the constructor,
 * before any room exists, and join publishes whichever tracks exist at that moment. roomListener
 * and participantListener keep remoteVideoTrack pointing at the remote video now being drawn, and
 * updateAvatar reads that field to show or hide the avatar. Views are fetched from the ViewHolder
 * on every use, so a missing view is skipped instead of failing. The lifecycle observer added in
 * init runs stop and then release on ON_DESTROY.
 */
package app.videocall

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoView
import java.io.ByteArrayOutputStream

/**
 * One video call: the local camera and microphone tracks, the Twilio room, and the remote
 * participant's video. The views come from the ViewHolder and the call events go to the listener.
 * Everything is released when the lifecycle is destroyed.
 */
class VideoCallController(
    activity: Activity?,
    private val lifecycle: Lifecycle,
    private val viewHolder: ViewHolder,
    private val listener: VideoCallListener
) : LifecycleEventObserver {

    /**
     * Each getter is called again on every use and never cached, so a null view is skipped at that
     * point and a replaced view is picked up on the next use.
     */
    interface ViewHolder {
        fun getLocalView(): VideoView?
        fun getRemoteView(): VideoView?
        fun getAvatarView(): ImageView?
    }

    /**
     * From join, onConnecting comes first and then either onConnected or onFailToConnect;
     * participant and track events come only after a connection.
     */
    interface VideoCallListener {
        fun onConnecting()
        fun onConnected()
        fun onFailToConnect(e: Exception?)
        fun onDisconnected(e: Exception?)
        /**
         * Each flag is true when any of the participant's audio or video publications is enabled
         * at the moment it is seen.
         */
        fun onParticipantConnected(isRemoteMicAllowed: Boolean, isRemoteCamAllowed: Boolean)
        fun onParticipantDisconnected()
        fun onParticipantCamStateChanged(status: Boolean)
        fun onParticipantMicStateChanged(status: Boolean)
    }

    private val logTag = "### VideoCallController"

    /**
     * The `!!` throws if no activity is passed, and only the application context is kept, so the
     * controller holds no reference to the Activity.
     */
    private val context: Context = activity!!.applicationContext
    /**
     * It starts on the front camera, and switchCamera flips the source on this same capturer.
     */
    private val cameraCapturer = CameraCapturer(context, CameraCapturer.CameraSource.FRONT_CAMERA)
    /**
     * These are null after release; every use goes through `?.`, so calls made after release do
     * nothing.
     */
    private var localAudioTrack: LocalAudioTrack? = LocalAudioTrack.create(context, true)
    private var localVideoTrack: LocalVideoTrack? = LocalVideoTrack.create(context, true, cameraCapturer)
    /**
     * join sets this. It is cleared by stop, by a connect failure, and by a disconnect of this
     * same room.
     */
    private var room: Room? = null
    /**
     * The remote track now drawn in the remote view, or null. updateAvatar and captureView read
     * it.
     */
    private var remoteVideoTrack: RemoteVideoTrack? = null

    init {
        lifecycle.addObserver(this)
    }

    /**
     * This is false when the track has been released and is null.
     */
    fun isCameraEnabled() = localVideoTrack?.isEnabled == true

    /**
     * This only toggles the existing track, which stays published. The other side sees
     * onVideoTrackDisabled or onVideoTrackEnabled and reports them as
     * onParticipantCamStateChanged.
     */
    fun setCameraEnabled(enabled: Boolean) {
        localVideoTrack?.enable(enabled)
    }

    fun isMicEnabled() = localAudioTrack?.isEnabled == true

    fun setMicEnabled(enabled: Boolean) {
        localAudioTrack?.enable(enabled)
    }

    /**
     * Replaces the camera track with a new one in the same enabled state, shown in the local view
     * and published when connected.
     */
    fun reconnectCamera() {
        // The old track is kept so its enabled state carries over; when there is none, the new
        // track starts enabled.
        val old = localVideoTrack
        old?.let { track ->
            room?.localParticipant?.unpublishTrack(track)
            viewHolder.getLocalView()?.let { track.removeSink(it) }
            track.release()
        }
        localVideoTrack = LocalVideoTrack.create(context, old?.isEnabled ?: true, cameraCapturer).also { track ->
            viewHolder.getLocalView()?.let { track.addSink(it) }
            // With no room it is only drawn locally; a later join publishes it through
            // ConnectOptions.
            room?.localParticipant?.publishTrack(track)
        }
    }

    /**
     * Replaces the microphone track with a new one in the same enabled state, published when
     * connected.
     */
    fun reconnectMic() {
        val old = localAudioTrack
        old?.let { track ->
            room?.localParticipant?.unpublishTrack(track)
            // It is unpublished first, so the room never holds the released track.
            track.release()
        }
        localAudioTrack = LocalAudioTrack.create(context, old?.isEnabled ?: true).also { track ->
            room?.localParticipant?.publishTrack(track)
        }
    }

    /**
     * Switches between the front and back camera; only the front camera's picture is mirrored.
     */
    fun switchCamera() {
        cameraCapturer.switchCamera()
        // The check runs after the switch. Going from front to back gives setMirror(false), and
        // going back to front gives setMirror(true).
        viewHolder.getLocalView()?.setMirror(cameraCapturer.cameraSource == CameraCapturer.CameraSource.FRONT_CAMERA)
    }

    fun join(token: String, roomName: String) {
        // The room field is assigned right away from Video.connect, before the connection
        // completes, and roomListener reports the outcome.
        Log.d(logTag, "join $roomName")
        listener.onConnecting()
        // listOfNotNull leaves out released tracks, so after release the call joins with no local
        // media.
        val options = ConnectOptions.Builder(token)
            .roomName(roomName)
            .audioTracks(listOfNotNull(localAudioTrack))
            .videoTracks(listOfNotNull(localVideoTrack))
            .build()
        room = Video.connect(context, options, roomListener)
    }

    fun disconnectFromRoom() {
        // The room field stays set here; onDisconnected clears it later because it is the same
        // room.
        room?.disconnect()
    }

    /**
     * The picture shown in the avatar view while the participant's camera is off or absent.
     */
    fun passParticipantProfile(url: String) {
        val avatarView = viewHolder.getAvatarView() ?: return
        // The image loads asynchronously into the view; whether the view is visible is decided
        // only by updateAvatar.
        Glide.with(avatarView).load(url).circleCrop().into(avatarView)
    }

    /**
     * Gives the next frame that view shows, as PNG bytes on the main thread, or null when the view
     * shows no video or the frame can't be encoded.
     */
    fun captureView(view: VideoView, callback: (ByteArray?) -> Unit) {
        // Any view other than the current local view is treated as the remote one.
        val track = if (view === viewHolder.getLocalView()) localVideoTrack else remoteVideoTrack
        // A disabled or missing track answers null at once, on the caller's thread, and no frame
        // listener is added.
        if (track?.isEnabled != true) {
            callback(null)
            return
        }
        val mainHandler = Handler(Looper.getMainLooper())
        // The scale 1f asks for the frame at full size. Compression runs on whichever thread
        // delivers the frame, and only the callback is posted to the main thread.
        view.addFrameListener({ frame ->
            val bytes = ByteArrayOutputStream()
            // PNG is lossless, so the quality value 100 is ignored.
            val encoded = frame.compress(Bitmap.CompressFormat.PNG, 100, bytes)
            mainHandler.post { callback(if (encoded) bytes.toByteArray() else null) }
        }, 1f)
    }

    /**
     * The constructor never attaches the local view, so this must be called once the views exist.
     * It also makes the avatar visible while no remote video is shown.
     */
    fun onViewAttached() {
        viewHolder.getLocalView()?.let { localVideoTrack?.addSink(it) }
        updateAvatar()
    }

    fun stop() {
        // The field is nulled right after, so the later onDisconnected fails its identity check
        // and leaves the field as it is. It still clears the remote video and notifies the
        // listener.
        room?.disconnect()
        room = null
    }

    /**
     * The room is not touched here, which is why onStateChanged calls stop first.
     */
    fun release() {
        lifecycle.removeObserver(this)
        localVideoTrack?.release()
        localVideoTrack = null
        localAudioTrack?.release()
        localAudioTrack = null
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            stop()
            release()
        }
    }

    private fun showRemoteVideo(track: RemoteVideoTrack?) {
        val remoteView = viewHolder.getRemoteView()
        if (remoteView != null) {
            // The previous track's sink is removed before the new one is added, so the view draws
            // only one track. A null track just clears the view.
            remoteVideoTrack?.removeSink(remoteView)
            track?.addSink(remoteView)
        }
        // The field is set before updateAvatar because updateAvatar reads it.
        remoteVideoTrack = track
        updateAvatar()
    }

    private fun updateAvatar() {
        // With no remote track, or a disabled one, the avatar is VISIBLE; an enabled remote track
        // hides it with GONE.
        viewHolder.getAvatarView()?.visibility = if (remoteVideoTrack?.isEnabled == true) View.GONE else View.VISIBLE
    }

    private fun participantJoined(participant: RemoteParticipant) {
        // The listener is set before anything else, so track subscriptions that arrive afterwards
        // reach participantListener.
        participant.setListener(participantListener)
        listener.onParticipantConnected(
            participant.remoteAudioTracks.any { it.isTrackEnabled },
            participant.remoteVideoTracks.any { it.isTrackEnabled }
        )
    }

    private val roomListener = object : Room.Listener {
        override fun onConnected(room: Room) {
            listener.onConnected()
            // Participants already in the room when it connects get the same handling as those who
            // join later.
            room.remoteParticipants.forEach { participantJoined(it) }
        }

        override fun onConnectFailure(room: Room, twilioException: TwilioException) {
            this@VideoCallController.room = null
            listener.onFailToConnect(twilioException)
        }

        override fun onDisconnected(room: Room, twilioException: TwilioException?) {
            // The identity check stops a disconnect of an older room from clearing a newer room
            // that a later join has set.
            if (this@VideoCallController.room === room) this@VideoCallController.room = null
            showRemoteVideo(null)
            listener.onDisconnected(twilioException)
        }

        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            participantJoined(remoteParticipant)
        }

        override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
            // The remote video is cleared whichever participant left.
            showRemoteVideo(null)
            listener.onParticipantDisconnected()
        }
    }

    private val participantListener = object : RemoteParticipant.Listener {
        override fun onVideoTrackSubscribed(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack) {
            // A newly subscribed track replaces whatever track was shown before.
            showRemoteVideo(remoteVideoTrack)
        }

        override fun onVideoTrackUnsubscribed(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication, remoteVideoTrack: RemoteVideoTrack) {
            // The view is cleared only when the track that went away is the one being shown.
            if (this@VideoCallController.remoteVideoTrack === remoteVideoTrack) showRemoteVideo(null)
        }

        override fun onVideoTrackEnabled(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication) {
            // updateAvatar reads the track's isEnabled, which now reports the new state.
            updateAvatar()
            listener.onParticipantCamStateChanged(true)
        }

        override fun onVideoTrackDisabled(remoteParticipant: RemoteParticipant, remoteVideoTrackPublication: RemoteVideoTrackPublication) {
            updateAvatar()
            listener.onParticipantCamStateChanged(false)
        }

        override fun onAudioTrackEnabled(remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication) {
            listener.onParticipantMicStateChanged(true)
        }

        override fun onAudioTrackDisabled(remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication) {
            listener.onParticipantMicStateChanged(false)
        }
    }
}
