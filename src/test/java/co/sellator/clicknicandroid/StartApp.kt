package co.sellator.clicknicandroid

import io.flutter.embedding.engine.FlutterEngineCache
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): Robolectric plays Android, creating App from the manifest and starting the
 * launcher; this follows the launcher to the activity it opens and prints what that shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val next = shadowOf(launcher).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val engine = FlutterEngineCache.getInstance()[App.basePackage]!!
        println("Application: ${app.javaClass.simpleName}; launcher finished: ${launcher.isFinishing}")
        println("Shown: ${main.javaClass.simpleName} on cached engine '${App.basePackage}', same engine: ${main.flutterEngine === engine}")
        println("Dart entrypoint running: ${engine.dartExecutor.isExecutingDart}")
        println("Channels for Dart: ${engine.dartExecutor.binaryMessenger.methodHandlers.keys} and ${engine.dartExecutor.binaryMessenger.streamHandlers.keys}")
        println("Dart listening on co.sellator/stream gets: ${engine.dartExecutor.binaryMessenger.listen("co.sellator/stream")}")
    }
}
