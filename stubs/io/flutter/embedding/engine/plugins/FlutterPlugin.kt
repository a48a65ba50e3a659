// Stand-in for the Flutter engine's plugin API (not served by any registry).
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger, val platformViewRegistry: PlatformViewRegistry)
}

/**
 * Attaches each plugin class to the engine once; adding a second instance of the same class is
 * ignored, as in Flutter.
 */
class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    private val plugins = HashMap<Class<*>, FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        if (plugins.containsKey(plugin.javaClass)) return
        plugins[plugin.javaClass] = plugin
        plugin.onAttachedToEngine(binding)
    }
}
