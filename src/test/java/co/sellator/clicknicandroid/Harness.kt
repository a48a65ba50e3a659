/*
 * Helpers shared by the Robolectric tests. openMain takes the real launch path, dart reaches the
 * messenger of App's cached engine, idleUntil polls the main looper for asynchronous results, and
 * names pulls event names for order checks. dart throws through `!!` when no engine is cached
 * under basePackage.
 */
package co.sellator.clicknicandroid

import android.os.Looper
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the launcher as Android would and follows it to the MainActivity it opens. */
fun openMain(): MainActivity {
    val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
    // Starting MainActivity with the intent the launcher sent keeps the launcher's extras.
    return Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
}

/** What Dart talks through: the messenger of the engine App cached. */
val dart: BinaryMessenger get() = FlutterEngineCache.getInstance()[App.basePackage]!!.dartExecutor.binaryMessenger

/** Runs the main looper until value gives non-null, for work that other threads post back (Glide). */
fun <T> idleUntil(value: () -> T?): T {
    // 300 rounds with a 10 ms sleep each allow about three seconds, plus idle time, before "timed
    // out".
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/**
 * Every event must be a Map; any other value throws ClassCastException.
 */
fun names(events: List<Any?>) = events.map { (it as Map<*, *>)["name"] }
