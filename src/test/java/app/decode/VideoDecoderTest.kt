/*
 * Drives VideoDecoder with VideoDecoders installed, feeding Annex B units built from byte literals
 * and waiting through pumpUntil on the metrics callback, ready, unavailableReason and packedState.
 * The tests cover dropping units before the first keyframe, splitting a large unit across input
 * buffers, refusing keyframes without SPS and PPS, retrying after a failed creation, and
 * discarding codecs made for an old surface or after release.
 */
package app.decode

import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.Surface
import cn.rensalor.control.dmp_control.pump
import cn.rensalor.control.dmp_control.pumpUntil
import devices.VideoDecoders
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoDecoderTest {
    /**
     * This block runs before the property initializers below, so VideoDecoders is installed before
     * the decoder is constructed.
     */
    init {
        VideoDecoders.install()
    }

    private val metrics = CopyOnWriteArrayList<List<Long>>()
    private val decoder = VideoDecoder { pts, e2e, lag -> metrics.add(listOf(pts, e2e, lag)) }
    /**
     * By AnnexBParser's rule, type = first header byte and 0x1F: 0x67 gives 7 (SPS), 0x68 gives 8
     * (PPS) and 0x65 gives 5 (IDR).
     */
    private val sps = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f)
    private val pps = byteArrayOf(0, 0, 0, 1, 0x68, 0xce.toByte(), 0x38)
    private val idr = byteArrayOf(0, 0, 1, 0x65, 0x88.toByte(), 0x84.toByte())

    init {
        decoder.postConfig(640, 360)
        decoder.setSurface(Surface(SurfaceTexture(false)))
    }

    @After
    fun release() = decoder.release()

    private fun submit(bytes: ByteArray, pts: Long) = decoder.submitAccessUnit(bytes, pts, SystemClock.uptimeMillis())

    /**
     * The unit is exactly size bytes: a four-byte start code, header 0x41 (type 1), then size - 5
     * filler bytes.
     */
    private fun slice(size: Int = 6) = byteArrayOf(0, 0, 0, 1, 0x41) + ByteArray(size - 5) { 7 }

    private fun reported(pts: Long) = metrics.filter { it[0] == pts }

    @Test
    fun decodesFromTheFirstKeyframeAndReportsLatency() {
        submit(slice(), 1)
        pumpUntil { reported(1).isNotEmpty() }
        // A unit sent before any keyframe is reported with -1 for both e2e and lag, and it never
        // reaches the codec.
        assertEquals(listOf(listOf(1L, -1L, -1L)), reported(1))
        assertEquals(0b100L, decoder.packedState() and 0b111)

        submit(sps + pps + idr, 2)
        pumpUntil { decoder.ready && reported(2).isNotEmpty() }
        assertEquals(0b001L, decoder.packedState() and 0b111)
        submit(slice(), 3)
        // BUFFER_SIZE + 100 bytes overflow one input buffer, so the codec is expected to get a
        // BUFFER_SIZE chunk and then a 100-byte chunk.
        submit(slice(VideoDecoders.BUFFER_SIZE + 100), 4)
        pumpUntil { reported(3).isNotEmpty() && reported(4).isNotEmpty() }

        for (pts in 2L..4L) {
            val (_, e2e, lag) = reported(pts).single()
            assertTrue(e2e >= 0 && lag >= 0)
        }
        assertEquals(listOf(sps + pps + idr, slice()).map { it.toList() }, VideoDecoders.inputs.take(2).map { it.toList() })
        assertEquals(listOf(VideoDecoders.BUFFER_SIZE, 100), VideoDecoders.inputs.drop(2).map { it.size })

        decoder.requestReset()
        pumpUntil { !decoder.ready }
        submit(sps + pps + idr, 5)
        pumpUntil { decoder.ready }
        decoder.release()
        pumpUntil { decoder.packedState() and 0b11 == 0b10L }
    }

    @Test
    fun keyframeWithoutParameterSetsLeavesTheCodecUncreated() {
        // Each number is both the pts given to submit and the expected value of packedState's bits
        // 3 to 5.
        for ((unit, state) in listOf(idr to 3L, sps + idr to 5L, pps + idr to 4L)) {
            val reason = decoder.unavailableReason
            submit(unit, state)
            pumpUntil { decoder.unavailableReason != reason }
            assertFalse(decoder.ready)
            assertNotNull(decoder.unavailableReason)
            assertEquals(state, decoder.packedState() shr 3 and 7)
        }
    }

    @Test
    fun failedCreationDropsTheStashedKeyframeAndTheNextKeyframeRetries() {
        // After a failed creation, the keyframe is reported with -1s and generation reads 1. The
        // next keyframe succeeds, and generation stays 1.
        VideoDecoders.failing = true
        submit(sps + pps + idr, 1)
        pumpUntil { reported(1).isNotEmpty() }
        assertEquals(listOf(listOf(1L, -1L, -1L)), reported(1))
        assertEquals(1, decoder.generation)

        VideoDecoders.failing = false
        submit(sps + pps + idr, 2)
        pumpUntil { decoder.ready && reported(2).isNotEmpty() }
        assertEquals(1, decoder.generation)
    }

    @Test
    fun codecCreatedForAnOldSurfaceOrAfterReleaseIsDiscarded() {
        val surface = Surface(SurfaceTexture(false))
        submit(sps + pps + idr, 1)
        decoder.setSurface(surface)
        submit(sps + pps + idr, 2)
        pumpUntil { decoder.ready && reported(2).isNotEmpty() }
        // The codec that ends up ready must be bound to the surface that was set between the two
        // keyframes.
        assertSame(surface, VideoDecoders.surfaces.last())

        decoder.requestReset()
        submit(sps + pps + idr, 3)
        // Releasing right after a reset and a keyframe must leave no live codec once 300 ms have
        // been pumped.
        decoder.release()
        pump(300)
        assertEquals(0, VideoDecoders.live.size)
    }
}
