package example

import cn.rensalor.control.dmp_control.DartSide
import cn.rensalor.control.dmp_control.pumpUntil
import devices.HidDevice
import devices.VideoDecoders
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app (MainActivity) under Robolectric and plays the Dart side: one method on each of
 * the app's channels, printing each reply and event. Run with `mvn -q test -Dtest=AppExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() {
        VideoDecoders.install()
        val dart = DartSide()
        val usb = "cn.devtech/usb_hid"
        val video = "com.mx.remote/low_latency_video_player"
        dart.messenger.setDartHandler("$video/stats") { println("$video/stats <- ${it.method} ${it.arguments}") }
        for (stream in listOf("deviceList", "connectionState")) {
            dart.messenger.listen("$usb/$stream", { println("$usb/$stream event: $it") })
        }
        HidDevice(0x1234, 1).attach(dart.activity)

        fun call(channel: String, method: String, arguments: Any? = null) =
            println("$channel $method -> ${dart.call(channel, method, arguments)}")
        call("cn.rensalor.control/main_channel", "openWifiSettings")
        call("cn.rensalor.control/multicast", "acquire")
        call(usb, "scanDevice")
        call(usb, "openDevice", mapOf("vendorId" to 0x1234, "productId" to 1))
        call(video, "createPlayer", mapOf("width" to 1280, "height" to 720, "codecType" to "H264"))
        var frames = 0
        pumpUntil { ++frames > 70 }
        dart.close()
    }
}
