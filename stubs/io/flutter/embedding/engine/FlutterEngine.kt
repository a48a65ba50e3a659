// Stand-in for the Flutter engine (not served by any registry): plain and in-process. Dart code does
// not run here; the start example and the tests play the Dart side through the engine's messenger
// and platform view registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

/**
 * Building an engine here loads nothing native and registers no generated plugins, unlike
 * Flutter's engine; plugins attach only through plugins.add.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor(BinaryMessenger())
    val platformViewRegistry = PlatformViewRegistry()
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger, platformViewRegistry))
}

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    operator fun get(engineId: String): FlutterEngine? = engines[engineId]

    fun put(engineId: String, engine: FlutterEngine) {
        engines[engineId] = engine
    }

    companion object {
        private val instance = FlutterEngineCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
