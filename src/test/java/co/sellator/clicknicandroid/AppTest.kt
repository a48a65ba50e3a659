/*
 * Robolectric tests of startup and the shared event stream. The launcher leads to MainActivity on
 * the cached, running engine with the video plugin. The "co.sellator" method channel and the
 * "co.sellator/stream" event channel fan out to every handler registered with App.
 * MyFirebaseMessagingService turns a new token and plain pushes into Dart events, and posts
 * notifications only when permission is granted.
 */
package co.sellator.clicknicandroid

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import app.videocall.VideoCallView
import co.sellator.clicknicandroid.service.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * A getter, so each test reads the application that Robolectric created for it.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun launcherOpensMainActivityOnTheRunningCachedEngineWithThePlugin() {
        val main = openMain()
        val engine = FlutterEngineCache.getInstance()[App.basePackage]!!
        assertSame(engine, main.flutterEngine)
        assertTrue(engine.dartExecutor.isExecutingDart)
        assertSame(main, MainActivity.holder.getInstance())
        // Dart sees a single method channel, and every handler is reached through it.
        assertEquals(setOf("co.sellator"), dart.methodHandlers.keys)
        // The "co.sellator.videocall" view type comes from the plugin added in
        // configureFlutterEngine.
        assertTrue(engine.platformViewRegistry.create("co.sellator.videocall", 1) is VideoCallView)

        val fromNotification = Intent(app, LauncherActivity::class.java).putExtra("order", "42")
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, fromNotification).setup().get()
        // The extra travels from the launcher's intent to the activity it starts.
        assertEquals("42", shadowOf(launcher).nextStartedActivity.getStringExtra("order"))
    }

    @Test
    fun streamSendsNativeReadyFirstThenStartsEveryHandler_andCallsReachEveryHandler() {
        openMain()
        val seen = ArrayList<String>()
        // Each handler records what it receives under its own key, so the assertions can tell the
        // two handlers apart.
        fun register(key: String) = app.registerCallbacks(key, object : App.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                seen += "$key:${call.method}"
            }
        }, object : App.StreamHandler {
            override fun onCancel(arguments: Any?) {
                seen += "$key:cancel"
            }

            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                events!!.success("$key:listen")
            }
        })
        register("early")
        val events = dart.listen("co.sellator/stream")
        // This handler is registered after Dart has started listening, yet it is still started at
        // once, as "late:listen" in the events shows.
        register("late")
        // onNativeReady comes first with an empty data map, before any handler's own output.
        assertEquals(listOf(mapOf("name" to "onNativeReady", "data" to emptyMap<String, Any>()), "early:listen", "late:listen"), events)

        dart.invokeMethod("co.sellator", "ping")
        dart.cancel("co.sellator/stream")
        // The test compares sets, so it does not assert the order in which the handlers are
        // called.
        assertEquals(setOf("early:ping", "late:ping", "early:cancel", "late:cancel"), seen.toSet())
        assertFalse(app.isListening)
    }

    @Test
    fun newPushTokenReachesDart() {
        openMain()
        val events = dart.listen("co.sellator/stream")
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-1")
        // The event has the shape that MainActivity.forwardFcmToken builds.
        assertEquals(mapOf("name" to "onFcmTokenReceived", "data" to mapOf("token" to "token-1")), events.last())
    }

    @Test
    fun plainPushPostsItsNotificationOnlyWithPermission_andTellsDartEitherWay() {
        openMain()
        val events = dart.listen("co.sellator/stream")
        // The gcm.n.* keys give the RemoteMessage a notification with this title and body. "order"
        // is an ordinary data field that should come back in the notification's intent.
        fun push(order: String) = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Order ready")
            putString("gcm.n.body", "Pick it up")
            putString("order", order)
        })
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)

        service.onMessageReceived(push("42"))
        // Without POST_NOTIFICATIONS nothing is posted.
        assertEquals(0, notifications.size())
        // The screen is off, so the push holds a lock that lights the screen.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        // Masking mFlags with WAKE_LOCK_LEVEL_MASK leaves only the lock level, which is compared
        // with SCREEN_BRIGHT_WAKE_LOCK.
        assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, ReflectionHelpers.getField<Int>(wakeLock, "mFlags") and PowerManager.WAKE_LOCK_LEVEL_MASK)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(push("42"))
        // single() holds because the first push, sent without permission, posted nothing.
        val posted = notifications.allNotifications.single()
        assertEquals("Order ready", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Pick it up", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MyFirebaseMessagingService.channelId, posted.channelId)
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(LauncherActivity::class.java.name, opens.component!!.className)
        assertEquals("42", opens.getStringExtra("order"))
        // Dart is told about both pushes, including the one that posted no notification.
        assertEquals(listOf("onNativeReady", "onNotificationReceived", "onNotificationReceived"), names(events))

        // A second push while the first is still shown: each notification opens with its own data.
        Thread.sleep(5)
        service.onMessageReceived(push("43"))
        val orders = notifications.allNotifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("order") }
        // Two distinct orders show that the second notification did not replace the first one's
        // intent extras.
        assertEquals(setOf("42", "43"), orders.toSet())
    }
}
