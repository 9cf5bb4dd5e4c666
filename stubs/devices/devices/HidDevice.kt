package devices

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a USB HID device (a device: not rebuilt here). A UsbDevice with one interface of
 * [interfaceClass] holding an interrupt IN and an interrupt OUT endpoint (either can be left out),
 * attached to Robolectric's UsbManager. Through [HidConnectionShadow] it records each OUT transfer,
 * hands out the reports that [sendReport] queues on IN, and answers the firmware update protocol
 * as a device would: 0x110, 0x120, 0x121 and 0x124 get 0x210, 0x220, 0x221 (status [pageStatus])
 * and 0x224, unless [silent]. [claimed] tells whether a connection holds its interface.
 */
class HidDevice(
    val vendorId: Int,
    val productId: Int,
    val name: String = "/dev/bus/usb/001/00$productId",
    interfaceClass: Int = UsbConstants.USB_CLASS_HID,
    withIn: Boolean = true,
    withOut: Boolean = true,
    val packetSize: Int = 64,
) {
    val outReports = CopyOnWriteArrayList<ByteArray>()
    private val inReports = LinkedBlockingQueue<ByteArray>()

    /** The firmware update as received: start address, length, page size, then the pages. */
    var writeArea: List<Int>? = null
    val pages = CopyOnWriteArrayList<ByteArray>()
    @Volatile var pageStatus = 0
    @Volatile var silent = false
    @Volatile var claimed = false

    val device: UsbDevice

    init {
        val endpoints = listOfNotNull(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, packetSize, 1).takeIf { withIn },
            UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT, packetSize, 1).takeIf { withOut },
        )
        val hid = UsbInterface(0, 0, "HID", interfaceClass, 0, 0)
        hid.setEndpoints(endpoints.toTypedArray())
        val configuration = UsbConfiguration(1, "config", 0x80, 50)
        configuration.setInterfaces(arrayOf(hid))
        device = UsbDevice.Builder(
            name, vendorId, productId, 0, 0, 0, "Maker", "Product $productId", "1.0",
            arrayOf(configuration), "SN$productId", false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "SN$productId"
        })
    }

    /** Plugs the device in: UsbManager lists it and the attach broadcast goes out. */
    fun attach(context: Context, hasPermission: Boolean = true) {
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, hasPermission)
        attached[name] = this
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED)
    }

    fun detach(context: Context) {
        shadowOf(usbManager(context)).removeUsbDevice(device)
        attached.remove(name)
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

    /** The device sends a report on its IN endpoint. */
    fun sendReport(report: ByteArray) {
        inReports.add(report)
    }

    internal fun read(buffer: ByteArray, length: Int, timeoutMs: Int): Int {
        val report = inReports.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val count = minOf(length, report.size)
        report.copyInto(buffer, 0, 0, count)
        return count
    }

    internal fun write(buffer: ByteArray, length: Int): Int {
        val data = buffer.copyOf(length)
        outReports.add(data)
        val frame = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        if (length >= 18 && frame.getInt(0) == MAGIC && !silent) answer(frame)
        return length
    }

    private fun answer(frame: ByteBuffer) {
        val cmd = frame.getShort(4).toInt() and 0xFFFF
        val content = ByteArray(frame.getShort(8).toInt() and 0xFFFF)
        frame.position(14)
        frame.get(content)
        val reply = when (cmd) {
            0x120 -> {
                val area = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN)
                writeArea = listOf(area.getInt(0), area.getInt(4), area.getInt(8))
                byteArrayOf()
            }
            0x121 -> {
                pages.add(content)
                byteArrayOf(pageStatus.toByte())
            }
            else -> byteArrayOf()
        }
        inReports.add(frame(cmd + 0x100, frame.get(6), reply))
    }

    private fun broadcast(context: Context, action: String) {
        context.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    companion object {
        private const val MAGIC = 0x58585542
        internal val attached = ConcurrentHashMap<String, HidDevice>()

        fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager

        /** A reply frame: a 14-byte head whose CRC covers its first 10 bytes, content, content CRC. */
        fun frame(cmd: Int, seq: Byte, content: ByteArray): ByteArray {
            val buffer = ByteBuffer.allocate(14 + content.size + 4).order(ByteOrder.LITTLE_ENDIAN)
            buffer.putInt(MAGIC).putShort(cmd.toShort()).put(seq).put(0).putShort(content.size.toShort())
            buffer.putInt(crc(buffer.array().copyOf(10))).put(content).putInt(crc(content))
            return buffer.array()
        }

        private fun crc(bytes: ByteArray) = CRC32().apply { update(bytes) }.value.toInt()
    }
}
