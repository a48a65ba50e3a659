/*
 * Registers, on attachment to a Flutter engine, a factory that builds the video call native view
 * under a fixed view type id; detaching does nothing.
 */
package app.videocall

import io.flutter.embedding.engine.plugins.FlutterPlugin

class VideoCallPlugin : FlutterPlugin {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val messenger = binding.binaryMessenger
        binding.platformViewRegistry.registerViewFactory("co.sellator.videocall", VideoCallViewFactory(messenger))
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
