/*
 * Flashes a firmware image to a USB device over a pair of bulk endpoints and reports progress
 * through a callback. The update runs in a fixed order: handshake, declare the flash write area,
 * stream the image in 256-byte pages, then send end-and-reboot. Each step builds a Packet with its
 * own command code and the next value of the shared sequence counter, then passes it to transmit.
 * transmit writes one padded bulk transfer and polls the IN endpoint until a ResponseParser yields
 * a packet or the timeout expires. Each step checks the reply's command code, and any failure or
 * exception ends the update with false.
 */
package app.draroren

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.util.Log
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

// =================================================================
// =================== FIRMWARE UPDATE MANAGER =====================
// =================================================================
// A utility class to handle the firmware update process.
class FirmwareUpdateManager {

    /**
     * Post-incremented by every command and kept across calls, including across separate updates
     * on the same instance; as a Byte it wraps from 127 to -128.
     */
    private var seq: Byte = 0
    private fun formatHexByte(b: Byte): String {
        return String.format("%02X", b)
    }

    // Main update procedure
    suspend fun updateFirmware(
        connection: UsbDeviceConnection,
        inEp: UsbEndpoint,
        outEp: UsbEndpoint,
        firmwareStream: InputStream,
        onProgress: (Int) -> Unit
    ): Boolean {
        try {
            Log.d("FirmwareUpdateManager", "[FW_STEP] 1. Handshake")
            onProgress(0)
            if (!sendHandshake(connection, inEp, outEp)) {
                Log.e("FirmwareUpdateManager", "Handshake failed.")
                return false
            }

            // Reads the whole image into memory, because the total length is needed before any
            // data is sent.
            val fileBytes = firmwareStream.readBytes()
            val totalLen = fileBytes.size
            Log.d("FirmwareUpdateManager", "[FW_STEP] Firmware file read. Total size: $totalLen bytes.")

            Log.d("FirmwareUpdateManager", "[FW_STEP] 2. Set Flash Write Area")
            val fwStartAddress = 0x48000000L
            val pageSize = 256
            if (!setFlashWriteArea(connection, inEp, outEp, fwStartAddress, totalLen, pageSize)) {
                Log.e("FirmwareUpdateManager", "Set flash write area failed.")
                return false
            }

            Log.d("FirmwareUpdateManager", "[FW_STEP] 3. Writing firmware data slices")
            var offset = 0
            // An empty image skips this loop, so the division below never sees a zero totalLen.
            while (offset < totalLen) {
                // For a 600-byte image the chunks are 256, 256 and 88 bytes.
                val chunkSize = minOf(pageSize, totalLen - offset)
                val chunk = fileBytes.sliceArray(offset until offset + chunkSize)
                if (!writeFlashData(connection, inEp, outEp, chunk)) {
                    Log.e("FirmwareUpdateManager", "Write flash data failed at offset $offset.")
                    return false
                }
                offset += chunkSize

                // Integer division: after the first of those 600 bytes, 256 * 100 / 600 gives 42.
                val percentage = (offset * 100) / totalLen
                onProgress(percentage)
            }
            Log.d("FirmwareUpdateManager", "[FW_STEP] Firmware data written completely.")

            Log.d("FirmwareUpdateManager", "[FW_STEP] 4. End and Reboot")
            // A failed or missing reply here is only logged, and the method still reports success.
            if (!sendEndAndReboot(connection, inEp, outEp)) {
                Log.e("FirmwareUpdateManager", "End and reboot command failed.")
                Log.w("FirmwareUpdateManager", "End and reboot command failed, but update might be successful.")
            }

            Log.d("FirmwareUpdateManager", "[FW_STEP] Firmware update process finished!")
            onProgress(100)
            return true

        } catch (e: Exception) {
            Log.e("FirmwareUpdateManager", "An exception occurred during firmware update.", e)
            return false
        }
    }

    // Send handshake command to enter the update mode
    private suspend fun sendHandshake(
        connection: UsbDeviceConnection,
        inEp: UsbEndpoint,
        outEp: UsbEndpoint
    ): Boolean {
        val cmd = Packet()
        cmd.build(0x110, seq++, 1, byteArrayOf())
        val resp = transmit(connection, inEp, outEp, cmd, 1000L)
        // A null response from a write failure or timeout also yields false.
        return resp?.head?.cmd == 0x210
    }

    // Set flash write area parameters
    private suspend fun setFlashWriteArea(
        connection: UsbDeviceConnection,
        inEp: UsbEndpoint,
        outEp: UsbEndpoint,
        startAddr: Long,
        length: Int,
        pageSize: Int
    ): Boolean {
        // Sixteen little-endian bytes: start address, image length, page size and a zero word.
        val payload = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(startAddr.toInt())
            .putInt(length)
            .putInt(pageSize)
            .putInt(0)
            .array()
        val cmd = Packet()
        cmd.build(0x120, seq++, 0, payload)
        // 100 ms per 4 KiB block plus 500 ms
        val timeout = (length / 4096 * 100 + 500).toLong()
        // The 30-second floor applies until the computed value exceeds it, so 24,900 ms becomes
        // 30,000 ms.
        val resp = transmit(connection, inEp, outEp, cmd, maxOf(30_000L, timeout))
        return resp?.head?.cmd == 0x220
    }

    // Transmit a data chunk to the device for flashing
    private suspend fun writeFlashData(
        connection: UsbDeviceConnection,
        inEp: UsbEndpoint,
        outEp: UsbEndpoint,
        bytes: ByteArray
    ): Boolean {
        val cmd = Packet()
        cmd.build(0x121, seq++, 0, bytes)
        val resp = transmit(connection, inEp, outEp, cmd, 1_000L)
        // Success needs the 0x221 reply and a first payload byte of zero, and the emptiness check
        // comes first so the index read cannot fail.
        return resp?.head?.cmd == 0x221 && resp.payload.content.isNotEmpty() && resp.payload.content[0] == 0x00.toByte()
    }

    // Send end command and trigger device reboot
    private suspend fun sendEndAndReboot(
        connection: UsbDeviceConnection,
        inEp: UsbEndpoint,
        outEp: UsbEndpoint
    ): Boolean {
        val cmd = Packet()
        cmd.build(0x124, seq++, 0, byteArrayOf())
        val resp = transmit(connection, inEp, outEp, cmd, 1_000)
        return resp?.head?.cmd == 0x224
    }

    // Core transmission utility that sends a packet and waits for a response
    private suspend fun transmit(
        connection: UsbDeviceConnection,
        inEp: UsbEndpoint,
        outEp: UsbEndpoint,
        packet: Packet,
        timeoutMillis: Long
    ): Packet? {
        val txBytes = packet.bytes
        val maxPayload = 512
        // Every write is a full 512-byte block padded with zeros; a packet longer than 512 bytes
        // makes copyInto throw, which updateFirmware catches.
        val txPacketBytes = ByteArray(maxPayload)
        txBytes.copyInto(txPacketBytes)
        Log.d(
            "FirmwareUpdateManager",
            "TRANSMIT SEND [CMD=0x${packet.head.cmd.toString(16)}]: ${
                txBytes.joinToString(" ") { formatHexByte(it) }
            }"
        )

        // A negative return from bulkTransfer means the write failed, so no reply is awaited.
        val bytesSent = connection.bulkTransfer(outEp, txPacketBytes, txPacketBytes.size, 2000)
        if (bytesSent < 0) {
            Log.e("FirmwareUpdateManager", "TRANSMIT WRITE FAILED, error code: $bytesSent")
            return null
        }

        val parser = ResponseParser()
        // A fresh parser per command means bytes left from an earlier reply are not carried into
        // this one.
        parser.reset()

        // Cancellation is cooperative, so the timeout is only noticed at delay; a blocking read of
        // up to 2000 ms can run past timeoutMillis.
        val response = withTimeoutOrNull(timeoutMillis) {
            while (true) { // Poll the IN endpoint until a full packet is parsed
                val buffer = ByteArray(maxPayload)
                val received = connection.bulkTransfer(inEp, buffer, buffer.size, 2000)
                if (received > 0) {
                    val validBuffer = buffer.sliceArray(0 until received)
                    Log.d(
                        "FirmwareUpdateManager",
                        "TRANSMIT RECV RAW: ${validBuffer.joinToString(" ") { formatHexByte(it) }}"
                    )
                    // Bytes after the first complete packet in the same read are dropped.
                    for (byte in validBuffer) {
                        val maybePkt = parser.feed(byte)
                        if (maybePkt != null) {
                            Log.d(
                                "FirmwareUpdateManager",
                                "TRANSMIT RECV PARSED [CMD=0x${maybePkt.head.cmd.toString(16)}]"
                            )
                            return@withTimeoutOrNull maybePkt // Packet parsed, return from withTimeoutOrNull
                        }
                    }
                } else if (received < 0 && received != -7) { // -7 is not logged as a read failure
                    Log.e("FirmwareUpdateManager", "TRANSMIT READ FAILED, error code: $received")
                }
                // Besides pacing the polls, this suspension point is where the timeout can
                // interrupt the loop.
                delay(10)
            }
        }

        // Timeout and read failure look alike here, since both leave response null.
        if (response == null) {
            Log.e("FirmwareUpdateManager", "TRANSMIT TIMEOUT or ERROR for CMD=0x${packet.head.cmd.toString(16)}")
        }
        return response as Packet?
    }
}
