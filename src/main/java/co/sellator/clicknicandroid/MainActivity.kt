/*
 * Hosts Flutter on the engine that App caches, instead of creating a new engine.
 * configureFlutterEngine adds VideoCallPlugin and then lets App set up its channels. Other
 * components reach the live activity through holder.getInstance() and call forwardFcmToken or
 * notifyNotificationReceived, which wrap their data into events.
 */
package co.sellator.clicknicandroid

import android.os.Bundle
import android.util.Log

import app.videocall.VideoCallPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

import java.util.HashMap

/**
 * The Flutter screen, shown on the engine App cached under basePackage. Events for Dart go out on
 * App's stream in the same shape as the others: "name" and a "data" map.
 */
class MainActivity: FlutterActivity() {

    private val logTag = "### MainActivity"

    /**
     * Gives other components the live activity. It is set in onCreate, cleared in onDestroy, and
     * may be null.
     */
    companion object holder {
        private var instance: MainActivity? = null

        fun getInstance(): MainActivity? = instance
    }

    /**
     * FlutterActivity looks this id up in FlutterEngineCache, so App must have stored the engine
     * under basePackage before this activity starts.
     */
    override fun getCachedEngineId(): String = App.basePackage

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Log.d(logTag, "configureFlutterEngine")
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(VideoCallPlugin())
        (application as App).configureFlutterEngine()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onDestroy() {
        instance = null
        // The reference is cleared before the superclass tears down, so getInstance never returns
        // a destroyed activity.
        super.onDestroy()
    }

    fun forwardFcmToken(token: String) {
        val data = HashMap<String, Any?>()
        data["token"] = token
        sendEvent("onFcmTokenReceived", data)
    }

    fun notifyNotificationReceived() {
        // An empty map is still sent, so Dart always finds a "data" key.
        sendEvent("onNotificationReceived", HashMap())
    }

    /**
     * Messaging callbacks arrive on a worker thread, and the sink must be used on the main thread.
     */
    private fun sendEvent(name: String, data: HashMap<String, Any?>) {
        runOnUiThread {
            val event = HashMap<String, Any?>()
            event["name"] = name
            event["data"] = data
            (application as App).eventSink?.success(event)
        }
    }
}
