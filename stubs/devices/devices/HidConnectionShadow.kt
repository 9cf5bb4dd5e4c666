/*
 * Sends bulk transfers to the HidDevice attached under the connection's device name, giving -1 if
 * none is attached; claimInterface always returns true, unlike Android, where a failed claim gives
 * false.
 */
package devices

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the wire to a [HidDevice] (a device: not rebuilt here): a Robolectric shadow of
 * UsbDeviceConnection whose transfers reach the attached stand-in device; -1 on timeout. It claims
 * the device's interface until the connection closes.
 */
@Implements(UsbDeviceConnection::class)
class HidConnectionShadow : ShadowUsbDeviceConnection() {
    @RealObject
    private lateinit var connection: UsbDeviceConnection

    private fun hidDevice(): HidDevice? =
        HidDevice.attached[ReflectionHelpers.getField<UsbDevice>(connection, "mDevice").deviceName]

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val device = hidDevice() ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) {
            device.read(buffer, length, timeout)
        } else {
            device.write(buffer, length)
        }
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val part = buffer.copyOfRange(offset, offset + length)
        return bulkTransfer(endpoint, part, length, timeout).also { if (it > 0) part.copyInto(buffer, offset, 0, it) }
    }

    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        hidDevice()?.claimed = true
        return true
    }

    @Implementation
    protected fun close() {
        hidDevice()?.claimed = false
    }
}
