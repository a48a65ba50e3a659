// Stand-in for the Flutter engine's loader (not served by any registry): there are no native
// libraries or assets to load, so it only keeps the order of the two calls.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    private var started = false

    fun startInitialization(applicationContext: Context) {
        started = true
    }

    /**
     * Unlike Flutter's loader, this stub does not check that the call is on the main thread.
     */
    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        check(started) { "ensureInitializationComplete must be called after startInitialization" }
    }
}
