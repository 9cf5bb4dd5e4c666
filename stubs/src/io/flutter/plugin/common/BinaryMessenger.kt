package io.flutter.plugin.common

import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for Flutter's BinaryMessenger (the Flutter embedding is not served here). Messages pass
 * between the app's channels and the Dart side as objects, with no encoding. The Dart side, played
 * by the example and the tests, uses the members below the app's.
 */
class BinaryMessenger(private val platformViews: PlatformViewRegistry) {
    internal val methodHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    internal val streamHandlers = ConcurrentHashMap<String, EventChannel.StreamHandler>()
    private val dartHandlers = ConcurrentHashMap<String, (MethodCall) -> Unit>()

    /** A method that the app invokes on a channel reaches Dart's handler of that channel. */
    internal fun sendToDart(channel: String, call: MethodCall) {
        dartHandlers[channel]?.invoke(call)
    }

    /** Dart calls a method on a channel; the reply fills in when the app answers. */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Dart listens to an event channel. */
    fun listen(channel: String, onEvent: (Any?) -> Unit, arguments: Any? = null) {
        streamHandlers[channel]?.onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
        })
    }

    /** Dart cancels its listening to an event channel. */
    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers[channel]?.onCancel(arguments)
    }

    /** Dart's handler of the methods that the app invokes on a channel. */
    fun setDartHandler(channel: String, handler: (MethodCall) -> Unit) {
        dartHandlers[channel] = handler
    }

    /** Dart creates a platform view of a registered type; null for an unknown type. */
    fun createPlatformView(viewType: String, viewId: Int, args: Any? = null): PlatformView? =
        platformViews.create(viewType, viewId, args)

    /** The app's answer to a Dart call: [status] stays null until it answers. */
    class Reply : MethodChannel.Result {
        @Volatile
        var status: String? = null
        /** The success value, or the error's details. */
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null

        override fun success(result: Any?) {
            value = result
            status = "success"
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            value = errorDetails
            status = "error"
        }

        override fun notImplemented() {
            status = "notImplemented"
        }

        override fun toString() = when (status) {
            "error" -> "error $errorCode: $errorMessage"
            "success" -> "success $value"
            else -> "$status"
        }
    }
}
