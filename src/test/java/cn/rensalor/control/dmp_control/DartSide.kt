package cn.rensalor.control.dmp_control

import android.os.Looper
import devices.HidDevice
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts MainActivity under Robolectric and plays the Dart side through the Flutter stand-in. */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val engine get() = activity.flutterEngine!!
    val messenger: BinaryMessenger get() = engine.dartExecutor.binaryMessenger

    /** Calls a method and runs the main thread until the app answers. */
    fun call(channel: String, method: String, arguments: Any? = null): BinaryMessenger.Reply {
        val reply = messenger.invokeMethod(channel, method, arguments)
        pumpUntil { reply.status != null }
        return reply
    }

    fun listen(channel: String): MutableList<Any?> {
        val events = CopyOnWriteArrayList<Any?>()
        messenger.listen(channel, { events.add(it) })
        return events
    }

    /** The methods that the app invokes on a channel. */
    fun received(channel: String): MutableList<MethodCall> {
        val calls = CopyOnWriteArrayList<MethodCall>()
        messenger.setDartHandler(channel) { calls.add(it) }
        return calls
    }

    /** Opens a listed HID device on cn.devtech/usb_hid and waits for [states] to say connected. */
    fun connect(device: HidDevice, states: List<Any?>) {
        val channel = "cn.devtech/usb_hid"
        call(channel, "scanDevice")
        check(call(channel, "openDevice", ids(device)).value == true) { "openDevice refused" }
        pumpUntil { state(states) == "connected" }
    }

    fun close() {
        if (activity.isDestroyed) return
        controller.pause().stop().destroy()
        pump(50)
    }
}

/** The arguments that pick [device] on cn.devtech/usb_hid. */
fun ids(device: HidDevice) = mapOf("vendorId" to device.vendorId, "productId" to device.productId)

/** The state of the last cn.devtech/usb_hid/connectionState event, or null before any. */
fun state(events: List<Any?>) = (events.lastOrNull() as Map<*, *>?)?.get("state")

/**
 * Runs the main thread until the condition holds, its clock a display frame on each turn; work on
 * other threads goes on.
 */
fun pumpUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        frame()
        Thread.sleep(2)
    }
}

fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

/** Runs the main thread's queue for a while of real time. */
fun pump(ms: Long) {
    val end = System.currentTimeMillis() + ms
    pumpUntil { System.currentTimeMillis() >= end }
}
