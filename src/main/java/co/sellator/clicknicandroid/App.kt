/*
 * Starts one FlutterEngine when the application is created and caches it under basePackage. Once
 * configureFlutterEngine runs, it routes Dart method calls and event-stream lifecycle to handlers
 * registered by key. configureFlutterEngine needs onCreate to have cached the engine first, or it
 * finds nothing and does nothing. isListening, listenArguments and eventSink remember the open
 * stream so that handlers registered later still get onListen with the same sink.
 */
package co.sellator.clicknicandroid

import android.util.Log

import io.flutter.app.FlutterApplication
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.HashMap

/**
 * Hosts a single FlutterEngine cached under basePackage. It forwards calls from channel
 * "co.sellator" and stream "co.sellator/stream" to handlers registered by key.
 */
class App: FlutterApplication() {

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: MethodChannel.Result)
    }

    interface StreamHandler {
        fun onCancel(arguments: Any?)
        fun onListen(arguments: Any?, events: EventChannel.EventSink?)
    }

    private val logTag: String = "### App"
    lateinit var flutterEngine: FlutterEngine
    /**
     * Keyed by the registerCallbacks key; registering the same key again replaces the earlier
     * handler.
     */
    private var methodHandlers = HashMap<String, MethodCallHandler>()
    var streamHandlers= HashMap<String, StreamHandler>()
    /**
     * True between the stream's onListen and onCancel; while true, configureFlutterEngine returns
     * at once and new registrants are given the stored listen state.
     */
    var isListening = false
    var listenArguments: Any? = null
    var eventSink: EventChannel.EventSink? = null

    companion object {
        var basePackage: String = "co.sellator"
    }

    /**
     * Gives the call and the same result object to every registered handler in map order, so each
     * handler sees every method name.
     */
    private fun methodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.d(logTag + " | FLUTTER ENGINE", call.method)

        for (key in methodHandlers.keys) {
            val entry = methodHandlers[key]
            entry?.onMethodCall(call, result)
        }
    }

    fun configureFlutterEngine() {
        Log.d(logTag, "configureFlutterEngine")

        // Skips re-creating channels while Dart is already listening, so the live sink is not
        // replaced.
        if (isListening) {
            Log.d(logTag, "streamChannelReady")
            return
        }

        // Looked up by the current basePackage, which must match the key used in onCreate.
        val flutterEngine = FlutterEngineCache.getInstance()[basePackage]
        if (flutterEngine != null) {
            Log.d(logTag, "configureFlutterEngine $flutterEngine")

            val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "co.sellator")
            // Setting a handler on a channel name replaces any earlier handler for that name, so
            // repeated calls do not stack.
            methodChannel.setMethodCallHandler { call, result -> methodCall(call, result) }

            val eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "co.sellator/stream")
            eventChannel.setStreamHandler( object : EventChannel.StreamHandler{
                // handling cancellation of the stream
                override fun onCancel(arguments: Any?) {
                    Log.d(logTag, "EventChannel onCancel")
                    isListening = false
                    for (key in streamHandlers.keys) {
                        val entry = streamHandlers[key]
                        entry?.onCancel(arguments)
                    }
                }

                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    Log.d(logTag, "EventChannel onListen")
                    Log.d(logTag, "EventChannel -------- arguments: $arguments")
                    isListening = true
                    listenArguments = arguments
                    eventSink = events

                    // Dart is told first, with an event map like {name: onNativeReady, data: {}},
                    // before the handlers get the sink.
                    events?.let {
                        val data = HashMap<String, Any?>()
                        val event = HashMap<String, Any?>()
                        event["name"] = "onNativeReady"
                        event["data"] = data
                        it.success(event)
                        Log.d(logTag, "onNativeReady")
                    }

                    for (key in streamHandlers.keys) {
                        val entry = streamHandlers[key]
                        entry?.onListen(arguments, events)
                    }
                }
            })

        }
    }

    fun registerCallbacks(key: String, methodHandler: MethodCallHandler, streamHandler: StreamHandler) {
        Log.d(logTag, "registerMethodAndEventCallbacks: KEY[$key]")
        methodHandlers[key] = methodHandler

        streamHandlers[key] = streamHandler

        // A handler added after the stream opened gets onListen straight away with the stored
        // arguments and sink.
        if (isListening) {
            streamHandler.onListen(listenArguments, eventSink)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(logTag, "onCreate")

        flutterEngine = FlutterEngine(this)
        // The Dart side starts running here, before the engine is cached or any channel handler
        // exists.
        flutterEngine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())

        FlutterEngineCache.getInstance().put(basePackage, flutterEngine)

        Log.d(logTag, "FlutterEngine: $flutterEngine")
    }
}
