package devices

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Stand-ins for the video decoders (devices: not rebuilt here): Robolectric's ShadowMediaCodec
 * decoders for video/avc, video/hevc and the named software codecs, with buffers big enough for
 * real frames. Each records its input and passes it through as the decoded picture, and the
 * surfaces it is configured with; [live] holds those not yet released ([DecoderShadow]). While
 * [failing], configure fails, as on a device without a usable decoder. The display's vsync ticks
 * only as the looper's clock is advanced, so that a renderer's per-frame callback can't keep the
 * main looper busy for ever.
 */
object VideoDecoders {
    const val BUFFER_SIZE = 1 shl 20

    @Volatile
    var failing = false
    val inputs = CopyOnWriteArrayList<ByteArray>()
    val surfaces = CopyOnWriteArrayList<Surface?>()
    val live: MutableSet<Any> = ConcurrentHashMap.newKeySet()

    private val codec = object : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val bytes = ByteArray(input.remaining())
            input.get(bytes)
            inputs.add(bytes)
            output.put(bytes)
        }

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            surfaces.add(surface)
            if (failing) throw IllegalStateException("no decoder")
        }
    }

    fun install() {
        ShadowChoreographer.setPaused(true)
        failing = false
        inputs.clear()
        surfaces.clear()
        live.clear()
        val names = listOf(
            "video/avc", "video/hevc", "OMX.google.h264.decoder", "c2.android.avc.decoder", "c2.android.hevc.decoder",
        )
        for (name in names) {
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, codec))
        }
    }
}

/** The decoders' side of MediaCodec: each one counts in [VideoDecoders.live] until released. */
@Implements(MediaCodec::class)
class DecoderShadow : ShadowMediaCodec() {
    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        super.__constructor__(name, nameIsType, encoder)
        VideoDecoders.live.add(this)
    }

    @Implementation
    protected fun native_release() {
        VideoDecoders.live.remove(this)
    }
}
