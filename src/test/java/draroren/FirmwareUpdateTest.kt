/*
 * Runs performFirmwareUpdate on cn.devtech/usb_hid against an attached HidDevice. The tests check
 * the pages written, the progress stream, and the failures for a missing file, no connection, a
 * refused page and a device that never answers.
 */
package draroren

import cn.rensalor.control.dmp_control.DartSide
import cn.rensalor.control.dmp_control.pumpUntil
import devices.HidDevice
import java.io.File
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    private val dart = DartSide()
    private val context = dart.activity.applicationContext
    private val channel = "cn.devtech/usb_hid"
    private val hid = HidDevice(0x1234, 1)
    /**
     * Progress is subscribed before any update runs, so each event is collected from the start.
     */
    private val progress = dart.listen("$channel/firmwareUpdate")
    /**
     * A seeded generator gives the same 1000-byte image on every run.
     */
    private val firmware = Random(7).nextBytes(1000)
    private val path = File(context.cacheDir, "firmware.bin").apply { writeBytes(firmware) }.path

    @After
    fun close() = dart.close()

    private fun connect() {
        hid.attach(context)
        dart.connect(hid, dart.listen("$channel/connectionState"))
    }

    private fun update() = dart.call(channel, "performFirmwareUpdate", mapOf("firmwarePath" to path))

    @Test
    fun updateSendsTheFileInPagesAndReportsProgress() {
        connect()
        val received = dart.listen("$channel/receivedData")
        assertEquals(true, update().value)

        // The write area is expected as these three values, 1000 being the file length. Pages are
        // 256 bytes, so 1000 = 3 × 256 + 232.
        assertEquals(listOf(0x48000000, 1000, 256), hid.writeArea)
        assertEquals(listOf(256, 256, 256, 232), hid.pages.map { it.size })
        assertArrayEquals(firmware, hid.pages.reduce { all, page -> all + page })
        pumpUntil { progress.size == 7 }
        // The middle values are the truncated percentage sent so far: 256/1000 gives 25, 512 gives
        // 51, 768 gives 76 and 1000 gives 100.
        assertEquals(listOf(0, 0, 25, 51, 76, 100, 100), progress)

        hid.sendReport(byteArrayOf(42))
        pumpUntil { received.isNotEmpty() }
        assertArrayEquals(byteArrayOf(42), received.single() as ByteArray)
    }

    @Test
    fun missingFileOrConnectionFails() {
        val missing = dart.call(channel, "performFirmwareUpdate", mapOf("firmwarePath" to "$path.missing"))
        assertEquals("FileNotFoundException", missing.errorCode)
        // Without a connected device the update answers false. The two failed calls leave -1 twice
        // on the progress stream.
        assertEquals(false, update().value)
        pumpUntil { progress.size == 2 }
        assertEquals(listOf(-1, -1), progress)
    }

    @Test
    fun refusedPageOrUnansweredHandshakeFails() {
        connect()
        // With the page status set to 3, the update stops after the first page and answers false.
        hid.pageStatus = 3
        assertEquals(false, update().value)
        assertEquals(1, hid.pages.size)

        hid.silent = true
        assertEquals(false, update().value)
    }
}
