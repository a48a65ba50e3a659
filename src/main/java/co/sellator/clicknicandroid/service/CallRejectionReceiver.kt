package co.sellator.clicknicandroid.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class CallRejectionReceiver : BroadcastReceiver() {

    private val logTag = "### CallRejectionReceiver"

    /**
     * Target of the notification's decline action. Reject sends the end-call event, then dismisses
     * the call.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(logTag, "onReceive")

        IncomingCallService.reject(context)
    }
}
