package devices

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/**
 * Stand-in for the system's USB permission dialog (part of the host: not rebuilt here): a
 * Robolectric UsbManager shadow that keeps the request, and a driver, [answer], that grants or
 * denies it and sends the permission broadcast as the system does.
 */
@Implements(UsbManager::class)
class PermissionDialogShadow : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(device: UsbDevice, pendingIntent: PendingIntent) {
        request = device to pendingIntent
    }

    companion object {
        @Volatile
        var request: Pair<UsbDevice, PendingIntent>? = null

        fun answer(context: Context, granted: Boolean) {
            val (device, pendingIntent) = request ?: error("no permission request")
            request = null
            val usbManager = HidDevice.usbManager(context)
            if (granted) usbManager.grantPermission(device)
            else shadowOf(usbManager).revokePermission(device, context.packageName)
            pendingIntent.send(
                context,
                0,
                Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted),
            )
        }
    }
}
