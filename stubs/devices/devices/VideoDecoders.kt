package devices

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Stand-ins for the video decoders (devices: not rebuilt here): Robolectric's ShadowMediaCodec
 * decoders for video/avc, video/hevc and the named software codecs, with buffers big enough for
 * real frames. Each records its input and passes it through as the decoded picture. While
 * [failing], configure fails, as on a device without a usable decoder. The display's vsync ticks
 * only as the looper's clock is advanced, so that a renderer's per-frame callback can't keep the
 * main looper busy for ever.
 */
object VideoDecoders {
    const val BUFFER_SIZE = 1 shl 20

    @Volatile
    var failing = false
    val inputs = CopyOnWriteArrayList<ByteArray>()

    private val codec = object : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val bytes = ByteArray(input.remaining())
            input.get(bytes)
            inputs.add(bytes)
            output.put(bytes)
        }

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            if (failing) throw IllegalStateException("no decoder")
        }
    }

    fun install() {
        ShadowChoreographer.setPaused(true)
        failing = false
        inputs.clear()
        val names = listOf(
            "video/avc", "video/hevc", "OMX.google.h264.decoder", "c2.android.avc.decoder", "c2.android.hevc.decoder",
        )
        for (name in names) {
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, codec))
        }
    }
}
