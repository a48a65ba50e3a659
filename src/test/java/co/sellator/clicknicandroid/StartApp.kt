/*
 * Prints results instead of asserting them. It shows the application class, whether MainActivity
 * uses the cached engine, whether Dart is running, which method and stream channels are
 * registered, and what a fresh listener receives. Robolectric builds App from the manifest before
 * start runs, so openMain finds the engine already cached.
 */
package co.sellator.clicknicandroid

import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (README): Robolectric plays Android, creating App from the manifest and starting the
 * launcher; this follows the launcher to the activity it opens and prints what that shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val main = openMain()
        val engine = FlutterEngineCache.getInstance()[App.basePackage]!!
        println("Application: ${app.javaClass.simpleName}")
        println("Shown: ${main.javaClass.simpleName} on cached engine '${App.basePackage}', same engine: ${main.flutterEngine === engine}")
        println("Dart entrypoint running: ${engine.dartExecutor.isExecutingDart}")
        println("Channels for Dart: ${dart.methodHandlers.keys} and ${dart.streamHandlers.keys}")
        // This prints the events collected up to this moment, starting with onNativeReady.
        println("Dart listening on co.sellator/stream gets: ${dart.listen("co.sellator/stream")}")
    }
}
