/*
 * Drives cn.devtech/usb_hid and its event channels through DartSide, with HidDevice objects
 * attached to the Robolectric USB service. The tests cover device listing, permission requests
 * answered via PermissionDialogShadow, connection states, release when the app closes, sending and
 * receiving reports, and media keys and music state through the shadowed AudioManager. Most steps
 * wait with pumpUntil on the lists that DartSide.listen fills.
 */
package draroren

import android.content.Context
import android.hardware.usb.UsbConstants
import android.media.AudioManager
import android.view.KeyEvent
import cn.rensalor.control.dmp_control.DartSide
import cn.rensalor.control.dmp_control.ids
import cn.rensalor.control.dmp_control.pump
import cn.rensalor.control.dmp_control.pumpUntil
import cn.rensalor.control.dmp_control.state
import devices.HidDevice
import devices.PermissionDialogShadow
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsbHidTest {
    private val dart = DartSide()
    private val context = dart.activity.applicationContext
    private val channel = "cn.devtech/usb_hid"
    /**
     * Vendor 0x1234, product 1; tests build second devices by changing the product id or dropping
     * the OUT endpoint.
     */
    private val hid = HidDevice(0x1234, 1)

    @After
    fun close() = dart.close()

    @Test
    fun deviceListHoldsHidDevicesOnly() {
        val devices = dart.listen("$channel/deviceList")
        hid.attach(context)
        // A vendor-specific interface class keeps this second device out of the list, so only one
        // entry is expected.
        HidDevice(0x1234, 2, interfaceClass = UsbConstants.USB_CLASS_VENDOR_SPEC).attach(context)
        // scanDevice itself answers null, and the list arrives on the deviceList stream.
        assertNull(dart.call(channel, "scanDevice").value)
        pumpUntil { (devices.lastOrNull() as List<*>?)?.size == 1 }

        val device = (devices.last() as List<*>).single() as Map<*, *>
        assertEquals(hid.name, device["deviceName"])
        assertEquals(listOf(0x1234, 1, "Maker", "Product 1", "SN1"),
            listOf("vendorId", "productId", "manufacturerName", "productName", "serialNumber").map { device[it] })
        val endpoints = ((device["interfaces"] as List<*>).single() as Map<*, *>)["endpoints"] as List<*>
        // The HID interface is expected to list its IN endpoint before its OUT one.
        assertEquals(listOf("IN", "OUT"), endpoints.map { (it as Map<*, *>)["direction"] })

        hid.detach(context)
        // Detaching pushes an updated list, now empty.
        pumpUntil { (devices.last() as List<*>).isEmpty() }
    }

    @Test
    fun permissionIsAskedForAndReported() {
        hid.attach(context, hasPermission = false)
        val results = dart.listen("$channel/permissionResult")
        pump(100)
        assertEquals(false, dart.call(channel, "hasPermission", ids(hid)).value)
        // An unknown vendor and product pair answers false rather than an error.
        assertEquals(false, dart.call(channel, "hasPermission", ids(HidDevice(9, 9))).value)

        dart.call(channel, "scanDevice")
        dart.call(channel, "requestPermission", ids(hid))
        pumpUntil { PermissionDialogShadow.request != null }
        PermissionDialogShadow.answer(context, granted = false)
        pumpUntil { results.size == 1 }
        // Each result carries the status plus the device's vendorId and productId.
        assertEquals(mapOf("status" to "denied") + ids(hid), results[0])

        dart.call(channel, "requestPermission", ids(hid))
        pumpUntil { PermissionDialogShadow.request != null }
        PermissionDialogShadow.answer(context, granted = true)
        pumpUntil { results.size == 2 }
        assertEquals(mapOf("status" to "granted") + ids(hid), results[1])
        assertEquals(true, dart.call(channel, "hasPermission", ids(hid)).value)

        // Once permission is granted, a further request answers granted at once without opening a
        // dialog.
        dart.call(channel, "requestPermission", ids(hid))
        pumpUntil { results.size == 3 }
        assertEquals("granted", (results[2] as Map<*, *>)["status"])
        assertNull(PermissionDialogShadow.request)
    }

    @Test
    fun connectionStateFollowsOpenFailureCloseAndDetach() {
        val broken = HidDevice(0x1234, 2, withOut = false)
        hid.attach(context, hasPermission = false)
        broken.attach(context)
        val states = dart.listen("$channel/connectionState")
        assertEquals(false, dart.call(channel, "openDevice", ids(HidDevice(9, 9))).value)
        // Missing ids end in IllegalArgumentException, whose class name becomes the error code. An
        // unknown method answers NotImplementedError with the method named in the message.
        assertEquals("IllegalArgumentException", dart.call(channel, "openDevice", emptyMap<String, Int>()).errorCode)
        val unknown = dart.call(channel, "getBatteryLevel")
        assertEquals("NotImplementedError" to "Method getBatteryLevel is not implemented.", unknown.errorCode to unknown.errorMessage)

        dart.call(channel, "scanDevice")
        // openDevice answers true even for a device built without an OUT endpoint, and the failure
        // arrives later as connectionFailed.
        assertEquals(true, dart.call(channel, "openDevice", ids(broken)).value)
        pumpUntil { state(states) == "connectionFailed" }
        assertEquals("Could not find required HID interface or endpoints.", (states.last() as Map<*, *>)["message"])

        // Without permission the device stays connecting until the user grants it.
        assertEquals(true, dart.call(channel, "openDevice", ids(hid)).value)
        pumpUntil { state(states) == "connecting" && PermissionDialogShadow.request != null }
        PermissionDialogShadow.answer(context, granted = true)
        // connect scans and opens again, now with permission, until the state reads connected. The
        // last event then names the device.
        dart.connect(hid, states)
        assertEquals(hid.name, ((states.last() as Map<*, *>)["device"] as Map<*, *>)["deviceName"])

        // closeDevice answers null and moves the state to disconnected, and detaching a connected
        // device does the same.
        assertNull(dart.call(channel, "closeDevice").value)
        pumpUntil { state(states) == "disconnected" }
        dart.connect(hid, states)
        hid.detach(context)
        pumpUntil { state(states) == "disconnected" }
    }

    @Test
    fun closingTheAppWhileConnectedReleasesTheDevice() {
        hid.attach(context)
        dart.connect(hid, dart.listen("$channel/connectionState"))
        assertTrue(hid.claimed)
        // Closing the activity must release the claimed interface without any closeDevice call.
        dart.close()
        pumpUntil { !hid.claimed }
    }

    @Test
    fun sendDataWritesOneZeroPaddedPacket() {
        hid.attach(context)
        val states = dart.listen("$channel/connectionState")
        // sendData answers false while nothing is connected.
        assertEquals(false, dart.call(channel, "sendData", mapOf("data" to byteArrayOf(1))).value)
        dart.connect(hid, states)

        assertEquals(true, dart.call(channel, "sendData", mapOf("data" to byteArrayOf(1, 2, 3))).value)
        // Three bytes go out as one 64-byte report padded with 61 zeros. 65 bytes exceed the
        // report size and are refused without a write.
        assertArrayEquals(byteArrayOf(1, 2, 3) + ByteArray(61), hid.outReports.single())
        assertEquals(false, dart.call(channel, "sendData", mapOf("data" to ByteArray(65))).value)
        assertEquals(1, hid.outReports.size)
    }

    @Test
    fun reportsFromTheDeviceReachReceivedData() {
        hid.attach(context)
        val states = dart.listen("$channel/connectionState")
        val received = dart.listen("$channel/receivedData")
        dart.connect(hid, states)

        // A report the device sends arrives on receivedData as the same bytes.
        hid.sendReport(byteArrayOf(7, 8, 9))
        pumpUntil { received.isNotEmpty() }
        assertArrayEquals(byteArrayOf(7, 8, 9), received.single() as ByteArray)
    }

    @Test
    fun mediaKeysAndMusicState() {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        shadowOf(audio).setIsMusicActive(true)
        assertEquals(true, dart.call(channel, "isMusicActive").value)

        for (key in listOf("play_pause", "next", "previous")) {
            assertEquals(true, dart.call(channel, "sendMediaKey", mapOf("keyCode" to key)).value)
        }
        // Key names other than play_pause, next and previous, or a missing keyCode, answer false
        // and dispatch nothing.
        assertEquals(false, dart.call(channel, "sendMediaKey", mapOf("keyCode" to "stop")).value)
        assertEquals(false, dart.call(channel, "sendMediaKey", emptyMap<String, String>()).value)

        val events = shadowOf(audio).dispatchedMediaKeyEvents
        // Each accepted key is dispatched as a down event followed by an up event.
        val expected = listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS)
            .flatMap { listOf(KeyEvent.ACTION_DOWN to it, KeyEvent.ACTION_UP to it) }
        assertEquals(expected, events.map { it.action to it.keyCode })
    }
}
