/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen and turn the
 * display on. Caller name and avatar are read from the companion fields, which must be set before
 * the activity starts because onCreate reads them once. Accept stops IncomingCallService and opens
 * LauncherActivity with the MyFirebaseMessagingService extra set to true, and reject broadcasts
 * the same extra to CallRejectionReceiver. Both first disable the two cards so a second tap does
 * nothing. instance points at the live screen from onCreate until onDestroy.
 */
package co.sellator.clicknicandroid

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import co.sellator.clicknicandroid.service.CallRejectionReceiver
import co.sellator.clicknicandroid.service.IncomingCallService
import co.sellator.clicknicandroid.service.MyFirebaseMessagingService

import com.bumptech.glide.Glide

class IncomingCallActivity: AppCompatActivity() {

    private val logTag = "### IncomingCallActivity"

    companion object {
        var callerName: String? = null
        var avatarUrl: String? = null
        var callerId: String? = null
        var notificationId: Int? = null

        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no screen is alive.
         */
        var instance: IncomingCallActivity? = null
    }

    private fun bind() {
        Log.d(logTag, "bind")
        val acceptCard = findViewById<CardView>(R.id.accept_card)
        val cancelCard = findViewById<CardView>(R.id.cancel_card)
        acceptCard.setCardBackgroundColor(getColor(R.color.colorIncomingCallAcceptCall))
        cancelCard.setCardBackgroundColor(getColor(R.color.colorIncomingCallCancelCall))
        acceptCard.setOnClickListener { view -> onAcceptClick(view) }
        cancelCard.setOnClickListener { view -> onRejectClick(view) }
    }

    private fun onAcceptClick(view: View) {
        disableButtons()
        IncomingCallService.stop(this)
        val launchAppIntent = Intent(this, LauncherActivity::class.java).apply {
            putExtra(MyFirebaseMessagingService.getExtraKey(), true)
        }
        startActivity(launchAppIntent)
    }

    private fun onRejectClick(view: View) {
        disableButtons()
        sendBroadcast(Intent(this, CallRejectionReceiver::class.java).apply {
            putExtra(MyFirebaseMessagingService.getExtraKey(), true)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(logTag, "onCreate")
        // Window features have to be requested before any content is set, so this comes before
        // setContentView below.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        instance = this

        // From API 27 the activity's own methods replace the keyguard and screen-on window flags
        // used on older versions.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Keeps the display on for as long as the call screen is shown, on every API level.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.incoming_call_activity)
        bind()
        loadCaller(callerName, avatarUrl)
        unlockScreen()
    }

    override fun onDestroy() {
        Log.d(logTag, "onDestroy")
        instance = null
        super.onDestroy()
    }

    /**
     * Removing the click listeners is what stops repeat taps; the grey colour only shows the
     * state.
     */
    fun disableButtons() {
        Log.d(logTag, "disableButtons")
        val acceptCard = findViewById<CardView>(R.id.accept_card)
        val cancelCard = findViewById<CardView>(R.id.cancel_card)
        acceptCard.setOnClickListener(null)
        cancelCard.setOnClickListener(null)
        acceptCard.setCardBackgroundColor(getColor(R.color.colorIncomingCallDisabled))
        cancelCard.setCardBackgroundColor(getColor(R.color.colorIncomingCallDisabled))
    }

    fun loadCaller(callerName: String?, avatarUrl: String?) {
        Log.d(logTag, "load")
        // A null name shows empty text; the avatar is circle-cropped by Glide into caller_photo.
        findViewById<TextView>(R.id.caller_name).text = callerName
        Glide.with(this)
            .load(avatarUrl).circleCrop().into(findViewById<ImageView>(R.id.caller_photo))
    }

    fun unlockScreen() {
        Log.d(logTag, "unlockScreen")
        val keyguardManager: KeyguardManager = application.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Asks again to dismiss the keyguard, this time with a callback that only logs the
        // outcome.
        keyguardManager.requestDismissKeyguard(this, DismissCallback())
    }

    class DismissCallback : KeyguardManager.KeyguardDismissCallback() {
        override fun onDismissCancelled() {
            super.onDismissCancelled()
            Log.d("###", "onDismissCancelled")
        }
        override fun onDismissError() {
            super.onDismissError()
            Log.d("###", "onDismissError")
        }
        override fun onDismissSucceeded() {
            super.onDismissSucceeded()
            Log.d("###", "onDismissSucceeded")
        }
    }
}
