package app.draroren

import android.hardware.usb.UsbDevice

/**
 * Connection lifecycle; only Connected permits sending and the read loop.
 */
sealed class UsbState {
    data object Disconnected : UsbState()
    data class Connecting(val device: UsbDevice) : UsbState()
    data class Connected(val device: UsbDevice) : UsbState()
    data class ConnectionFailed(val device: UsbDevice, val message: String?) : UsbState()
}
