package app.draroren

import android.hardware.usb.UsbDevice

/**
 * Every state except Disconnected carries its device; the failure message may be null.
 */
sealed class UsbState {
    object Disconnected : UsbState()
    data class Connecting(val device: UsbDevice) : UsbState()
    data class Connected(val device: UsbDevice) : UsbState()
    data class ConnectionFailed(val device: UsbDevice, val message: String?) : UsbState()
}
