/*
 * Checks library behaviour under Robolectric by results alone: shared video profiles, a
 * media-options builder, coroutine starts and file and stream helpers. The coroutine tests wrap a
 * suspend lambda with block and run it through startUndispatched or invokeAtomic/invokeNonAtomic,
 * reading the outcome from a completion's Result or the return value. Each test builds its own
 * objects, so the tests share no state and need no order. The file-wide suppression lets the tests
 * reach internal declarations such as ScopeCoroutine.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package library

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import camera.core.SessionConfig
import camera.internal.CameraInfoInternal
import camera.video.VideoProfile
import coroutine.impl.invokeAtomic
import coroutine.impl.invokeNonAtomic
import coroutine.impl.startUndispatched
import io.files.copyTo
import io.files.extension
import io.files.readBytes
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import media.MediaOptions
import media.VideoFeature
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun sharedVideoProfiles() {
        // The list order here sets the order that the next two assertions expect.
        val profiles = with(VideoProfile) { listOf(hlg10Profile, fps60Profile, previewProfile, defaultProfile) }
        assertEquals(
            listOf(VideoFeature.DYNAMIC_RANGE, VideoFeature.FPS_RANGE, VideoFeature.VIDEO_STABILIZATION, VideoFeature.IMAGE_FORMAT),
            profiles.map { it.feature },
        )
        // Each profile has a distinct qualityIndex, counting up from 0 in list order.
        assertEquals(listOf(0, 1, 2, 3), profiles.map { it.qualityIndex })
        // An empty CameraInfoInternal and a default SessionConfig still count as supported for
        // every profile.
        assertTrue(profiles.all { it.isConfigSupported(object : CameraInfoInternal {}, SessionConfig()) })
    }

    @Test
    fun builderCopiesEveryFieldIntoNewOptions() {
        val builder = MediaOptions.Builder().withMediaType(PickVisualMedia.ImageAndVideo)
        builder.autoplay = true
        builder.muted = true
        builder.duration = 30
        builder.quality = 5
        val options = builder.build()
        // These changes come after build, and options still shows 30 and 5, so build copies the
        // values instead of reading the builder later.
        builder.duration = 60
        builder.quality = 6
        assertEquals(listOf(true, true, 30L, 5), listOf(options.autoplay, options.muted, options.duration, options.quality))
        assertSame(PickVisualMedia.ImageAndVideo, options.mediaType)
        // The builder never sets format, yet it reads PhotosTab.
        assertSame(PickVisualMedia.DefaultTab.PhotosTab, options.format)
        // The assignment is accepted, but subtitle still reads back null.
        options.subtitle = PickVisualMedia.MediaCapabilities()
        assertNull(options.subtitle)
    }

    /**
     * A suspend lambda with a receiver also implements Function2 of receiver and continuation, and
     * the cast depends on that shape.
     */
    private fun block(body: suspend (Any?) -> Any?): Function2<Any?, Any?, Any?> {
        val lambda: suspend Any?.() -> Any? = { body(this) }
        @Suppress("UNCHECKED_CAST")
        return lambda as Function2<Any?, Any?, Any?>
    }

    private fun start(body: suspend (Any?) -> Any?): Result<Any?>? {
        var result: Result<Any?>? = null
        // The completion stores its Result, so a body that finishes without suspending sets result
        // before start returns; a suspended body leaves it null.
        startUndispatched(block(body), "x", Continuation(EmptyCoroutineContext) { result = it })
        return result
    }

    @Test
    fun startUndispatchedRunsOnTheCallingThread() {
        val caller = Thread.currentThread()
        assertEquals(Result.success("x!"), start { assertSame(caller, Thread.currentThread()); "$it!" })
        val failure = IllegalStateException()
        assertSame(failure, start { throw failure }!!.exceptionOrNull())
        // The completion gets the DispatchException's cause, not the wrapper.
        assertSame(failure, start { throw DispatchException(failure, Dispatchers.Default, EmptyCoroutineContext) }!!.exceptionOrNull())

        var suspended: Continuation<Any?>? = null
        var result: Result<Any?>? = null
        // suspendCoroutine parks the body, so nothing completes until the saved continuation is
        // resumed; resuming with 7 delivers success(7).
        startUndispatched(block { suspendCoroutine { suspended = it } }, null, Continuation(EmptyCoroutineContext) { result = it })
        assertNull(result)
        suspended!!.resumeWith(Result.success(7))
        assertEquals(Result.success(7), result)
    }

    private fun scope() = ScopeCoroutine<Any?>(EmptyCoroutineContext, Continuation(EmptyCoroutineContext) {})

    @Test
    fun invokeOnScopeCoroutineFollowsTheRethrowRule() {
        // The block finishes at once, so 2 * 21 = 42 comes back directly.
        assertEquals(42, invokeAtomic(scope(), 2, block { (it as Int) * 21 }))
        // A block that suspends yields the COROUTINE_SUSPENDED marker instead of a value.
        assertSame(COROUTINE_SUSPENDED, invokeNonAtomic(scope(), null, block { suspendCoroutine<Any?> {} }))
        assertThrows(IllegalStateException::class.java) { invokeNonAtomic(scope(), null, block { throw IllegalStateException() }) }

        // Timed out by its own timeout while the block still returned: only the atomic form throws.
        val timedOut = { scope().apply { cancel(TimeoutCancellationException("timeout", this)) } }
        assertEquals("done", invokeNonAtomic(timedOut(), null, block { "done" }))
        assertThrows(TimeoutCancellationException::class.java) { invokeAtomic(timedOut(), null, block { "done" }) }
    }

    @Test
    fun fileExtensionAndStreams() {
        // Only the file name is read: a.tar.gz gives gz, and README gives an empty string even
        // though its folder name has a dot.
        assertEquals(listOf("gz", ""), listOf(File("a.tar.gz").extension, File("dir.d/README").extension))
        // The values repeat every 256 bytes, so a lost, repeated or misordered chunk changes the
        // array.
        val data = ByteArray(10_000) { it.toByte() }
        val out = ByteArrayOutputStream()
        // With a 7-byte buffer the copy takes 1429 reads, 1428 full ones and a last one of 4
        // bytes, which must still add up to 10,000.
        assertEquals(10_000L, ByteArrayInputStream(data).copyTo(out, bufferSize = 7))
        assertArrayEquals(data, out.toByteArray())

        // A zero-byte read and an available() of 0 stop nothing.
        val source = ByteArrayInputStream(data)
        var first = true
        val slow = object : InputStream() {
            override fun read() = source.read()
            override fun read(b: ByteArray, off: Int, len: Int) = if (first) 0.also { first = false } else source.read(b, off, len)
            override fun available() = 0
        }
        assertArrayEquals(data, slow.readBytes())
    }
}
