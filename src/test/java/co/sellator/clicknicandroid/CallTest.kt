/*
 * Robolectric tests of the incoming-call flow. A data push carrying call_room makes
 * MyFirebaseMessagingService start IncomingCallService. The service shows a ringing foreground
 * notification, opens IncomingCallActivity and reports the call to Dart. The call is dismissed by
 * Answer on the screen, by Decline on the screen or in the notification, or by Dart's
 * requestEndingTransaction. A dismissed call leaves no notification, a stopped service and no
 * vibration.
 */
package co.sellator.clicknicandroid

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import co.sellator.clicknicandroid.service.IncomingCallService
import co.sellator.clicknicandroid.service.MyFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A real drawable file, so a picture loaded from this path succeeds. The failing-image test
     * uses a path that does not exist.
     */
    private val image = File("src/main/res/drawable/ic_thin_outline_phone.png").absolutePath
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * These fields are merged into the push and come back to Dart as "argument" in the call
     * events.
     */
    private val caller = mapOf("entity_type" to "doctor-3", "entity_id" to 7)

    private fun push(payload: Map<String, Any>) = RemoteMessage(Bundle().apply {
        // The payload is nested twice. The outer "data" string is JSON whose own "data" value is
        // the payload as a JSON string, for example {"data":"{\"call_room\":true,…}"}.
        putString("data", JSONObject(mapOf("data" to JSONObject(payload).toString())).toString())
    })

    /**
     * The caller keys are added with +, so on a clash caller's value wins.
     */
    private fun callPush(img: String) = push(mapOf("call_room" to true, "name" to "Dr. Ada", "img" to img) + caller)

    /** Plays Android's part: the service that the push asked for is created and started. */
    private fun receive(message: RemoteMessage): IncomingCallService {
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(message)
        // The start may come only after work posted back to the main looper, so the looper is
        // idled until a started service is recorded.
        val start = idleUntil { shadowOf(app).nextStartedService }
        // The service is built from the recorded intent and started with flags 0 and start id 1,
        // as Android would do.
        return Robolectric.buildService(IncomingCallService::class.java, start).create().startCommand(0, 1).get().also {
            assertNotNull(notifications.getNotification(MyFirebaseMessagingService.notificationId))
        }
    }

    /** The screen shows over the lock screen (Robolectric's keyguard takes no null callback when unlocked). */
    private fun openScreen(): IncomingCallActivity {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        return Robolectric.buildActivity(IncomingCallActivity::class.java).setup().get()
    }

    /**
     * Robolectric only records the stop, so onDestroy is run here to check that it ends the
     * vibration.
     */
    private fun assertDismissed(service: IncomingCallService) {
        assertNull(notifications.getNotification(MyFirebaseMessagingService.notificationId))
        assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.onDestroy()
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun callPushRingsWithItsNotificationOpensTheScreen_andReportsToDartOnce() {
        val main = openMain()
        val events = dart.listen("co.sellator/stream")
        val service = receive(callPush(image))

        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.incoming_call), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Dr. Ada", shown.extras.getString(Notification.EXTRA_TEXT))
        // The order matters, because the notification test uses actions[1] as Decline.
        assertEquals(listOf("Answer", "Decline"), shown.actions.map { it.title.toString() })
        assertNotNull(shown.getLargeIcon())
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        // The screen is started from the open MainActivity.
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        dart.listen("co.sellator/stream")
        // Dart listens a second time, and the report must still appear exactly once.
        val reported = events.filter { (it as Map<*, *>)["name"] == "onReportIncomingCallAction" }
        assertEquals(listOf(mapOf("name" to "onReportIncomingCallAction", "data" to mapOf("argument" to caller))), reported)
    }

    @Test
    fun anImageThatFailsStillShowsTheCallWithoutPicture_andAPushWithoutCallRoomStartsNothing() {
        val service = receive(callPush("/no/such/image.png"))
        // A picture that fails to load leaves the large icon null, but the call is still shown.
        assertNull(shadowOf(service).lastForegroundNotification.getLargeIcon())

        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(push(mapOf("name" to "Dr. Ada")))
        // The looper is drained so that any start which would have been posted has had its chance.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun screenShowsTheCaller_andAcceptDisablesTheCardsStopsTheServiceAndOpensTheApp() {
        // These are set before the activity is built, because the screen reads them when it is
        // created.
        IncomingCallActivity.callerName = "Dr. Ada"
        IncomingCallActivity.avatarUrl = image
        val screen = openScreen()
        assertEquals("Dr. Ada", screen.findViewById<TextView>(R.id.caller_name).text.toString())
        // The photo arrives asynchronously, so the looper is polled until a drawable is set.
        idleUntil { screen.findViewById<ImageView>(R.id.caller_photo).drawable }

        val accept = screen.findViewById<CardView>(R.id.accept_card)
        val cancel = screen.findViewById<CardView>(R.id.cancel_card)
        accept.performClick()
        val disabled = screen.getColor(R.color.colorIncomingCallDisabled)
        // Both cards take the disabled colour and lose their listeners, so a second tap does
        // nothing.
        assertEquals(listOf(disabled, disabled), listOf(accept, cancel).map { it.cardBackgroundColor.defaultColor })
        assertFalse(accept.hasOnClickListeners() || cancel.hasOnClickListeners())
        assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, opened.component!!.className)
        // The launcher is opened with the extra key set to true.
        assertTrue(opened.getBooleanExtra(MyFirebaseMessagingService.getExtraKey(), false))
    }

    @Test
    fun declineOnTheScreenTellsDartThenDismissesTheCall() {
        openMain()
        val events = dart.listen("co.sellator/stream")
        val service = receive(callPush(image))
        val screen = openScreen()

        screen.findViewById<CardView>(R.id.cancel_card).performClick()
        // The end-call event is posted, so the looper is drained before checking it.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("name" to "onPerformEndCallAction", "data" to mapOf("argument" to caller)), events.last())
        assertTrue(screen.isFinishing)
        assertDismissed(service)
    }

    @Test
    fun declineFromTheNotificationBeforeDartListensIsSentWhenItListens() {
        openMain()
        val service = receive(callPush(image))
        // actions[1] is Decline; its PendingIntent is sent the way a tap on the notification would
        // send it.
        shadowOf(service).lastForegroundNotification.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertDismissed(service)

        val events = dart.listen("co.sellator/stream")
        // Events made before Dart listens are held back and delivered in order, right after
        // onNativeReady.
        assertEquals(listOf("onNativeReady", "onReportIncomingCallAction", "onPerformEndCallAction"), names(events))
    }

    @Test
    fun dartEndingTheCallDismissesIt() {
        openMain()
        dart.listen("co.sellator/stream")
        val service = receive(callPush(image))
        // Dart calls this on the shared "co.sellator" method channel.
        dart.invokeMethod("co.sellator", "requestEndingTransaction")
        assertDismissed(service)
    }
}
