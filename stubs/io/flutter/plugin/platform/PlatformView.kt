// Stand-in for the Flutter engine's platform views (not served by any registry): factories are kept
// by view type, and the Dart side (the start example and the tests) creates and attaches views.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View?

    fun onFlutterViewAttached(flutterView: View) {}

    fun onFlutterViewDetached() {}

    fun dispose()
}

/**
 * Takes the codec class itself here; Flutter's factory takes any MessageCodec.
 */
abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context?, viewId: Int, args: Any?): PlatformView
}

class PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /** The view Flutter draws into, set by the activity that shows the engine. */
    var flutterView: ViewGroup? = null

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }

    /**
     * Dart side: creates a view of a registered type in the activity's context and attaches it to
     * the Flutter view.
     */
    fun create(viewTypeId: String, viewId: Int, args: Any? = null): PlatformView {
        val host = checkNotNull(flutterView) { "No activity shows the engine" }
        val view = checkNotNull(factories[viewTypeId]) { "No factory for $viewTypeId" }.create(host.context, viewId, args)
        host.addView(view.getView())
        view.onFlutterViewAttached(host)
        return view
    }
}
