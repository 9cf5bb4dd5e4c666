package tv.danmaku.ijk.media.player

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface

/**
 * Stand-in for ijkplayer's IjkMediaPlayer: the native player is not served here. It keeps its
 * options, surface, data source and listeners, and decodes nothing. prepareAsync leads to
 * onPrepared on the main thread; the position counts from start. A driver fires the size and error
 * callbacks with [fireVideoSizeChanged] and [fireError], as the native player would.
 */
class IjkMediaPlayer {
    val options = HashMap<String, Any?>()
    var surface: Surface? = null
        private set
    var dataSource: String? = null
        private set
    var isPlaying = false
        private set
    private var startedAt = 0L
    private var onPrepared: OnPreparedListener? = null
    private var onVideoSizeChanged: OnVideoSizeChangedListener? = null
    private var onError: OnErrorListener? = null
    private var onInfo: OnInfoListener? = null

    /** A live stream has no duration. */
    val duration: Long = 0

    val currentPosition: Long
        get() = if (isPlaying) SystemClock.uptimeMillis() - startedAt else 0

    /** Nothing is buffered ahead of what is shown. */
    val videoCachedDuration: Long
        get() = 0

    fun setOption(category: Int, name: String, value: Long) {
        options["$category:$name"] = value
    }

    fun setOption(category: Int, name: String, value: String?) {
        options["$category:$name"] = value
    }

    fun setSurface(surface: Surface?) {
        this.surface = surface
    }

    fun setDataSource(path: String) {
        dataSource = path
    }

    fun prepareAsync() {
        Handler(Looper.getMainLooper()).post { onPrepared?.onPrepared(this) }
    }

    fun start() {
        isPlaying = true
        startedAt = SystemClock.uptimeMillis()
    }

    fun stop() {
        isPlaying = false
    }

    fun reset() {
        stop()
        dataSource = null
        surface = null
        onPrepared = null
        onVideoSizeChanged = null
        onError = null
        onInfo = null
    }

    fun release() = reset()

    fun setOnPreparedListener(listener: OnPreparedListener?) {
        onPrepared = listener
    }

    fun setOnVideoSizeChangedListener(listener: OnVideoSizeChangedListener?) {
        onVideoSizeChanged = listener
    }

    fun setOnErrorListener(listener: OnErrorListener?) {
        onError = listener
    }

    fun setOnInfoListener(listener: OnInfoListener?) {
        onInfo = listener
    }

    fun fireVideoSizeChanged(width: Int, height: Int) {
        onVideoSizeChanged?.onVideoSizeChanged(this, width, height, 1, 1)
    }

    fun fireError(what: Int, extra: Int): Boolean = onError?.onError(this, what, extra) ?: false

    fun interface OnPreparedListener {
        fun onPrepared(mp: IjkMediaPlayer)
    }

    fun interface OnVideoSizeChangedListener {
        fun onVideoSizeChanged(mp: IjkMediaPlayer, width: Int, height: Int, sarNum: Int, sarDen: Int)
    }

    fun interface OnErrorListener {
        fun onError(mp: IjkMediaPlayer, what: Int, extra: Int): Boolean
    }

    fun interface OnInfoListener {
        fun onInfo(mp: IjkMediaPlayer, what: Int, extra: Int): Boolean
    }

    companion object {
        /** The native profiler: nothing to start here. */
        @JvmStatic
        fun native_profileBegin(libName: String) {}
    }
}
