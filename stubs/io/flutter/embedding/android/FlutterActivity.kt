// Stand-in for the Flutter engine's activity (not served by any registry): it takes the cached engine,
// shows a plain view where Flutter would draw, hosts the platform views in it, and lets the
// subclass configure the engine.
package io.flutter.embedding.android

import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

open class FlutterActivity : ComponentActivity() {
    var flutterEngine: FlutterEngine? = null
        private set

    open fun getCachedEngineId(): String? = null

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engineId = getCachedEngineId()
        // With no cached engine id this stub throws, where Flutter's activity creates an engine of
        // its own.
        val engine = checkNotNull(engineId?.let { FlutterEngineCache.getInstance()[it] }) {
            "The requested cached FlutterEngine did not exist: '$engineId'"
        }
        flutterEngine = engine
        val flutterView = FrameLayout(this)
        setContentView(flutterView)
        engine.platformViewRegistry.flutterView = flutterView
        configureFlutterEngine(engine)
    }
}
