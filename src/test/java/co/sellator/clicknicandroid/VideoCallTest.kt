/*
 * Drives VideoCallView the way Dart does. Each Side creates a platform view with its own id, sends
 * method calls on "co.sellator.videocall-ui/<id>" and collects events from ".../stream/<id>". Two
 * sides joining the same room name see each other connect. They also see each other's camera and
 * microphone toggles and the disconnect, and a capture gives bytes or the "SCREENSHOT" error
 * depending on whether video is shown.
 */
package co.sellator.clicknicandroid

import android.os.Looper
import android.view.View
import app.videocall.VideoCallView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoCallTest {
    /**
     * lazy opens MainActivity on the first Side, so each test gets its own activity.
     */
    private val main by lazy { openMain() }
    private val image = File("src/main/res/drawable/ic_thin_outline_phone.png").absolutePath

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Dart's side of one platform view: the view, its method calls and its events. */
    private inner class Side(id: Int) {
        // The view is created before listening, so its stream channel exists when listen runs.
        val view = main.flutterEngine!!.platformViewRegistry.create("co.sellator.videocall", id) as VideoCallView
        val events = dart.listen("co.sellator.videocall-ui/stream/$id")
        private val channel = "co.sellator.videocall-ui/$id"

        // Idling after every call delivers posted callbacks and events before the caller asserts.
        fun call(method: String, arguments: Any? = null) = dart.invokeMethod(channel, method, arguments).also { idle() }

        /** A command that Dart awaits: it must be answered once, with no value. */
        fun command(method: String, arguments: Any? = null) = assertEquals(listOf("success" to null), call(method, arguments).answers)

        fun last() = events.last()
    }

    private fun event(name: String, data: Map<String, Any> = emptyMap()) = mapOf("name" to name, "data" to data)

    @Test
    fun twoViewsInOneRoomSeeEachOtherJoinToggleAndLeave() {
        val a = Side(1)
        val b = Side(2)
        a.command("join", listOf("token-a", "room-1"))
        assertEquals(listOf(event("onConnecting"), event("onConnected")), a.events)
        a.command("passParticipantProfile", listOf(image))
        idleUntil { a.view.getAvatarView()!!.drawable }

        b.command("join", listOf("token-b", "room-1"))
        // The listener's two flags arrive under the keys isMicAllowed and isCamAllowed.
        assertEquals(event("onParticipantConnected", mapOf("isMicAllowed" to true, "isCamAllowed" to true)), a.last())
        // The remote camera is enabled, so the avatar is hidden.
        assertEquals(View.GONE, a.view.getAvatarView()!!.visibility)

        b.command("toggleCamera")
        assertEquals(event("onParticipantCamStateChanged", mapOf("enabled" to false)), a.last())
        // With the remote camera off, the avatar shows again.
        assertEquals(View.VISIBLE, a.view.getAvatarView()!!.visibility)
        b.command("toggleMic")
        assertEquals(event("onParticipantMicStateChanged", mapOf("enabled" to false)), a.last())

        val selfie = a.call("captureSelf").answers.single()
        assertEquals("success", selfie.first)
        // a's own camera is still enabled, so the capture answers with non-empty PNG bytes.
        assertTrue((selfie.second as ByteArray).isNotEmpty())

        b.command("disconnectFromRoom")
        assertEquals(event("onDisconnected"), b.last())
        assertEquals(event("onParticipantDisconnected"), a.last())
        // With b gone, no remote video is shown, so the capture gives null and Dart gets the error
        // code "SCREENSHOT".
        assertEquals(listOf("error" to "SCREENSHOT"), a.call("captureCaller").answers)

        a.view.dispose()
        assertNull(a.view.getLocalView())
        // dispose leaves the view with neither a local nor a remote view.
        assertNull(a.view.getRemoteView())
    }

    @Test
    fun aBlankTokenFailsToConnect() {
        val a = Side(1)
        // A token that is only a space is passed as is.
        a.command("join", listOf(" ", "room-2"))
        assertEquals(listOf("onConnecting", "onFailToConnect"), names(a.events))
        // The failure event's data carries an "exception" entry.
        assertTrue(((a.last() as Map<*, *>)["data"] as Map<*, *>).containsKey("exception"))
    }
}
