/*
 * Hosts the native video call view that Flutter embeds. It inflates a layout holding a mirrored
 * local video view, a remote video view and a placeholder image, and hands these to a
 * VideoCallController through the ViewHolder getters. Flutter drives the call over a per-view
 * method channel whose commands map onto controller calls. The controller's listener callbacks
 * come back as maps with a name and a data entry on a per-view event channel. Dispose detaches
 * both channels, stops and releases the controller, then releases the video views.
 */
package app.videocall

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import co.sellator.clicknicandroid.MainActivity
import co.sellator.clicknicandroid.R
import com.twilio.video.VideoView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class VideoCallView(context: Context?, viewId: Int, messenger: BinaryMessenger) : PlatformView,
    MethodChannel.MethodCallHandler, VideoCallController.ViewHolder,
    VideoCallController.VideoCallListener {
    
    private val logTag = "### VIDEO_CALL"
    
    private val rootView: View
    private var selfView: VideoView?
    private var callerView: VideoView?
    private var placeholderImage: ImageView?
    
    private var eventSink: EventChannel.EventSink? = null
    
    private val methodChannel: MethodChannel
    private val streamChannel: EventChannel
    
    private var callController: VideoCallController?
    
    
    init {
        Log.d(logTag, "init")
    
        // Inflated with no parent and not attached; Flutter places the view itself after reading
        // it through getView.
        rootView = LayoutInflater.from(context).inflate(R.layout.video_call_view, null, false)
        selfView = rootView.findViewById(R.id.self_view)
        callerView = rootView.findViewById(R.id.caller_view)
        placeholderImage = rootView.findViewById(R.id.placeholder_image)
    
        // Mirrors the local preview, so the user sees themselves as in a mirror.
        selfView!!.setMirror(true)
    
        // Appending viewId gives each view instance its own channel, so several embedded views do
        // not receive each other's calls.
        methodChannel = MethodChannel(messenger, "co.sellator.videocall-ui/$viewId")
        methodChannel.setMethodCallHandler(this)
    
        streamChannel = EventChannel(messenger, "co.sellator.videocall-ui/stream/$viewId")
        streamChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onCancel(arguments: Any?) {}
            // eventSink stays null until the Dart side starts listening, and onCancel does not
            // clear it, so the last sink given is kept.
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                this@VideoCallView.eventSink = eventSink
            }
        })
        
        // MainActivity.holder must already hold an instance when the view is built. Both the
        // controller's first argument and its lifecycle come from getInstance().
        val holder = MainActivity.holder
        // This view serves as both the ViewHolder that supplies the video views and the listener
        // that receives call events.
        callController = VideoCallController(
            holder.getInstance(),
            holder.getInstance()!!.lifecycle,
            this,
            this
        )
    }
    
    /**
     * Every branch replies to result exactly once in the normal path; capture commands reply
     * later, from the controller's callback.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(logTag, call.method)
    
        when (call.method) {
            "toggleCamera" -> {
                // Reads the current state and sets its opposite, so an enabled camera becomes
                // disabled and the other way round; the mic toggle below works the same way.
                val status = callController!!.isCameraEnabled()
                callController!!.setCameraEnabled(!status)
                result.success(null)
            }
            "toggleMic" -> {
                val status = callController!!.isMicEnabled()
                callController!!.setMicEnabled(!status)
                result.success(null)
            }
            "reconnectCamera" -> {
                callController!!.reconnectCamera()
                result.success(null)
            }
            "reconnectMic" -> {
                callController!!.reconnectMic()
                result.success(null)
            }
            "switchCamera" -> {
                callController!!.switchCamera()
                result.success(null)
            }
            "join" -> {
                // Expects a list of at least two strings, whose first two entries are passed to
                // join in order; a shorter list throws IndexOutOfBoundsException before any reply
                // is sent.
                val data = call.arguments as List<String>
                Log.d(logTag, data.toString())
                callController!!.join(data[0], data[1])
                result.success(null)
            }
            "disconnectFromRoom" -> {
                callController!!.disconnectFromRoom()
                result.success(null)
            }
            "passParticipantProfile" -> {
                // Only the first string in the argument list is used.
                val data = call.arguments as List<String>
                Log.d(logTag, data.toString())
                callController!!.passParticipantProfile(data[0])
                result.success(null)
            }
            "captureSelf" -> {
                if (selfView == null) {
                    Log.d(logTag, "Unable to get self view")
                    result.error("SCREENSHOT", "Unable to get self view", null)
                }
    
                // The controller hands back a value, or null on failure; a value is returned to
                // Dart as it is, and null becomes an error with the code SCREENSHOT.
                callController?.captureView(selfView!!) {
                    if (it != null) {
                        Log.d(logTag, "Self view captured")
                        result.success(it)
                    } else {
                        Log.d(logTag, "Self view capture failed")
                        result.error("SCREENSHOT", "Self view capture failed", null)
                    }
                }
            }
            "captureCaller" -> {
                if (callerView == null) {
                    Log.d(logTag, "Unable to get caller view")
                    result.error("SCREENSHOT", "Unable to get caller view", null)
                }
    
                // Works like captureSelf, but captures the remote participant's view.
                callController?.captureView(callerView!!) {
                    if (it != null) {
                        Log.d(logTag, "Caller view captured")
                        result.success(it)
                    } else {
                        Log.d(logTag, "Caller view capture failed")
                        result.error("SCREENSHOT", "Caller view capture failed", null)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }
    
    override fun onFlutterViewDetached() {
        Log.d(logTag, "onFlutterViewDetached")
    }
    
    override fun onFlutterViewAttached(flutterView: View) {
        Log.d(logTag, "onFlutterViewAttached")
        
        // The controller is told each time Flutter attaches this view.
        callController!!.onViewAttached()
    }
    
    /**
     * Each event is a map whose name entry holds the callback name and whose data entry holds a
     * map of arguments; here that map is empty.
     */
    override fun onConnecting() {
        val dataBundle: MutableMap<String, Any> = HashMap()
        dataBundle["name"] = "onConnecting"
        dataBundle["data"] = HashMap<String, Any>()
    
        eventSink!!.success(dataBundle)
    }
    
    /**
     * The data map has an exception entry, holding the exception's string form, only when e is not
     * null; otherwise it is sent empty.
     */
    override fun onFailToConnect(e: Exception?) {
        val dataBundle: MutableMap<String, Any> = HashMap()
        val callbackData: MutableMap<String, Any> = HashMap()
        
        dataBundle["name"] = "onFailToConnect"
        dataBundle["data"] = callbackData
    
        if (e != null) {
            callbackData["exception"] = e.toString()
        }
        
        eventSink!!.success(dataBundle)
    }
    
    override fun onConnected() {
        val dataBundle: MutableMap<String, Any> = HashMap()
        dataBundle["name"] = "onConnected"
        dataBundle["data"] = HashMap<String, Any>()
    
        eventSink!!.success(dataBundle)
    }
    
    override fun onDisconnected(e: Exception?) {
        val dataBundle: MutableMap<String, Any> = HashMap()
        val callbackData: MutableMap<String, Any> = HashMap()
    
        dataBundle["name"] = "onDisconnected"
        dataBundle["data"] = callbackData
    
        if (e != null) {
            callbackData["exception"] = e.toString()
        }
        
        eventSink!!.success(dataBundle)
    }
    
    /**
     * Sends the remote participant's permissions as isMicAllowed and isCamAllowed, for example
     * {name: onParticipantConnected, data: {isMicAllowed: true, isCamAllowed: false}}.
     */
    override fun onParticipantConnected(isRemoteMicAllowed: Boolean, isRemoteCamAllowed: Boolean) {
        val dataBundle: MutableMap<String, Any> = HashMap()
        val callbackData: MutableMap<String, Any> = HashMap()
    
        dataBundle["name"] = "onParticipantConnected"
        dataBundle["data"] = callbackData
    
        callbackData["isMicAllowed"] = isRemoteMicAllowed
        callbackData["isCamAllowed"] = isRemoteCamAllowed
    
        eventSink!!.success(dataBundle)
    }
    
    override fun onParticipantDisconnected() {
        val dataBundle: MutableMap<String, Any> = HashMap()
        dataBundle["name"] = "onParticipantDisconnected"
        dataBundle["data"] = HashMap<String, Any>()
    
        eventSink!!.success(dataBundle)
    }
    
    /**
     * The new camera state goes under the key enabled; the mic event below uses the same key.
     */
    override fun onParticipantCamStateChanged(status: Boolean) {
        val dataBundle: MutableMap<String, Any> = HashMap()
        val callbackData: MutableMap<String, Any> = HashMap()
        
        dataBundle["name"] = "onParticipantCamStateChanged"
        dataBundle["data"] = callbackData
        
        callbackData["enabled"] = status
        
        eventSink!!.success(dataBundle)
    }
    
    override fun onParticipantMicStateChanged(status: Boolean) {
        val dataBundle: MutableMap<String, Any> = HashMap()
        val callbackData: MutableMap<String, Any> = HashMap()
        
        dataBundle["name"] = "onParticipantMicStateChanged"
        dataBundle["data"] = callbackData
    
        callbackData["enabled"] = status
        
        eventSink!!.success(dataBundle)
    }
    
    /**
     * These getters satisfy ViewHolder; after dispose, the local and remote getters return null.
     */
    override fun getView() = rootView
    override fun getLocalView() = selfView
    override fun getRemoteView() = callerView
    override fun getAvatarView() = placeholderImage
    
    /**
     * Clears both channel handlers first, so no further commands or events reach this view. The
     * controller is then stopped before it is released, and the video views are released last and
     * dropped.
     */
    override fun dispose() {
        Log.d(logTag, "dispose")
        
        methodChannel.setMethodCallHandler(null)
        streamChannel.setStreamHandler(null)
        callController?.stop()
        callController?.release()
        callController = null
        callerView?.release()
        selfView?.release()
        callerView = null
        selfView = null
    }
}
