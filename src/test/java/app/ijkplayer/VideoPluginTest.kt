/*
 * Plays the Dart side of the low-latency video channel through DartSide with VideoDecoders
 * installed. The tests check createPlayer replies and texture bookkeeping, what decodeFrame hands
 * the codec for H264 and H265, argument errors, disposal, the per-second onDecodeStats pushes, and
 * the LowLatencyIjkPlayer platform view's playback calls and events. Each call waits for its
 * reply, and timed checks advance the main looper with frame().
 */
package app.ijkplayer

import android.view.TextureView
import android.widget.FrameLayout
import cn.rensalor.control.dmp_control.DartSide
import cn.rensalor.control.dmp_control.frame
import cn.rensalor.control.dmp_control.pumpUntil
import devices.TextureRenderer
import devices.VideoDecoders
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.danmaku.ijk.media.player.IjkMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VideoPluginTest {
    init {
        VideoDecoders.install()
    }

    private val dart = DartSide()
    private val channel = "com.mx.remote/low_latency_video_player"
    /**
     * Registered textures are keyed by a Long id, and createPlayer's viewId is expected among
     * these keys.
     */
    private val textures = dart.engine.renderer.textures

    @After
    fun close() = dart.close()

    /**
     * A four-byte start code followed by the given bytes, each Int narrowed to a byte.
     */
    private fun nal(vararg bytes: Int) = byteArrayOf(0, 0, 0, 1) + ByteArray(bytes.size) { bytes[it].toByte() }

    private fun create(codecType: String = "H264"): Int {
        val reply = dart.call(channel, "createPlayer", mapOf("width" to 640, "height" to 360, "codecType" to codecType))
        return (reply.value as Map<*, *>)["viewId"] as Int
    }

    private fun decode(viewId: Int?, data: ByteArray?) =
        dart.call(channel, "decodeFrame", mapOf("viewId" to viewId, "data" to data, "pts" to 1000L))

    /** A second of display frames passes on the main thread. */
    private fun secondPasses() = repeat(64) { frame() }

    @Test
    fun createPlayerAnswersTextureIdOrCodecInitError() {
        val reply = dart.call(channel, "createPlayer", mapOf("width" to 640, "height" to 360, "codecType" to "H265"))
        val viewId = (reply.value as Map<*, *>)["viewId"] as Int
        assertEquals(mapOf("viewId" to viewId, "width" to 640, "height" to 360), reply.value)
        // The reply echoes the requested size, and the viewId doubles as the texture id.
        assertEquals(setOf(viewId.toLong()), textures.keys)

        VideoDecoders.failing = true
        // With decoders failing, creation answers an error code and registers no second texture.
        assertEquals("CODEC_INIT_ERROR", dart.call(channel, "createPlayer", mapOf("codecType" to "H264")).errorCode)
        assertEquals(setOf(viewId.toLong()), textures.keys)
        // Each strategy's decoder that failed to start is released; only the first player's runs.
        assertEquals(1, VideoDecoders.live.size)
    }

    /** Sends a non-keyframe, then [keyframe], then two more non-keyframes; checks what the codec got. */
    private fun checkDecoding(codecType: String, keyframe: ByteArray, codecInput: ByteArray, slice: ByteArray) {
        val viewId = create(codecType)
        val stats = dart.received("$channel/stats")
        // The slice sent before the keyframe is dropped, so the codec's input count reaches 1 only
        // after the keyframe arrives.
        decode(viewId, slice)
        decode(viewId, keyframe)
        pumpUntil { VideoDecoders.inputs.size == 1 }
        decode(viewId, slice)
        decode(viewId, slice)
        pumpUntil { VideoDecoders.inputs.size == 3 }
        // inputs[0] is the keyframe as the codec got it and inputs[2] is the last slice. The
        // frames count of 3 leaves out the dropped first slice.
        assertArrayEquals(codecInput, VideoDecoders.inputs[0])
        assertArrayEquals(slice, VideoDecoders.inputs[2])

        // Each of the 64 frames advances the clock 16 ms, 1024 ms in all, so at least one stats
        // push has arrived.
        secondPasses()
        assertEquals(3, (stats.last().arguments as Map<*, *>)["frames"])
    }

    @Test
    fun h264AccessUnitsReachTheCodecFromTheFirstIdr() {
        val sps = nal(0x67, 0x42, 0x00, 0x1f)
        val pps = nal(0x68, 0xce, 0x38, 0x80)
        val idr = nal(0x65, 0x88, 0x84, 0x21)
        // Three-byte start codes come out as four-byte ones.
        val keyframe = (sps + pps + idr).let { it.copyOfRange(1, 9) + it.copyOfRange(10, it.size) }
        // Taking input bytes 1 to 8 drops the first zero of the SPS start code. Skipping byte 9
        // drops one zero of the PPS start code, so both become 00 00 01 while the IDR keeps four
        // bytes. The codec is expected to get sps + pps + idr.
        checkDecoding("H264", keyframe, sps + pps + idr, nal(0x41, 0x9a, 0x02))
    }

    @Test
    fun h265AccessUnitsReachTheCodecFromTheFirstIrap() {
        val parameterSets = nal(0x40, 0x01, 0x0c) + nal(0x42, 0x01, 0x01) + nal(0x44, 0x01, 0xc1)
        val irap = nal(0x26, 0x01, 0xaf, 0x09)
        // Here the keyframe already uses four-byte start codes and must reach the codec byte for
        // byte.
        checkDecoding("H265", parameterSets + irap, parameterSets + irap, nal(0x02, 0x01, 0xd0))
    }

    @Test
    fun decodeFrameRejectsBadArguments() {
        val viewId = create()
        // A missing viewId, missing data and a viewId with no player each get their own error
        // code.
        assertEquals("INVALID_VIEW_ID", decode(null, byteArrayOf(1)).errorCode)
        assertEquals("INVALID_DATA", decode(viewId, null).errorCode)
        assertEquals("DECODER_NOT_READY", decode(viewId + 100, byteArrayOf(1)).errorCode)
    }

    @Test
    fun disposeReleasesSessionAndTexture() {
        val viewId = create()
        assertEquals(true, dart.call(channel, "setLowLatencyMode", mapOf("viewId" to viewId, "enabled" to false)).value)
        assertEquals(true, dart.call(channel, "setLogEnabled", mapOf("enabled" to false)).value)

        // After disposal the texture is gone, and the same viewId is answered like an unknown one.
        assertEquals("success", dart.call(channel, "disposePlayer", mapOf("viewId" to viewId)).status)
        assertTrue(textures.isEmpty())
        assertEquals("DECODER_NOT_READY", decode(viewId, byteArrayOf(1)).errorCode)
    }

    @Test
    fun statsArePushedEverySecondForEachPlayer() {
        val players = setOf(create(), create())
        val stats = dart.received("$channel/stats")
        secondPasses()
        // Both players report within the first second, each exactly once, with exactly these keys.
        assertEquals(players, stats.map { (it.arguments as Map<*, *>)["viewId"] }.toSet())
        val keys = setOf(
            "viewId", "frames", "droppedFrames", "flushCount", "inputStarvedCount", "idrResetCount", "queueDepth",
            "needIdr", "decodeCostP50Ms", "decodeCostP95Ms",
        )
        assertEquals(List(2) { "onDecodeStats" to keys }, stats.map { it.method to (it.arguments as Map<*, *>).keys })
        secondPasses()
        // A second second adds one more push per player, four in all.
        assertEquals(4, stats.size)
    }

    @Test
    fun ijkPlatformViewPlaysAndReports() {
        val url = "rtsp://localhost/live"
        // The view is created through the messenger under id 7, and its private player field is
        // read by reflection to inspect playback.
        val view = dart.messenger.createPlatformView("LowLatencyIjkPlayer", 7) as IjkPlatformView
        val player = IjkPlatformView::class.java.getDeclaredField("player").apply { isAccessible = true }
            .get(view) as IjkMediaPlayer
        val calls = dart.received(channel)
        // playIjk needs a url and a known view id. Only the valid call starts playing that url.
        assertEquals("INVALID_ARGS", dart.call(channel, "playIjk", mapOf("viewId" to 7)).errorCode)
        assertEquals("NO_IJK_VIEW", dart.call(channel, "playIjk", mapOf("viewId" to 8, "url" to url)).errorCode)
        assertEquals(true, dart.call(channel, "playIjk", mapOf("viewId" to 7, "url" to url)).value)
        pumpUntil { player.isPlaying }
        assertEquals(url, player.dataSource)

        val textureView = (view.getView() as FrameLayout).getChildAt(0) as TextureView
        // The texture becomes available at 1280x720 and two frames are drawn. Over the following
        // second, these are expected to give fps 2.0 and the event order first frame, video size,
        // error, stats.
        TextureRenderer.makeAvailable(textureView, 1280, 720)
        TextureRenderer.drawFrame(textureView)
        TextureRenderer.drawFrame(textureView)
        player.fireVideoSizeChanged(1280, 720)
        player.fireError(-10000, -5)
        secondPasses()
        assertEquals(listOf("onIjkFirstFrame", "onIjkVideoSize", "onIjkError", "onIjkStats"), calls.map { it.method })
        assertEquals(mapOf("viewId" to 7, "width" to 1280, "height" to 720), calls[1].arguments)
        assertEquals(-10000, (calls[2].arguments as Map<*, *>)["what"])
        assertEquals(listOf(2.0f, 1280, 720), listOf("fps", "width", "height").map { (calls[3].arguments as Map<*, *>)[it] })

        // Each of reconnectIjk and resyncIjk is tried after stopIjk and must restart playback from
        // the same url.
        for (method in listOf("reconnectIjk", "resyncIjk")) {
            assertEquals(true, dart.call(channel, "stopIjk", mapOf("viewId" to 7)).value)
            assertFalse(player.isPlaying)
            assertEquals(true, dart.call(channel, method, mapOf("viewId" to 7)).value)
            pumpUntil { player.isPlaying }
            assertEquals(url, player.dataSource)
        }
    }
}
