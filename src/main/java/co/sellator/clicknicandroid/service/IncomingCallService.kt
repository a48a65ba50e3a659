package co.sellator.clicknicandroid.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import co.sellator.clicknicandroid.App
import co.sellator.clicknicandroid.IncomingCallActivity
import co.sellator.clicknicandroid.LauncherActivity
import co.sellator.clicknicandroid.MainActivity
import co.sellator.clicknicandroid.R
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Foreground service for one incoming call. It rings, vibrates, and shows the call notification
 * and the call screen. The companion tracks only the latest instance.
 */
class IncomingCallService : Service() {

    companion object {
        /**
         * Set in onStartCommand and cleared in onDestroy, so null means no live service.
         */
        private var currentInstance: IncomingCallService? = null

        fun getInstance(): IncomingCallService? {
            return currentInstance
        }

        /**
         * Works from any context without a live instance. It cancels the call notification, stops
         * the service and finishes the call screen.
         */
        fun dismiss(context: Context) {
            Log.d("### IncomingCallService", "dismiss")
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(MyFirebaseMessagingService.notificationId)

            val stopIntent = Intent(context, IncomingCallService::class.java)
            context.stopService(stopIntent)

            val incomingCallActivity = IncomingCallActivity.instance
            if (incomingCallActivity != null) {
                incomingCallActivity.finish()
            }
        }

        /**
         * notificationId travels under entityIdKey. callRoomKey must be present, or onStartCommand
         * ignores the intent.
         */
        fun show(context: Context, entityType: String, notificationId: Int, callerName: String, image: Bitmap?) {
            Log.d("### IncomingCallService", "show")
            val startICS = Intent(context, IncomingCallService::class.java).apply {
                putExtra(MyFirebaseMessagingService.callRoomKey, true)
                putExtra(MyFirebaseMessagingService.entityTypeKey, entityType)
                putExtra(MyFirebaseMessagingService.entityIdKey, notificationId)
                putExtra(MyFirebaseMessagingService.nameKey, callerName)
                putExtra(MyFirebaseMessagingService.imageKey, image)
            }
            ContextCompat.startForegroundService(context, startICS)
        }

        /**
         * Stops the service; its onDestroy ends ringing and vibration.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, IncomingCallService::class.java))
        }

        fun reject(context: Context) {
            Log.d("### IncomingCallService", "reject")
            // The end-call event is emitted before dismiss stops the service. With no listener
            // attached yet, it is only recorded in endCallPending.
            val service = getInstance()
            service?.emitEndCallAction()
            dismiss(context)
        }

        fun setEventSink(service: IncomingCallService, sink: EventChannel.EventSink?) {
            service.eventSink = sink
        }

        private fun isEndCallPending(service: IncomingCallService): Boolean {
            return service.endCallPending
        }
    }

    private var eventSink: EventChannel.EventSink? = null
    /**
     * True when an end-call event could not be sent for lack of a sink. onListen replays it once a
     * sink arrives.
     */
    private var endCallPending: Boolean = false
    /**
     * Ensures the incoming-call report is sent at most once per service instance.
     */
    private var incomingReported: Boolean = false

    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * Timings in ms: start at once, vibrate 2000, pause 1000. ringAndVibrate repeats from index 0
     * until cancel.
     */
    private val vibrationPattern = longArrayOf(0, 2000, 1000)

    private var flutterLoader = FlutterLoader()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        Log.d("### IncomingCallService", "onDestroy")
        // Ringing and vibration loop with no end, so they must be stopped here or they outlive the
        // service.
        ringtone?.stop()
        vibrator?.cancel()

        IncomingCallActivity.instance = null
        currentInstance = null

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // Only intents built by show carry callRoomKey. Any other intent is logged and ignored.
        val containsCallKey = intent.hasExtra(MyFirebaseMessagingService.callRoomKey)
        Log.d("### IncomingCallService", "onStartCommand")

        currentInstance = this

        if (containsCallKey) {
            flutterLoader.startInitialization(this)
            flutterLoader.ensureInitializationComplete(this, null)
            registerCallbacks()
            val callerName = intent.getStringExtra(MyFirebaseMessagingService.nameKey)
            val image: Bitmap? = when {
                // From API 33 the typed getParcelableExtra is used. The untyped form is deprecated
                // there.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                    intent.getParcelableExtra(MyFirebaseMessagingService.imageKey, Bitmap::class.java)
                }
                else -> {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(MyFirebaseMessagingService.imageKey)
                }
            }
            showIncomingNotification(callerName, image)
            ringAndVibrate()
            openIncomingCallActivity()
        } else {
            Log.d("### IncomingCallService", "onStartCommand - Invalid params")
        }

        // Not restarted after being killed, since a recreated service would have no call extras.
        return START_NOT_STICKY
    }

    fun showIncomingNotification(doctorName: String?, image: Bitmap?) {
        Log.d("### IncomingCallService", "buildIncomingNotification")
        val resultIntent = Intent(this, LauncherActivity::class.java)
        resultIntent.putExtra(MyFirebaseMessagingService.callRoomKey, true)

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 1 for
        // LauncherActivity.
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            1,
            resultIntent.putExtra(MyFirebaseMessagingService.callRoomKey, true),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val declineIntent = Intent(this, CallRejectionReceiver::class.java)
        declineIntent.putExtra(MyFirebaseMessagingService.callRoomKey, true)

        // FLAG_UPDATE_CURRENT keeps the existing broadcast PendingIntent and refreshes its extras.
        val declinePendingIntent: PendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification: Notification = NotificationCompat.Builder(this, MyFirebaseMessagingService.channelId)
            .setLargeIcon(image)
            .setSmallIcon(R.drawable.ic_stat_command_white)
            .setColor(ContextCompat.getColor(this, R.color.brand_gold))
            .setContentTitle(getString(R.string.incoming_call))
            .setContentText(doctorName)
            .addAction(R.drawable.ic_thin_outline_phone,
                getString(R.string.answer_call),
                resultPendingIntent)
            .addAction(R.drawable.ic_thin_outline_phone_off,
                getString(R.string.decline_call),
                declinePendingIntent)
            .setAutoCancel(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .build()

        // Uses the same id that dismiss cancels, so dismissing removes this notification.
        startForeground(MyFirebaseMessagingService.notificationId, notification)
    }

    /**
     * With no sink, nothing is sent and endCallPending is set for onListen to replay.
     */
    fun emitEndCallAction() {
        Log.d("### IncomingCallService", "onPerformEndCallAction")

        val s = eventSink

        if (s != null) {
            Log.d("###", "onPerformEndCallAction : emit")

            val msg = HashMap<String, Any?>()
            val data = HashMap<String, Any?>()
            val argument = HashMap<String, Any?>()

            msg["name"] = "onPerformEndCallAction"
            msg["data"] = data
            data["argument"] = argument
            // entityTypeKey carries callerId and entityIdKey carries notificationId, mirroring how
            // the push payload was unpacked.
            argument[MyFirebaseMessagingService.entityTypeKey] = IncomingCallActivity.callerId
            argument[MyFirebaseMessagingService.entityIdKey] = IncomingCallActivity.notificationId

            s.success(msg)

            endCallPending = false
        } else {
            endCallPending = true
            Log.d("###", "onPerformEndCallAction : Event not ready")
        }
    }

    fun emitReportIncomingCall() {
        Log.d("### IncomingCallService", "onReportIncomingCallAction")
        // If no sink exists, nothing is sent and incomingReported stays false, so a later onListen
        // can still report.
        if (incomingReported) return

        val s = eventSink
        if (s != null) {
            Log.d("###", "onReportIncomingCallAction : emit")

            val msg = HashMap<String, Any?>()
            val data = HashMap<String, Any?>()
            val argument = HashMap<String, Any?>()

            msg["name"] = "onReportIncomingCallAction"
            msg["data"] = data
            data["argument"] = argument
            argument[MyFirebaseMessagingService.entityTypeKey] = IncomingCallActivity.callerId
            argument[MyFirebaseMessagingService.entityIdKey] = IncomingCallActivity.notificationId

            s.success(msg)
            incomingReported = true
        }
    }

    fun openIncomingCallActivity() {
        Log.d("### IncomingCallService", "openIncomingCallAct")

        val intent = Intent(applicationContext, IncomingCallActivity::class.java).apply {
            // keep the call screen out of the back stack
            flags += Intent.FLAG_ACTIVITY_NO_HISTORY
            putExtra(MyFirebaseMessagingService.callRoomKey, true)
        }

        val activity = MainActivity.holder.getInstance()

        // A live MainActivity launches the screen in its own task. Starting from the service
        // context needs FLAG_ACTIVITY_NEW_TASK.
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            intent.flags += Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    fun registerCallbacks() {
        Log.d("### IncomingCallService", "registerCallbacks")

        val app = application
        // When the application is not App, no callbacks are registered and the event sink stays
        // null.
        if (app is App) {
            app.registerCallbacks("incomingCallAct", object : App.MethodCallHandler {
                override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                    when (call.method) {
                        "requestEndingTransaction" -> {
                            dismiss(this@IncomingCallService)
                        }
                    }
                }
            }, object: App.StreamHandler {
                override fun onCancel(arguments: Any?) {}

                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // The sink is stored first so both emits can use it. A decline tapped before
                    // the listener attached is then replayed and the call dismissed.
                    setEventSink(this@IncomingCallService, events)
                    emitReportIncomingCall()
                    if (isEndCallPending(this@IncomingCallService)) {
                        emitEndCallAction()
                        dismiss(this@IncomingCallService)
                    }
                }
            })

            app.configureFlutterEngine()
        }
    }

    fun ringAndVibrate() {
        Log.d("### IncomingCallService", "ringAndVibrate")

        // Ringtone and vibrator are created once per instance and reused on later calls.
        if (ringtone == null) {
            try {
                val notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ringtone = RingtoneManager.getRingtone(applicationContext, notification)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (vibrator == null) {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
        }
        // Looping needs API 28. Below that the ringtone plays once while vibration keeps
        // repeating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ringtone?.isLooping = true
        }
        ringtone?.play()
        vibrator?.vibrate(VibrationEffect.createWaveform(vibrationPattern, 0))
    }

}
