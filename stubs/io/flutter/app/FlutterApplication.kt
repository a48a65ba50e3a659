// Stand-in for the Flutter engine's application class (the engine is not served by any registry).
package io.flutter.app

import android.app.Application

/**
 * Does nothing in onCreate here, unlike Flutter's, which starts the loader's initialization there.
 */
open class FlutterApplication : Application()
