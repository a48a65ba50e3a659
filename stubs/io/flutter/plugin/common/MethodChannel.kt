// Stand-in for the Flutter engine's channels (not served by any registry): plain and in-process.
// Channels are kept by name on the messenger, and the Dart side (the start example and the tests)
// calls methods, listens to streams and reads what comes back through the messenger.
package io.flutter.plugin.common

/**
 * A class here, holding handlers in maps; Flutter's BinaryMessenger is an interface of send and
 * setMessageHandler.
 */
class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /**
     * Dart side: calls method on channel. The returned reply records each answer, also those given
     * later; a channel without a handler answers notImplemented.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /**
     * Dart side: listens to the stream on channel. The returned list fills with the events sent.
     */
    fun listen(channel: String, arguments: Any? = null): List<Any?> {
        val events = ArrayList<Any?>()
        streamHandlers.getValue(channel).onListen(arguments) { events.add(it) }
        return events
    }

    /**
     * Dart side: cancels its subscription to the stream on channel.
     */
    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers.getValue(channel).onCancel(arguments)
    }

    class Reply : MethodChannel.Result {
        /** Each answer as its kind ("success", "error" or "notImplemented") and its value or error code. */
        val answers = ArrayList<Pair<String, Any?>>()

        override fun success(result: Any?) {
            answers += "success" to result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answers += "error" to errorCode
        }

        override fun notImplemented() {
            answers += "notImplemented" to null
        }
    }
}

/**
 * Only the two fields here; Flutter's MethodCall also offers argument(key) and hasArgument for
 * reading map arguments.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    /** A null handler unregisters the channel. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }
}

/**
 * Messages stay in-process, so nothing is encoded; the codec only marks what a platform view's
 * creation arguments would be encoded with.
 */
class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
