package app.draroren

import android.hardware.usb.UsbDevice

/**
 * Connection lifecycle; only Connected permits sending and the read loop.
 * Every state except Disconnected carries its device; the failure message may be null.
 */
sealed class UsbState {
    data object Disconnected : UsbState()
    data class Connecting(val device: UsbDevice) : UsbState()
    data class Connected(val device: UsbDevice) : UsbState()
    data class ConnectionFailed(val device: UsbDevice, val message: String?) : UsbState()
}
