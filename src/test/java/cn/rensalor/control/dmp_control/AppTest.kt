/*
 * Starts MainActivity through DartSide and checks the app-level wiring. This covers both plugins
 * attached to the engine, each method channel answering, the RxJava undeliverable-error handler,
 * the main channel's settings intents and plugin registration, and the multicast lock following
 * its channel and the activity lifecycle.
 */
package cn.rensalor.control.dmp_control

import android.provider.Settings
import app.ijkplayer.LowLatencyVideoPlugin
import com.polidea.rxandroidble2.BleScanException
import draroren.DraroRenFlutterPlugin
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val dart = DartSide()

    @After
    fun close() = dart.close()

    @Test
    fun startAttachesPluginsAndEveryChannelAnswers() {
        // The activity runs under the app's package name.
        assertEquals("cn.rensalor.control.dmp_control", dart.activity.packageName)
        assertNotNull(dart.engine.plugins.get(DraroRenFlutterPlugin::class.java))
        assertNotNull(dart.engine.plugins.get(LowLatencyVideoPlugin::class.java))
        // An unknown method on the main channel answers notImplemented rather than an error.
        assertEquals("notImplemented", dart.call("cn.rensalor.control/main_channel", "unknown").status)
        // One call per channel shows that each channel has a handler.
        assertEquals(true, dart.call("cn.rensalor.control/multicast", "acquire").value)
        assertEquals(false, dart.call("cn.devtech/usb_hid", "isMusicActive").value)
        assertEquals(true, dart.call("com.mx.remote/low_latency_video_player", "setLogEnabled").value)
    }

    @Test
    fun undeliverableHandlerSwallowsBleErrorsOnly() {
        // The handler installed at startup swallows an UndeliverableException caused by
        // BleScanException. It rethrows one with any other cause, and it rethrows a plain
        // exception as it is.
        val handler = RxJavaPlugins.getErrorHandler()!!
        handler.accept(UndeliverableException(BleScanException()))
        assertThrows(UndeliverableException::class.java) { handler.accept(UndeliverableException(IllegalStateException())) }
        assertThrows(IllegalStateException::class.java) { handler.accept(IllegalStateException()) }
    }

    @Test
    fun mainChannelOpensSettingsAndRegistersPluginsOnce() {
        val channel = "cn.rensalor.control/main_channel"
        assertEquals(true, dart.call(channel, "openWifiSettings").value)
        // Each call answers true and starts an activity with the matching Settings action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(dart.activity).nextStartedActivity.action)
        assertEquals(true, dart.call(channel, "openBluetoothSettings").value)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(dart.activity).nextStartedActivity.action)

        val usb = dart.engine.plugins.get(DraroRenFlutterPlugin::class.java)
        val video = dart.engine.plugins.get(LowLatencyVideoPlugin::class.java)
        // registerAllPlugins answers true but must leave the already attached plugin instances in
        // place.
        assertEquals(true, dart.call(channel, "registerAllPlugins").value)
        assertSame(usb, dart.engine.plugins.get(DraroRenFlutterPlugin::class.java))
        assertSame(video, dart.engine.plugins.get(LowLatencyVideoPlugin::class.java))
    }

    @Test
    fun multicastLockFollowsChannelAndLifecycle() {
        val channel = "cn.rensalor.control/multicast"
        // The lock is held right after start, and releasing it twice answers true both times.
        assertTrue(dart.activity.multicastLock!!.isHeld)
        assertEquals(true, dart.call(channel, "release").value)
        assertFalse(dart.activity.multicastLock!!.isHeld)
        assertEquals(true, dart.call(channel, "release").value)
        assertEquals(true, dart.call(channel, "acquire").value)
        assertTrue(dart.activity.multicastLock!!.isHeld)

        // Pausing the activity releases the lock, and resuming takes it again.
        dart.controller.pause()
        assertFalse(dart.activity.multicastLock!!.isHeld)
        dart.controller.resume()
        assertTrue(dart.activity.multicastLock!!.isHeld)
    }
}
