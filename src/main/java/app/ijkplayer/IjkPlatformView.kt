/*
 * Hosts an ijk player inside a Flutter platform view and renders it through a TextureView, whose
 * surface is handed to the player whenever one becomes available. getView builds the container and
 * player lazily on its first call. Until then, play only logs and returns, and the two stats
 * getters return -1 and 0. Surface callbacks start and stop a once-per-second stats ticker on the
 * main looper, which reads and resets a frame counter that every texture update increments. play
 * wires listeners, records a start time and prepares asynchronously; reconnect stops, resets and
 * replays the last URL; dispose releases the surface and player.
 */
package app.ijkplayer

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView
import tv.danmaku.ijk.media.player.IjkMediaPlayer

/**
 * A PlatformView hosting an ijk player (tv.danmaku.ijk.media.player.IjkMediaPlayer)
 * backed by a TextureView surface.
 *
 * - Creates an IjkMediaPlayer with live-stream-optimized options.
 * - Renders through TextureView + Surface.
 * - Exposes play/reconnect/stop helpers.
 * - Reports stats per second (fps, resolution, position, cached duration) to the plugin.
 */
class IjkPlatformView(
    private val context: Context,
    private val viewId: Int,
    private val plugin: LowLatencyVideoPlugin?
) : PlatformView {

    /**
     * Null before getView has run and after dispose, so every use goes through a null check.
     */
    private var player: IjkMediaPlayer? = null
    private var container: FrameLayout? = null
    private var textureView: TextureView? = null
    /**
     * Wraps the current SurfaceTexture. It is released when replaced, when the texture is
     * destroyed and on dispose.
     */
    private var surface: Surface? = null
    /**
     * Last URL given to play, which reconnect replays.
     */
    private var url: String? = null

    /**
     * Frames counted since the last ticker run. With a one-second interval the count is the frame
     * rate, so 25 updates reports fps 25.0.
     */
    private var frameCount = 0
    /**
     * Cleared by play so that notifyFirstFrame fires once per play or reconnect.
     */
    private var firstFrameRendered = false
    /**
     * Zero means play was never called, and the first frame then reports a startup time of 0.
     */
    private var playStartTime = 0L
    /**
     * Set by the video size listener and zeroed by reconnect, so stats show 0x0 until a new size
     * arrives.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    private var surfaceReady = false // 标记 surface 是否可用

    /**
     * Runs the ticker on the main looper, the same thread that delivers the TextureView callbacks,
     * so frameCount is touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reports stats and then reschedules itself, so one chain runs until the surface is destroyed
     * or the view is disposed.
     */
    private val statsTicker: Runnable = object : Runnable {
        override fun run() {
            // 若 surface 已 destroyed 则不继续调度，等待新的 onSurfaceTextureAvailable 重新启动
            if (!surfaceReady) return
            // Reads the count and resets it in the same tick, so each report covers only the last
            // interval.
            val fps = frameCount.toFloat()
            frameCount = 0
            plugin?.notifyStats(
                viewId,
                fps,
                videoWidth,
                videoHeight,
                this@IjkPlatformView.getPlaybackPosition(),
                getVideoCachedDuration()
            )
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Sets every option before any data source is given. getView assigns container before calling
     * this, so the texture view gets attached.
     */
    private fun createPlayer() {
        val player = IjkMediaPlayer()
        try {
            // A failure here is only logged, and player setup continues.
            IjkMediaPlayer.native_profileBegin("libijkplayer.so")
        } catch (e: Throwable) {
            LowLatencyVideoPlugin.error("ijk native_profileBegin failed: ${e.message}")
        }

        // Live-stream optimized options.
        // OPT_CATEGORY_PLAYER = 4; OPT_CATEGORY_FORMAT = 1; OPT_CATEGORY_CODEC = 2
        player.setOption(4, "mediacodec", 1)
        player.setOption(4, "mediacodec-hevc", 1)
        player.setOption(4, "mediacodec-auto-rotate", 1)
        player.setOption(4, "mediacodec-handle-resolution-change", 1)
        player.setOption(4, "min-frames", 2)
        player.setOption(4, "max-buffer-size", 16384)
        player.setOption(4, "packet-buffering", 0)
        player.setOption(4, "framedrop", 1)
        player.setOption(4, "start-on-prepared", 1)
        player.setOption(4, "video-pictq-size", 3)
        player.setOption(4, "sync-av-start", 0)
        // Decoder-side frame / loop filter skipping.
        player.setOption(2, "skip_frame", 16L)
        player.setOption(2, "skip_loop_filter", 16L)
        // Reduce format-level input cache / demuxing latency.
        player.setOption(1, "fflags", "nobuffer")
        player.setOption(1, "probesize", 1024L)
        player.setOption(1, "analyzeduration", 0L)
        player.setOption(1, "flush_packets", 1L)
        player.setOption(1, "dns_cache_clear", 1L)
        player.setOption(4, "find_stream_info", 1L)

        // The TextureView fills the black container.
        val view = TextureView(context)
        view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                // Releases the previous Surface before wrapping the new texture, so a repeated
                // availability callback does not keep the old one alive.
                surface?.release()
                surface = Surface(st)
                player.setSurface(surface)
                LowLatencyVideoPlugin.debug("ijk surface available: ${width}x$height")
                // Only the false-to-true transition schedules the ticker, so a repeated callback
                // does not start a second chain.
                if (!surfaceReady) {
                    surfaceReady = true
                    handler.postDelayed(statsTicker, 1000)
                }
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // Stops the ticker before dropping the surface. Returning true lets the
                // TextureView release the SurfaceTexture itself.
                surfaceReady = false
                handler.removeCallbacks(statsTicker)
                surface?.release()
                surface = null
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
                frameCount++
                if (!firstFrameRendered) {
                    firstFrameRendered = true
                    // For example, play at uptime 10000 ms and a first frame at 10850 ms give
                    // startupMs 850.
                    val startupMs = if (playStartTime > 0) (SystemClock.uptimeMillis() - playStartTime) else 0L
                    LowLatencyVideoPlugin.warnAlways("ijk first frame rendered: startupMs=$startupMs, size=${videoWidth}x$videoHeight, viewId=$viewId")
                    plugin?.notifyFirstFrame(viewId, startupMs, this@IjkPlatformView.getPlaybackPosition())
                }
            }
        }
        // If container were null, the texture view would never be attached and no surface would
        // arrive.
        container?.addView(view)
        this.textureView = view
        // Stored only after setup completes, so play sees either no player or a fully configured
        // one.
        this.player = player

        LowLatencyVideoPlugin.debug("ijk player created in platform view, viewId=$viewId")
    }

    fun stop() {
        try {
            // Stop followed by reset returns the player to idle, so playing again needs a fresh
            // data source, which play sets.
            player?.stop()
            player?.reset()
        } catch (e: Throwable) {
            LowLatencyVideoPlugin.error("ijk stop failed: ${e.message}")
        }
        LowLatencyVideoPlugin.debug("ijk stop")
    }

    override fun dispose() {
        try {
            // Clears the flag and removes the ticker first, so no pending tick queries a player
            // that is being released. Because everything shares one try, an exception midway
            // leaves the later fields set.
            surfaceReady = false
            handler.removeCallbacks(statsTicker)
            surface?.release()
            surface = null
            player?.release()
            player = null
            textureView = null
            container = null
        } catch (e: Throwable) {
            LowLatencyVideoPlugin.error("ijk dispose failed: ${e.message}")
        }
        LowLatencyVideoPlugin.debug("ijk platform view disposed, viewId=$viewId")
    }

    override fun getView(): View {
        // Lazy creation, so later calls return the same container and player.
        if (container == null) {
            container = FrameLayout(context).also {
                it.setBackgroundColor(android.graphics.Color.BLACK)
            }
            createPlayer()
        }
        return container!!
    }

    fun getVideoCachedDuration(): Long {
        // Returns -1 when there is no player or when the query throws.
        val p = player ?: return -1
        return try {
            p.videoCachedDuration
        } catch (e: Throwable) {
            LowLatencyVideoPlugin.debug("ijk videoCachedDuration failed: ${e.message}")
            -1
        }
    }

    fun getPlaybackPosition(): Long {
        // Returns 0 when there is no player or on failure, which looks the same as position zero.
        val p = player ?: return 0
        return try {
            p.currentPosition
        } catch (e: Throwable) {
            LowLatencyVideoPlugin.debug("ijk currentPosition failed: ${e.message}")
            0
        }
    }

    fun play(url: String) {
        // Requires getView to have run first; otherwise only a log line results.
        val p = player ?: run {
            LowLatencyVideoPlugin.debug("ijk play: player not ready")
            return
        }
        this.url = url
        LowLatencyVideoPlugin.debug("ijk play: url=$url, surface=$surface")

        try {
            // With no surface yet, playback relies on onSurfaceTextureAvailable to attach one
            // later.
            surface?.let { p.setSurface(it) } ?: LowLatencyVideoPlugin.debug("ijk play: surface is null, playback may fail")
            // Listeners are set again on every call and replace the earlier ones. Playback starts
            // only once preparation completes.
            p.setOnPreparedListener { mp ->
                LowLatencyVideoPlugin.debug("ijk onPrepared: duration=${mp.duration}")
                mp.start()
                LowLatencyVideoPlugin.debug("ijk mp.start() called")
            }
            p.setOnVideoSizeChangedListener { _, w, h, _, _ ->
                videoWidth = w
                videoHeight = h
                plugin?.notifyVideoSize(viewId, w, h)
            }
            p.setOnErrorListener { _, what, extra ->
                LowLatencyVideoPlugin.error("ijk onError: what=$what extra=$extra")
                plugin?.notifyError(viewId, "ijk error $what ($extra)", what, extra)
                // Returns false, so the error is not marked as handled.
                false
            }
            p.setOnInfoListener { _, what, extra ->
                LowLatencyVideoPlugin.debug("ijk onInfo: what=$what extra=$extra")
                false
            }
            // Reset just before the data source is set, so startup time measures this stream only.
            firstFrameRendered = false
            playStartTime = SystemClock.uptimeMillis()
            p.setDataSource(url)
            LowLatencyVideoPlugin.debug("ijk prepareAsync called")
            p.prepareAsync()
        } catch (e: Throwable) {
            LowLatencyVideoPlugin.error("ijk play failed: ${e.message}", e)
        }
    }

    fun reconnect() {
        val u = url
        if (u.isNullOrEmpty()) {
            LowLatencyVideoPlugin.error("ijk reconnect: no url, skip")
            return
        }
        LowLatencyVideoPlugin.debug("ijk reconnect: url=$u, viewId=$viewId")

        // A failed stop is only logged, and reset and replay still proceed.
        val err = runCatching { player?.stop() }.exceptionOrNull()
        if (err != null) {
            LowLatencyVideoPlugin.debug("ijk reconnect stop: ${err.message}")
        }
        // play catches its own exceptions, so this mostly reports reset or setSurface failures.
        val re = runCatching {
            player?.reset()
            val curSurface = surface
            if (curSurface != null) {
                player?.setSurface(curSurface)
            }
            videoWidth = 0
            videoHeight = 0
            firstFrameRendered = false
            play(u)
        }.exceptionOrNull()
        if (re != null) {
            LowLatencyVideoPlugin.error("ijk reconnect failed: ${re.message}", re)
        }
    }
}
