/*
 * Bridges Flutter to Android video decoding over two method channels. The main channel takes
 * create, decode and dispose calls for texture-backed MediaCodec sessions, plus play, reconnect
 * and stop calls that are forwarded to registered platform views. A second channel receives
 * per-session decode stats once a second. Each createPlayer makes a Flutter SurfaceTexture, wraps
 * it in a DecoderSession keyed by the texture id and starts it; decodeFrame calls then push
 * Annex-B frames into that session's short queue. Inside a session, a decode thread parses NAL
 * units, waits for an IDR, prepends cached parameter sets and feeds the codec, while a main-thread
 * Choreographer callback drains decoded buffers to the surface on each VSYNC.
 */
package app.ijkplayer

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.view.TextureRegistry
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LowLatencyVideoPlugin : FlutterPlugin, MethodCallHandler {
    // region 日志
    companion object {
        const val TAG = "LowLatencyVideoPlugin"
        /**
         * Volatile because setLogEnabled writes it while the decode thread and the VSYNC callback
         * read it through debug; it starts off, so debug prints nothing until Dart turns it on.
         */
        @Volatile
        private var logEnabled: Boolean = false

        /**
         * 仅在 [logEnabled] 开启时输出到 Logcat（debug/release 均受此开关控制）。
         */
        fun debug(message: String) {
            if (!logEnabled) return

            Log.w(TAG, message)
        }

        /**
         * 无条件输出，用于关键诊断日志（如解码器状态、掉帧统计等）。
         */
        fun warnAlways(message: String) {
            Log.w(TAG, "[ALWAYS] $message")
        }

        /**
         * 错误日志（始终输出）。
         */
        fun error(message: String, e: Throwable? = null) {

            if (e != null) {
                Log.e(TAG, message, e)
            } else {
                Log.e(TAG, message)
            }
        }
    }

    // endregion 日志

    // Flutter引擎绑定对象
    private var pluginBinding: FlutterPlugin.FlutterPluginBinding? = null

    // 方法通道，用于接收 Flutter 调用并回调状态事件
    private lateinit var channel: MethodChannel

    // 统计数据通道
    private var statsChannel: MethodChannel? = null
    // 纹理注册表
    private lateinit var textureRegistry: TextureRegistry

    // 插件状态
    @Volatile
    private var attached = false

    // 纹理 / 解码会话管理
    private val textureEntries = ConcurrentHashMap<Int, TextureRegistry.SurfaceTextureEntry>()
    /**
     * Keyed by the Flutter texture id, the same key as textureEntries, so disposing a viewId must
     * remove from both maps. Writes and lookups in the handlers go through playersLock, while
     * pushStats iterates the concurrent map directly.
     */
    private val players = ConcurrentHashMap<Int, DecoderSession>()
    /**
     * Bound to the main looper; the stats timer, VSYNC registration and removal, and every IJK
     * view call are posted through it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val playersLock = ReentrantLock()
    // endregion

    // region IJK 平台视图管理
    // IjkPlatformView实例，key为该视图的唯一ID。
    private val ijkViews = ConcurrentHashMap<Int, IjkPlatformView>()

    /**
     * 释放所有播放器与纹理，并清空内部播放器/纹理表。
     */
    fun releaseAllPlayers() {
        // Sessions are released and the map is cleared under the lock, so a handler lookup gets
        // either a live session or nothing. Textures are released only after their sessions have
        // stopped and dropped their Surface wrappers.
        playersLock.withLock {
            for (player in players.values) {
                player.release()
            }
            players.clear()
        }
        for (entry in textureEntries.values) {
            entry.release()
        }
        textureEntries.clear()
    }

    /**
     * 向 Dart 侧通知首帧到达（`onIjkFirstFrame`）。
     */
    fun notifyFirstFrame(viewId: Int, startupMs: Long, positionMs: Long) {
        // Returns silently when called before onAttachedToEngine has created the channel; the same
        // guard protects each notify method below.
        if (!::channel.isInitialized) return
        channel.invokeMethod(
            "onIjkFirstFrame",
            mapOf("viewId" to viewId, "startupMs" to startupMs, "positionMs" to positionMs),
        )
    }

    /**
     * These IJK events travel over the main channel, unlike pushStats, which uses the separate
     * stats channel.
     */
    fun notifyStats(viewId: Int, fps: Float, width: Int, height: Int, positionMs: Long, cachedDurationMs: Long) {
        if (!::channel.isInitialized) return
        channel.invokeMethod(
            "onIjkStats",
            mapOf(
                "viewId" to viewId,
                "fps" to fps,
                "width" to width,
                "height" to height,
                "positionMs" to positionMs,
                "cachedDurationMs" to cachedDurationMs,
            ),
        )
    }

    fun notifyVideoSize(viewId: Int, width: Int, height: Int) {
        if (!::channel.isInitialized) return
        channel.invokeMethod(
            "onIjkVideoSize",
            mapOf("viewId" to viewId, "width" to width, "height" to height),
        )
    }

    fun notifyError(viewId: Int, message: String, what: Int, extra: Int) {
        if (!::channel.isInitialized) return
        channel.invokeMethod(
            "onIjkError",
            mapOf("viewId" to viewId, "message" to message, "what" to what, "extra" to extra),
        )
    }

    // endregion

    // region 统计推送
    private val STATS_PUSH_INTERVAL_MS = 1000L

    /**
     * 调度下一次统计推送（1s 周期）。
     */
    private fun scheduleStatsPush() {
        // Each tick pushes and then reschedules itself, so one chain runs per attach. Once
        // attached is false, the next tick returns without rescheduling and the chain ends.
        mainHandler.postDelayed({
            if (!attached) return@postDelayed
            pushStats()
            scheduleStatsPush()
        }, STATS_PUSH_INTERVAL_MS)
    }

    /**
     * 推送当前原生解码会话统计到 Dart（`onDecodeStats`）。
     */
    private fun pushStats() {
        // Nothing is sent while the stats channel is null. A failure for one session is logged,
        // and the loop goes on to the next session.
        val stats = statsChannel ?: return
        for ((viewId, player) in players) {
            try {
                stats.invokeMethod("onDecodeStats", player.buildStats(viewId))
            } catch (e: Throwable) {
                debug("pushStats failed for viewId=$viewId: ${e.message}")
            }
        }
    }

    /**
     * 将原生平台视图注册到插件以便后续按 viewId 调用（play/reconnect/stop）。
     */
    fun registerIjkView(viewId: Int, view: IjkPlatformView) {
        // A later registration under the same viewId replaces the earlier view. This map is only
        // emptied as a whole, on detach.
        ijkViews[viewId] = view
        debug("registerIjkPlatformView: viewId=$viewId")
    }
    // endregion

    // region FlutterPlugin 插件生命周期
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        pluginBinding = binding
        // textureRegistry and channel are lateinit, so no handler may run before this method has
        // set them.
        textureRegistry = binding.textureRegistry
        channel = MethodChannel(
            binding.binaryMessenger,
            "com.mx.remote/low_latency_video_player"
        )
        channel.setMethodCallHandler(this)
        statsChannel = MethodChannel(
            binding.binaryMessenger,
            "com.mx.remote/low_latency_video_player/stats",
        )
        // The factory receives this plugin instance, and the Dart side must use the same view type
        // string to create these views.
        binding.platformViewRegistry.registerViewFactory(
            "LowLatencyIjkPlayer",
            IjkPlayerViewFactory(binding.applicationContext, this),
        )
        // attached is set before the first tick is scheduled, so that tick, one second later,
        // keeps the chain alive.
        attached = true
        scheduleStatsPush()
        debug("Plugin attached")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing attached first makes the pending stats tick stop at its next run. Releasing all
        // players afterwards stops every codec and frees every texture.
        attached = false
        channel.setMethodCallHandler(null)
        ijkViews.clear()
        releaseAllPlayers()
        debug("Plugin detached")
    }
    // endregion

    // region MethodChannel.MethodCallHandler 生命周期
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        debug("Method: ${call.method}")

        // resyncIjk and reconnectIjk share one handler, so both end in the view's reconnect.
        when (call.method) {
            "createPlayer" -> handleCreatePlayer(call, result)
            "decodeFrame" -> handleDecodeFrame(call, result)
            "disposePlayer" -> handleDisposePlayer(call, result)
            "setLowLatencyMode" -> {
                // A missing enabled flag means true. With no viewId, or one that matches no
                // session, the call still reports success and changes nothing.
                val enabled = call.argument<Boolean>("enabled") ?: true
                val viewId = call.argument<Int>("viewId")
                // 应用到指定解码会话
                if (viewId != null) {
                    playersLock.withLock { players[viewId] }?.setLowLatency(enabled)
                }
                result.success(true)
            }
            // 日志开关
            "setLogEnabled" -> {
                // logEnabled lives in the companion object, so this affects every session in the
                // process; a missing argument turns logging on.
                logEnabled = call.argument<Boolean>("enabled") ?: true
                result.success(true)
            }

            // IJK 控制
            "playIjk" -> handlePlayIjk(call, result)
            // IJK 控制
            "reconnectIjk" -> handleReconnectIjk(call, result)
            // IJK 同步
            "resyncIjk" -> handleReconnectIjk(call, result)

            "stopIjk" -> handleStopIjk(call, result)
            // 未知方法被调用时进入该分支，回复 notImplemented 表示不存在该方法。
            else -> result.notImplemented()
        }
    }
// endregion

    // region 消息内容处理
    private fun handleCreatePlayer(call: MethodCall, result: MethodChannel.Result) {
        try {
            // 读取参数
            val width = (call.argument<Int>("width") ?: 1280)
            // Missing arguments fall back to 1280x720 and H264. The sizes go into the MediaFormat
            // and the max-input-size bound, and are echoed back to Dart on success.
            val height = (call.argument<Int>("height") ?: 720)
            val codecType = (call.argument<String>("codecType") ?: "H264")
            debug("Creating player: ${width}x$height codec=$codecType (using SurfaceTextureEntry for hisi compatibility)")

            // 使用 SurfaceTextureEntry + Surface 方式解码
            // 创建flutter纹理
            val entry = textureRegistry.createSurfaceTexture()
            // The texture id becomes the viewId for every later call; toInt narrows the Long id.
            val viewId = entry.id().toInt()
            textureEntries[viewId] = entry
            // 取得 SurfaceTexture
            val surfaceTexture = entry.surfaceTexture()
            // 创建解码会话
            val player = DecoderSession(viewId, surfaceTexture, width, height, codecType)
            // === 并发安全 ===
            playersLock.withLock {
                // The session is stored before start so it is already in the map when the decode
                // thread begins.
                players[viewId] = player
            }
            if (player.start()) {
                // 告诉 Flutter：创建成功，viewId是 Flutter 内部的纹理id ，宽度/高度：可以用来设置 Texture widget，渲染界面上使用
                result.success(mapOf("viewId" to viewId, "width" to width, "height" to height))
            } else {
                // On a failed start, both the session and its texture are removed and released, so
                // Dart never receives that id.
                playersLock.withLock {
                    players.remove(viewId)
                }
                textureEntries.remove(viewId)?.release()
                result.error("CODEC_INIT_ERROR", "Failed to initialize decoder with all fallback strategies", null)
            }
        } catch (e: Exception) {
            error("Create error", e)
            result.error("CREATE_ERROR", e.message, null)
        }
    }

    private fun handleDecodeFrame(call: MethodCall, result: MethodChannel.Result) {
        try {
            val viewId = call.argument<Int>("viewId") ?: run {
                result.error("INVALID_VIEW_ID", null, null)
                return
            }
            val frameData = call.argument<ByteArray>("data") ?: run {
                result.error("INVALID_DATA", null, null)
                return
            }
            // Any Number type is accepted, so Dart integers arriving as Integer or Long both work.
            // Without pts, the current monotonic time in microseconds is used: 5,000,000,000 ns
            // gives 5,000,000.
            val pts = call.argument<Number>("pts")?.toLong() ?: System.nanoTime() / 1000

            val player = playersLock.withLock { players[viewId] }
            if (player == null) {
                result.error("DECODER_NOT_READY", null, null)
                return
            }
            // 时间测量
            val t0 = SystemClock.elapsedRealtime()
            // ===== 投入任务 =====
            player.enqueueFrame(frameData, pts)
            val t1 = SystemClock.elapsedRealtime()
            val cost = t1 - t0
            // Only the enqueue is timed; it parses the frame once to detect an IDR, while decoding
            // happens later on the session thread. More than 5 ms logs a warning.
            if (cost > 5) {
                warnAlways("handleDecodeFrame: took ${cost}ms, size=${frameData.size}")
            }
            // Success means the frame was queued, not decoded. It may still be dropped by the
            // queue cap, by an IDR flush or by the IDR gate in processFrame.
            result.success(null)
        } catch (e: Exception) {
            error("Decode error", e)
            result.error("DECODE_ERROR", e.message, null)
        }
    }

    private fun handleDisposePlayer(call: MethodCall, result: MethodChannel.Result) {
        try {
            val viewId = call.argument<Int>("viewId") ?: run {
                result.error("INVALID_VIEW_ID", null, null)
                return
            }
            // Disposing an unknown viewId still succeeds; the session and the texture are each
            // released only if present.
            val player = playersLock.withLock { players.remove(viewId) }
            player?.release()
            textureEntries.remove(viewId)?.release()
            result.success(null)
        } catch (e: Exception) {
            error("Dispose error", e)
            result.error("DISPOSE_ERROR", e.message, null)
        }
    }

    private fun handlePlayIjk(call: MethodCall, result: MethodChannel.Result) {
        val viewId = call.argument<Int>("viewId")
        val url = call.argument<String>("url") ?: ""
        if (viewId == null || url.isEmpty()) {
            result.error("INVALID_ARGS", "viewId and url are required", null)
            return
        }
        // Arguments are checked on the calling thread; the view call runs later on the main
        // looper, and the result is answered from there.
        mainHandler.post { playIjkOnMain(this, viewId, result, url) }
    }

    private fun handleReconnectIjk(call: MethodCall, result: MethodChannel.Result) {
        val viewId = call.argument<Int>("viewId")
        if (viewId == null) {
            result.error("INVALID_ARGS", "viewId is required", null)
            return
        }
        mainHandler.post { reconnectIjkOnMain(this, viewId, result) }
    }

    private fun handleStopIjk(call: MethodCall, result: MethodChannel.Result) {
        val viewId = call.argument<Int>("viewId")
        if (viewId == null) {
            result.error("INVALID_ARGS", "viewId is required", null)
            return
        }
        mainHandler.post { stopIjkOnMain(this, viewId, result) }
    }
// endregion

    // region  ==== 数据 class ====================================
    // 数据class
    data class DecoderStrategy(
        val name: String,
        val lowLatency: Boolean,
        val lowBufferCount: Boolean,
        val codecName: String?
    )

    // 帧队列
    data class FrameData(val data: ByteArray, val pts: Long)
    // endregion  ==== 数据 class ====================================

    // region ==== 帧数据解析 class 的内部类 ====================================
    // 帧数据解析
    data class NalUnit(val type: Int, val data: ByteArray)

    /**
     * hasSpsPps is true only when both sets appear in the same buffer. spsData and ppsData hold
     * the last unit of each type seen.
     */
    data class ParseResult(
        val vclUnits: List<NalUnit>,
        val hasSpsPps: Boolean,
        val spsData: ByteArray?,
        val ppsData: ByteArray?,
        val containsIdr: Boolean
    )

    /**
     * Same shape as ParseResult, plus the VPS and minus the combined flag.
     */
    data class H265ParseResult(
        val vclUnits: List<NalUnit>,
        val vpsData: ByteArray?,
        val spsData: ByteArray?,
        val ppsData: ByteArray?,
        val containsIdr: Boolean
    )
    // endregion

    /** H.264 NAL单元解析器 */
    class H264Parser {
        /**
         * Only these four types are kept. Every other NAL type is skipped and never reaches the
         * codec.
         */
        private val spsNalType = 7
        private val ppsNalType = 8
        private val idrNalType = 5
        private val sliceNalType = 1

        /**
         * Splits an Annex-B buffer at 3- or 4-byte start codes. Example: 00 00 00 01 67 ... 00 00
         * 01 68 ... yields an SPS unit and then a PPS unit, with the start codes stripped.
         */
        fun parse(data: ByteArray): ParseResult {
            val vclUnits = mutableListOf<NalUnit>()
            // 分别存储sps与pps帧
            var sps: ByteArray? = null
            var pps: ByteArray? = null
            // 是否包含IDR帧
            var containsIdr = false
            var i = 0
            val len = data.size

            // Stops three bytes before the end so the reads up to i+2 stay in range; a start code
            // inside the final three bytes is not found.
            while (i < len - 3) {
                var prefixLen = 0
                // 查找起始码 00 00 01 或 00 00 00 01
                if (data[i].toInt() == 0 && data[i + 1].toInt() == 0) {
                    // At 00 00 00 01, the third byte is 0, so the 3-byte test fails and the 4-byte
                    // test applies, giving prefixLen 4.
                    if (data[i + 2].toInt() == 1) prefixLen = 3
                    else if (i + 3 < len && data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1) prefixLen =
                        4
                }
                if (prefixLen > 0) {
                    val nalStart = i + prefixLen
                    // 找下一个起始码
                    var nalEnd = len
                    // If no later start code is found before len-3, the unit runs to the end of
                    // the buffer. When the next code has four bytes, the match is taken at its
                    // first zero, so no zero is left on this unit.
                    for (j in nalStart until len - 3) {
                        if (data[j].toInt() == 0 && data[j + 1].toInt() == 0) {
                            if (data[j + 2].toInt() == 1 || (j + 3 < len && data[j + 2].toInt() == 0 && data[j + 3].toInt() == 1)) {
                                nalEnd = j
                                break
                            }
                        }
                    }
                    if (nalEnd - nalStart > 0) {
                        // 提取NAL类型与数据
                        val nalType = data[nalStart].toInt() and 0x1F
                        val nalData = data.copyOfRange(nalStart, nalEnd)
                        if (nalType == spsNalType) {
                            sps = nalData
                        } else if (nalType == ppsNalType) {
                            pps = nalData
                        } else if (nalType == idrNalType) {
                            vclUnits.add(NalUnit(nalType, nalData))
                            containsIdr = true
                        } else if (nalType == sliceNalType) {
                            vclUnits.add(NalUnit(nalType, nalData))
                        }
                    }
                    // Jumps straight to the next start code, so the bytes inside a unit are never
                    // rescanned as candidates.
                    i = nalEnd
                } else {
                    i++
                }
            }
            return ParseResult(vclUnits, sps != null && pps != null, sps, pps, containsIdr)
        }
    }
    // endregion ==== 帧数据解析 class 的内部类 ====================================

    // region ==== 核心解码器逻辑 DecodeSession ====================================
    /** 处理一个 surface 的解码会话：管理 MediaCodec 输入/输出缓冲与安全重建、处理 CSD/SPS/PPS 插入、IDR 与队列管理、性能统计等 */
    inner class DecoderSession(
        private val viewId: Int,
        private val surfaceTexture: SurfaceTexture,
        private val width: Int,
        private val height: Int,
        private val codecType: String
    ) {

        // VSYNC 回调：每帧尝试取出解码输出并渲染
        private var frameCallback: Choreographer.FrameCallback? = null
        /**
         * Set by createDecoder and cleared by resetCodec, on the decode thread or an error path.
         * drainOutput reads it once into a local on the main thread.
         */
        private var codec: MediaCodec? = null
        private var surface: Surface? = null
        /**
         * Set before the codec is created and cleared on release. The decode loop, the VSYNC
         * callback, enqueueFrame and awaitInputBuffer all stop once it is false.
         */
        private var running = false
        /**
         * Counts frames rendered to the surface; only drainOutput, on the main thread, increments
         * it.
         */
        private var frameCount = 0

        private var decodeThread: Thread? = null
        private var drainThread: Thread? = null
        /**
         * Used only for H.264; H.265 goes through parseH265.
         */
        private val parser = H264Parser()
        /**
         * Only H265, in any letter case, selects HEVC; every other codecType value decodes as
         * H.264.
         */
        private val isH265 = codecType.equals("H265", ignoreCase = true)

        /**
         * False until an IDR has been queued to the current codec. While it is false, processFrame
         * drops frames without an IDR, and drainOutput discards output until a first frame is
         * rendered. resetCodec and input starvation set it back to false.
         */
        @Volatile private var idrReceived = false
        @Volatile private var firstFrameRendered = false

        // 下一帧是否需要附带参数集
        @Volatile private var paramSetsNeeded = true

        // 缓存的 VPS/SPS/PPS
        private var vpsData: ByteArray? = null
        /**
         * Cached sets survive codec recreation. buildMediaFormat passes them as CSD, and
         * buildFrameData prepends them; both builders read them under bufferLock.
         */
        private var spsData: ByteArray? = null
        private var ppsData: ByteArray? = null
        private val bufferLock = ReentrantLock()

        /**
         * Counts recreation attempts since the last successful createDecoder, which resets it to
         * 0. Both processFrame and handleCodecError stop trying after three consecutive failures.
         */
        private var recreateAttempts = 0
        private val maxRecreateAttempts = 3

        private var lowLatency: Boolean = true
        private var strategyName: String? = null

        /**
         * Atomic because enqueueFrame on the caller thread, the decode thread and the main-thread
         * stats and logs all read or change these counters.
         */
        private val droppedFrames = AtomicInteger(0)
        private val flushCount = AtomicInteger(0)
        private val inputStarvedCount = AtomicInteger(0)
        private val idrResetCount = AtomicInteger(0)

        /**
         * The queue type is unbounded, but enqueueFrame keeps it near five entries; the decode
         * thread is its only consumer.
         */
        private val frameQueue = LinkedBlockingQueue<FrameData>()
        /**
         * Submit timestamps are paired first-in first-out with rendered outputs to estimate decode
         * latency. Both deques are touched only under timingLock, and they are capped at 32 submit
         * times and 120 cost samples.
         */
        private val maxCostSamples = 120
        private val decodeCostSamples = ArrayDeque<Long>()
        private val submitTimes = ArrayDeque<Long>()
        private val timingLock = Any()

        // 设置低延迟模式（仅在创建解码器时生效）
        fun setLowLatency(enabled: Boolean) {
            lowLatency = enabled
            debug("Low latency mode set to: $enabled (note: only effective at codec creation time)")
        }

        // 生成统计信息
        fun buildStats(viewId: Int): Map<String, Any> {
            // needIdr is true while the session waits for an IDR. The two cost fields are whole
            // milliseconds, or -1 before any frame has been rendered.
            return mapOf(
                "viewId" to viewId,
                "frames" to frameCount,
                "droppedFrames" to droppedFrames.get(),
                "flushCount" to flushCount.get(),
                "inputStarvedCount" to inputStarvedCount.get(),
                "idrResetCount" to idrResetCount.get(),
                "queueDepth" to frameQueue.size,
                "needIdr" to !idrReceived,
                // 解码处理耗时
                "decodeCostP50Ms" to decodeCostPercentile(0.50),
                // 解码处理耗时
                "decodeCostP95Ms" to decodeCostPercentile(0.95),
            )
        }

        /**
         * Returns false without starting any thread when no strategy yields a codec, after
         * releasing the Surface; the caller then drops the session. On success, the decode thread
         * starts at once, but draining begins only when the posted main-thread task registers the
         * VSYNC callback.
         */
        fun start(): Boolean {
            debug("Decoder starting...")
            running = true
            // The Surface wraps the Flutter SurfaceTexture, so decoded frames show in the Dart
            // Texture widget. It must exist before createDecoder, which configures the codec onto
            // it.
            surface = Surface(surfaceTexture)
            // 获取纹理对象 --> Surface
            if (!createDecoder()) {
                running = false;
                surface?.release(); surface = null;
                error("All decoder creation strategies failed");
                // 创建解码器失败
                return false
            }
            // 起线程
            decodeThread = Thread { runDecodeLoop() }.also { it.start() }
            // 在每个 VSYNC 回调中非阻塞地取出输出帧
            frameCallback = object : Choreographer.FrameCallback {
                // Changed only inside doFrame on the main thread, so these fields need no locking.
                private var callbackCount = 0
                private var lastFrameNanos: Long = -1L
                private var intervalSumMs: Long = 0
                private var intervalCount: Int = 0
                override fun doFrame(frameTimeNanos: Long) {
                    if (!running) return
                    // 1. 非阻塞尝试输出
                    try {
                        val nowNanos = System.nanoTime()
                        // VSYNC帧间隔统计
                        if (lastFrameNanos > 0) {
                            // Uses System.nanoTime rather than frameTimeNanos. At 60 Hz each
                            // interval is about 16 ms, and integer division drops the fraction.
                            val intervalMs = (nowNanos - lastFrameNanos) / 1_000_000
                            intervalSumMs += intervalMs
                            intervalCount++
                        }
                        lastFrameNanos = nowNanos
                        // 非阻塞尝试取帧数据画面，
                        drainOutput()
                    } catch (_: Exception) {
                    }
                    //2. 立即 注册下一帧 回调
                    if (!running) return
                    try {
                        // The callback posts itself again every frame until running is false, so
                        // one registration keeps draining for the whole session.
                        Choreographer.getInstance().postFrameCallback(this)
                    } catch (_: Exception) {
                    }
                    // 定期统计
                    callbackCount++
                    if (callbackCount % 60 == 0) {
                        val avgInterval = if (intervalCount > 0) intervalSumMs / intervalCount else 0L
                        warnAlways("VSYNC: $callbackCount callbacks, avgInterval=${avgInterval}ms, " +
                                "frames=$frameCount, queue=${frameQueue.size}, dropped=${droppedFrames.get()}, flush=${flushCount.get()}")
                        intervalSumMs = 0
                        intervalCount = 0
                    }
                }
            }

            // Choreographer.getInstance returns the instance for the calling thread's looper, so
            // posting here ties the callback to the main thread.
            mainHandler.post { registerVsyncCallback() }
            warnAlways("Decoder started with codec: $strategyName")
            return true
        }

        private fun registerVsyncCallback() {
            try {
                // frameCallback is set in start before this task is posted. If release clears it
                // first, the assertion throws, and the catch logs the failure.
                Choreographer.getInstance().postFrameCallback(frameCallback!!)
                // Vsync 渲染回调
                warnAlways("Choreographer callback registered")
            } catch (e: Exception) {
                error("Failed to register Choreographer callback: ${e.message}")
            }
        }

        private fun removeVsyncCallback(callback: Choreographer.FrameCallback) {
            // Must run on the main thread's Choreographer, which is why release posts it through
            // mainHandler.
            Choreographer.getInstance().removeFrameCallback(callback)
        }

        // region 解码线程
        private fun runDecodeLoop() {
            debug("Decode thread started")
            while (running) {
                try {
                    // The 2 ms timeout lets the loop see running turn false even with an empty
                    // queue. release also interrupts the thread, and the catch ends the loop.
                    val queued = frameQueue.poll(2, TimeUnit.MILLISECONDS) ?: continue
                    processFrame(queued)
                } catch (_: InterruptedException) {
                    break
                }
            }
            debug("Decode thread ended, droppedFrames=${droppedFrames.get()}, flushCount=${flushCount.get()}")
        }

        // processFrame and handleCodecError hold the session's lock, so the decode thread and a
        // codec error on the main thread never reset or recreate the codec at the same time.
        @Synchronized
        private fun processFrame(frame: FrameData) {
            val startTime = SystemClock.elapsedRealtime()
            val nalInfo = mutableListOf<Int>()

            try {
                // The frame is parsed again here; enqueueFrame parsed it only to detect an IDR.
                val parseResult: Any = if (isH265) parseH265(frame.data) else parser.parse(frame.data)

                if (isH265) {
                    val h265 = parseResult as H265ParseResult
                    if (h265.vpsData != null || h265.spsData != null || h265.ppsData != null) {
                        warnAlways("processFrame: H265 paramSets found - VPS=${h265.vpsData != null}(${h265.vpsData?.size ?: 0}) SPS=${h265.spsData != null}(${h265.spsData?.size ?: 0}) PPS=${h265.ppsData != null}(${h265.ppsData?.size ?: 0})")
                    }
                    // A new VPS is cached without raising paramSetsNeeded; only an SPS or PPS
                    // change forces the sets to be sent again.
                    h265.vpsData?.let { vpsData = it.copyOf() }
                    h265.spsData?.let {
                        // Compared by content, so a keyframe that repeats identical sets does not
                        // flag them. The first SPS ever seen always does.
                        if (spsData == null || it.contentEquals(spsData!!).not()) {
                            paramSetsNeeded = true
                            warnAlways("processFrame: SPS changed, paramSetsNeeded=true")
                        }
                        spsData = it.copyOf()
                    }
                    h265.ppsData?.let {
                        if (ppsData == null || it.contentEquals(ppsData!!).not()) {
                            paramSetsNeeded = true
                            warnAlways("processFrame: PPS changed, paramSetsNeeded=true")
                        }
                        ppsData = it.copyOf()
                    }

                    h265.vclUnits.forEach { nal -> nalInfo.add(nal.type) }
                    // A buffer holding only parameter sets still updates the cache above before it
                    // is skipped. Sets that arrive apart from the IDR are therefore ready when the
                    // IDR comes.
                    if (h265.vclUnits.isEmpty()) {
                        warnAlways("processFrame: no VCL units in H265 frame, skipping (size=${frame.data.size}, hasIDR=${h265.containsIdr})")
                        return
                    }
                    bufferLock.withLock {
                        // Until an IDR is queued to this codec, frames without one are dropped
                        // here. Returning from inside withLock still releases bufferLock.
                        if (!idrReceived && !h265.containsIdr) {
                            warnAlways("processFrame: dropping non-IDR frame (IDR not yet received), nals=$nalInfo")
                            return
                        }
                    }
                } else {
                    val h264 = parseResult as ParseResult
                    h264.spsData?.let {
                        if (spsData == null || it.contentEquals(spsData!!).not()) {
                            paramSetsNeeded = true
                            warnAlways("processFrame: SPS(H264) changed, paramSetsNeeded=true")
                        }
                        spsData = it.copyOf()
                    }
                    h264.ppsData?.let {
                        if (ppsData == null || it.contentEquals(ppsData!!).not()) {
                            paramSetsNeeded = true
                            warnAlways("processFrame: PPS(H264) changed, paramSetsNeeded=true")
                        }
                        ppsData = it.copyOf()
                    }

                    h264.vclUnits.forEach { nal -> nalInfo.add(nal.type) }
                    if (h264.vclUnits.isEmpty()) {
                        warnAlways("processFrame: no VCL units in H264 frame, skipping (size=${frame.data.size})")
                        return
                    }
                    bufferLock.withLock {
                        if (!idrReceived && !h264.containsIdr) {
                            warnAlways("processFrame: dropping non-IDR frame (IDR not yet received), nals=$nalInfo")
                            return
                        }
                    }
                }

                // Reached when an earlier failure left codec null. Recreation here uses the same
                // budget as handleCodecError; once the budget is spent, every frame returns here
                // without being queued.
                if (codec == null) {
                    warnAlways("processFrame: codec is null, attempt $recreateAttempts/$maxRecreateAttempts to recreate")
                    if (recreateAttempts < maxRecreateAttempts) {
                        recreateAttempts++
                        if (!createDecoder()) {
                            error("processFrame: failed to recreate codec")
                            return
                        }
                        warnAlways("processFrame: codec recreated successfully")
                    } else return
                }

                val codecInstance = codec ?: return
                // Built only after the IDR gate and the codec check, so frames dropped there leave
                // paramSetsNeeded untouched.
                val packet = buildFrameData(parseResult)

                val inputIndex = awaitInputBuffer(codecInstance)
                // elapsed covers parsing, packet building and the wait for an input buffer.
                val elapsed = SystemClock.elapsedRealtime() - startTime
                if (inputIndex >= 0) {
                    val buffer = codecInstance.getInputBuffer(inputIndex)
                    if (buffer != null) {
                        // A packet larger than the buffer makes put throw; the catch below logs it
                        // without resetting the codec.
                        buffer.clear()
                        buffer.put(packet)
                    }
                    // Flags are 0 even for IDR frames; parameter sets travel inline in the packet,
                    // not as codec-config buffers.
                    codecInstance.queueInputBuffer(inputIndex, 0, packet.size, frame.pts, 0)
                    // One entry per queued packet, for recordDecodeCost to pair with a later
                    // rendered output.
                    recordSubmitTime()

                    val containsIdr = if (isH265) (parseResult as H265ParseResult).containsIdr else (parseResult as ParseResult).containsIdr
                    if (containsIdr) {
                        // The gate opens only after an IDR has actually been queued, so the
                        // following non-IDR frames are then accepted.
                        bufferLock.withLock { idrReceived = true }
                        warnAlways("processFrame: IDR submitted to codec, vclTypes=$nalInfo, frameSize=${packet.size}, elapsed=${elapsed}ms")
                    }
                    debug("processFrame: submitted buffer id=$inputIndex size=${packet.size} pts=${frame.pts} nals=$nalInfo elapsed=${elapsed}ms")
                } else if (inputIndex == -1) {
                    // If no buffer came during the whole wait, the frame is dropped and the IDR
                    // gate closes again, since later predicted frames may depend on it; decoding
                    // resumes at the next IDR.
                    droppedFrames.incrementAndGet()
                    bufferLock.withLock { idrReceived = false }
                    idrResetCount.incrementAndGet()
                    warnAlways("processFrame: input starved, frame dropped and waiting for IDR, elapsed=${elapsed}ms, idrReset=${idrResetCount.get()}")
                }

            } catch (e: Exception) {
                error("processFrame: error elapsed=${SystemClock.elapsedRealtime() - startTime}ms, nals=$nalInfo", e)
                // Only a CodecException triggers reset and recreation; any other exception loses
                // just this frame.
                if (e is MediaCodec.CodecException) handleCodecError(e)
            }
        }

        /**
         * Rebuilds the access unit as Annex-B with a 4-byte start code before every unit. Example:
         * an H.264 IDR with a cached 10-byte SPS, a 4-byte PPS and one 1000-byte slice gives 4+10
         * + 4+4 + 4+1000 = 1026 bytes. Units the parser did not keep are absent.
         */
        private fun buildFrameData(parseResult: Any): ByteArray {
            val output = ByteArrayOutputStream()
            val componentsInfo = mutableListOf<String>()

            if (isH265) {
                val h265 = parseResult as H265ParseResult
                bufferLock.withLock {
                    // Sets are written when the frame has VCL units and either carries an IDR or
                    // has paramSetsNeeded raised; writing them clears the flag. A missing cached
                    // set is skipped and logged as null instead of failing the frame.
                    if (h265.vclUnits.isNotEmpty() && (paramSetsNeeded || h265.containsIdr)) {
                        vpsData?.let { output.write(byteArrayOf(0,0,0,1)); output.write(it); componentsInfo.add("VPS=${it.size}") } ?: componentsInfo.add("VPS=null")
                        spsData?.let { output.write(byteArrayOf(0,0,0,1)); output.write(it); componentsInfo.add("SPS=${it.size}") } ?: componentsInfo.add("SPS=null")
                        ppsData?.let { output.write(byteArrayOf(0,0,0,1)); output.write(it); componentsInfo.add("PPS=${it.size}") } ?: componentsInfo.add("PPS=null")
                        val needed = paramSetsNeeded
                        paramSetsNeeded = false
                        warnAlways("buildFrameData: paramSets appended (needed=${needed}, idr=${h265.containsIdr}), components=[${componentsInfo.joinToString()}], vclUnits=${h265.vclUnits.size}")
                    }
                }
                h265.vclUnits.forEach { output.write(byteArrayOf(0,0,0,1)); output.write(it.data); componentsInfo.add("VCL(type=${it.type},${it.data.size})") }
            } else {
                val h264 = parseResult as ParseResult
                bufferLock.withLock {
                    if (h264.vclUnits.isNotEmpty() && (paramSetsNeeded || h264.containsIdr)) {
                        spsData?.let { output.write(byteArrayOf(0,0,0,1)); output.write(it); componentsInfo.add("SPS=${it.size}") } ?: componentsInfo.add("SPS=null")
                        ppsData?.let { output.write(byteArrayOf(0,0,0,1)); output.write(it); componentsInfo.add("PPS=${it.size}") } ?: componentsInfo.add("PPS=null")
                        val needed = paramSetsNeeded
                        paramSetsNeeded = false
                        warnAlways("buildFrameData(H264): paramSets appended (needed=${needed}, idr=${h264.containsIdr}), components=[${componentsInfo.joinToString()}], vclUnits=${h264.vclUnits.size}")
                    }
                }
                h264.vclUnits.forEach { output.write(byteArrayOf(0,0,0,1)); output.write(it.data); componentsInfo.add("VCL(type=${it.type},${it.data.size})") }
            }
            val result = output.toByteArray()
            // Any packet over eight bytes logs its header in hex, so in practice this logs once
            // for each frame built.
            if (result.size > 8) {
                val header = result.take(8).joinToString("") { "%02x".format(it) }
                warnAlways("buildFrameData: final size=${result.size} header=[${header}] components=[${componentsInfo.joinToString()}]")
            }
            return result
        }

        // 记录提交时间
        private fun recordSubmitTime() {
            // Keeps the newest 32 times; if more packets are queued than outputs are rendered, the
            // oldest times are discarded.
            synchronized(timingLock) {
                submitTimes.addLast(System.nanoTime())
                while (submitTimes.size > 32) submitTimes.removeFirst()
            }
        }

        // 记录耗时
        private fun recordDecodeCost() {
            // Pairs each rendered output with the oldest unmatched submit time; with nothing
            // pending, nothing is recorded. Costs are in microseconds: a 12,500,000 ns gap records
            // 12,500.
            val submitNs = synchronized(timingLock) { if (submitTimes.isNotEmpty()) submitTimes.removeFirst() else 0L }
            if (submitNs <= 0L) return
            val costUs = (System.nanoTime() - submitNs) / 1000
            synchronized(timingLock) {
                decodeCostSamples.addLast(costUs)
                while (decodeCostSamples.size > maxCostSamples) decodeCostSamples.removeFirst()
            }
        }

        /**
         * Returns a buffer index or -1. The first dequeue waits 1 ms. If it fails, the starvation
         * count rises once, and 1 ms dequeues repeat until 40 ms of elapsedRealtime pass or the
         * session stops, so the worst case is about 41 ms plus one call.
         */
        private fun awaitInputBuffer(codec: MediaCodec): Int {
            val immediateIndex = codec.dequeueInputBuffer(1000)
            if (immediateIndex != -1) return immediateIndex
            inputStarvedCount.incrementAndGet()
            val deadline = SystemClock.elapsedRealtime() + 40
            while (running && SystemClock.elapsedRealtime() < deadline) {
                val idx = codec.dequeueInputBuffer(1000)
                if (idx != -1) return idx
            }
            return -1
        }

        /**
         * Runs once per VSYNC on the main thread with zero-timeout dequeues, so it never waits on
         * the codec. At most two buffers are dequeued per call, counting discarded ones. A format
         * change does not count, and any other status, such as try-again, ends the loop.
         */
        private fun drainOutput() {
            try {
                val codecInstance = codec ?: return
                val info = MediaCodec.BufferInfo()
                // 一次最多处理的输出缓冲数
                val maxDrainPerVsync = 2
                var dequeued = 0
                var drained = 0
                var firstPts = -1L
                var lastPts = -1L

                while (running && dequeued < maxDrainPerVsync) {
                    val outputIndex = codecInstance.dequeueOutputBuffer(info, 0)
                    when {
                        outputIndex >= 0 -> {
                            dequeued++
                            if (!idrReceived && !firstFrameRendered) {
                                codecInstance.releaseOutputBuffer(outputIndex, false)
                                continue
                            }

                            // Passing true hands the buffer to the Surface for display; the decode
                            // cost is recorded only for rendered buffers.
                            codecInstance.releaseOutputBuffer(outputIndex, true)
                            recordDecodeCost()
                            if (!firstFrameRendered) {
                                firstFrameRendered = true
                                warnAlways("drain: first frame rendered, size=${info.size}, pts=${info.presentationTimeUs}, flags=${info.flags}")
                            }
                            if (firstPts < 0) firstPts = info.presentationTimeUs
                            lastPts = info.presentationTimeUs
                            frameCount++
                            drained++
                            if (frameCount % 50 == 0) {
                                warnAlways("drain: HEALTH_CHECK frame=$frameCount dropped=${droppedFrames.get()} flush=${flushCount.get()} idrReceived=$idrReceived firstFrameRendered=$firstFrameRendered queue=${frameQueue.size}")
                            }
                        }

                        outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val newFormat = codecInstance.outputFormat
                            // Width and height are read directly. The optional keys are read in
                            // try blocks because getInteger throws when a key is absent.
                            val fW = newFormat.getInteger(MediaFormat.KEY_WIDTH)
                            val fH = newFormat.getInteger(MediaFormat.KEY_HEIGHT)
                            val colorFormat = try {
                                newFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                            } catch (_: Exception) {
                                null
                            }

                            val stride = try {
                                newFormat.getInteger("stride")
                            } catch (_: Exception) {
                                null
                            }
                            val sliceHeight = try {
                                newFormat.getInteger("slice-height")
                            } catch (_: Exception) {
                                null
                            }

                            val mime = newFormat.getString(MediaFormat.KEY_MIME)
                            warnAlways("drain: output format changed, format=${fW}x${fH} colorFormat=$colorFormat stride=$stride sliceHeight=$sliceHeight mime=$mime")
                        }

                        else -> break
                    }
                }
                if (drained > 0) {
                    // ptsRange stays 0 when the first pts was 0 or only one frame drained.
                    // Timestamps are divided by 1000 first: pts 2,000,000 and 2,033,000 give a
                    // delta of 33.
                    val ptsRange = if (firstPts > 0 && lastPts > firstPts) ((lastPts - firstPts) / 1000) else 0
                    warnAlways("drain: $drained frames, total=$frameCount, ptsRange=[${firstPts / 1000}..${lastPts / 1000}]us delta=${ptsRange}us, queue=${frameQueue.size}")
                } else if (frameCount > 0 && frameCount % 30 == 0) {
                    warnAlways("drain: 0 frames this cycle, total=$frameCount, queue=${frameQueue.size}")
                }
            } catch (e: Exception) {
                error("drain error: ${e.message}")
                // A CodecException raised here on the main thread goes to handleCodecError, which
                // blocks on the session monitor while processFrame runs.
                if (e is MediaCodec.CodecException) handleCodecError(e)
            }
        }

        /**
         * An IDR clears all pending frames and counts them as dropped, so decoding restarts from
         * the newest keyframe; otherwise, with five already queued, the oldest is dropped.
         * Example: four queued plus an IDR leaves one entry, and five queued plus a P frame stays
         * at five.
         */
        fun enqueueFrame(data: ByteArray, pts: Long) {
            if (!running) return
            // 如果是 IDR（关键帧）
            val containsIdr = if (isH265) {
                parseH265(data).containsIdr
            } else {
                parser.parse(data).containsIdr
            }
            if (containsIdr) {
                warnAlways("decodeFrame: IDR frame, size=${data.size}, pts=$pts, queueBefore=${frameQueue.size}")
            }
            // IDR 到达时清空旧帧
            if (containsIdr && frameQueue.isNotEmpty()) {
                val cleared = frameQueue.size
                frameQueue.clear()
                droppedFrames.addAndGet(cleared)
                warnAlways("decodeFrame: IDR arrived, cleared $cleared pending frames from queue")
            } else if (frameQueue.size >= 5) {
                frameQueue.poll()
                droppedFrames.incrementAndGet()
                warnAlways("decodeFrame: queue full(5), dropped oldest frame, totalDropped=${droppedFrames.get()}")
            }

            frameQueue.offer(FrameData(data, pts))

            if (containsIdr) {
                warnAlways("decodeFrame: IDR enqueued, queueAfter=${frameQueue.size}")
            }
        }
        // endregion ===================== 解码器主循环 ==================================
        // region 解码器生命周期管理 (create/release/handleCodecError)
        private fun createDecoder(): Boolean {
            val s = surface
            if (s == null) {
                error("Decode surface is null")
                return false
            }

            val hardwareName = Build.HARDWARE.lowercase()
            // Lower-cased Build.HARDWARE is matched by substring. A match removes the low-latency
            // hardware strategy here and adds a color-format key in buildMediaFormat.
            val isHisilicon = hardwareName.contains("hisi") || hardwareName.contains("kirin") || hardwareName.contains("hi")

            if (isHisilicon) {
                debug("Detected hisilicon hardware, skipping hw+lowLatency strategy")
            }

            val mime = if (isH265) "video/hevc" else "video/avc"

            // Strategies run from most to least aggressive: hardware with the low-latency key,
            // plain hardware, hardware with few output buffers, then named software decoders. A
            // null codecName lets the platform pick the default decoder for the mime type.
            val strategies = if (isH265) {
                if (isHisilicon) {
                    listOf(
                            DecoderStrategy("hw+normal", false, false, null),
                            DecoderStrategy("hw+lowBufCnt", false, true, null),
                            DecoderStrategy("codec2-sw-h265", false, false, "c2.android.hevc.decoder")
                    )
                } else {
                    listOf(
                            DecoderStrategy("hw+lowLatency", true, false, null),
                            DecoderStrategy("hw+normal", false, false, null),
                            DecoderStrategy("hw+lowBufCnt", false, true, null),
                            DecoderStrategy("codec2-sw-h265", false, false, "c2.android.hevc.decoder")
                    )
                }
            } else {
                if (isHisilicon) {
                    listOf(
                            DecoderStrategy("hw+normal", false, false, null),
                            DecoderStrategy("hw+lowBufCnt", false, true, null),
                            DecoderStrategy("google-omx-sw", false, false, "OMX.google.h264.decoder"),
                            DecoderStrategy("codec2-sw", false, false, "c2.android.avc.decoder")
                    )
                } else {
                    listOf(
                            DecoderStrategy("hw+lowLatency", true, false, null),
                            DecoderStrategy("hw+normal", false, false, null),
                            DecoderStrategy("hw+lowBufCnt", false, true, null),
                            DecoderStrategy("google-omx-sw", false, false, "OMX.google.h264.decoder"),
                            DecoderStrategy("codec2-sw", false, false, "c2.android.avc.decoder")
                    )
                }
            }


            for (strategy in strategies) {
                debug("Trying decoder strategy: ${strategy.name}")
                var newCodec: MediaCodec? = null
                try {
                    val format = buildMediaFormat(strategy.lowLatency, strategy.lowBufferCount)

                    // Strategies are tried in order and the first one that configures and starts
                    // wins. After a failed strategy, its new codec is released and the current
                    // codec field is stopped and cleared, so total failure leaves codec null.
                    newCodec = if (strategy.codecName != null) {
                        MediaCodec.createByCodecName(strategy.codecName)
                    } else {
                        MediaCodec.createDecoderByType(mime)
                    }

                    newCodec.configure(format, s, null, 0)
                    newCodec.start()

                    // 释放旧解码器并重置状态
                     resetCodec()

                    // resetCodec just above has cleared idrReceived and firstFrameRendered and
                    // raised paramSetsNeeded. Each caller shown reaches this point with codec
                    // already null, so the new codec starts out waiting for an IDR.
                    codec = newCodec
                    strategyName = strategy.name
                    // The session's lowLatency field is overwritten with the flag of whichever
                    // strategy succeeded.
                    lowLatency = strategy.lowLatency
                    // A success restores the full recreation budget, so the limit of three counts
                    // only consecutive failed attempts.
                    recreateAttempts = 0

                    debug("Decoder created successfully with strategy: ${strategy.name}")
                    // 创建解码器 成功
                    return true
                } catch (e: Exception) {
                    // The new codec and any current one are released, codec is left null, and the
                    // loop tries the next strategy.
                    error("Strategy ${strategy.name} failed: ${e.message}")
                    try {newCodec?.release()} catch (_: Exception) {}
                    try {codec?.stop();codec?.release()} catch (_: Exception) {}
                    codec = null
                }
            }
            // 创建解码器 失败
            error("All decoder creation strategies exhausted")
            return false
        }

        private fun buildMediaFormat(lowLatency: Boolean, lowBufferCount: Boolean): MediaFormat {
            val mime = if (isH265) "video/hevc" else "video/avc"
            val format = MediaFormat.createVideoFormat(mime, width, height)
            warnAlways("buildMediaFormat: $width x $height mime=$mime lowLatency=$lowLatency lowBufCnt=$lowBufferCount")

            // KEY_LOW_LATENCY is a platform key from API 30; if configure fails with it, the next
            // strategy runs. max-input-size below is width*height*2, which is 1,843,200 bytes at
            // 1280x720.
            if (lowLatency) {format.setInteger("low-latency", 1)}
            // 实时优先级
            format.setInteger("priority", 0)
            // 输入缓冲区上限
            format.setInteger("max-input-size", width * height * 2)

            // 总延迟配置
            if (Build.VERSION.SDK_INT >= 30) {
                try {format.setInteger("latency", 0)} catch (_: Exception) {}
            }
            try {format.setInteger("latency", 0)} catch (_: Exception) {}

            if (lowBufferCount) {
                // 设置输出缓冲区数量
                try {
                    // Only the lowBufCnt strategies ask for four output buffers.
                    format.setInteger("output-buffer-count", 4)
                    debug("Set output-buffer-count=4 for hisi compatibility")
                } catch (_: Exception) {}
            }

            val hardwareName = Build.HARDWARE.lowercase()
            // Same substring test as createDecoder. On matching hardware, every strategy,
            // including the software decoders, gets the semi-planar color format key.
            if (hardwareName.contains("hisi") || hardwareName.contains("kirin") || hardwareName.contains("hi")) {
                try {
                    format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                    debug("Applied hisi-specific color format")
                } catch (_: Exception) {}
            }

            // CSD comes only from cached sets, so on the first start the decoder has to rely on
            // the sets that buildFrameData puts inline. After a recreation, the cached sets are
            // supplied up front.
            bufferLock.withLock {
                if (isH265) {
                    val vps = vpsData; val sps = spsData; val pps = ppsData
                    if (vps != null && sps != null && pps != null) {
                        // HEVC takes all three sets in one csd-0 buffer, each behind a 4-byte
                        // start code. A 24-byte VPS, 40-byte SPS and 8-byte PPS make 12 + 72 = 84
                        // bytes.
                        val totalSize = 4 + vps.size + 4 + sps.size + 4 + pps.size
                        val csd = ByteArray(totalSize)
                        var offset = 0
                        System.arraycopy(byteArrayOf(0,0,0,1), 0, csd, offset, 4); offset += 4
                        System.arraycopy(vps, 0, csd, offset, vps.size); offset += vps.size
                        System.arraycopy(byteArrayOf(0,0,0,1), 0, csd, offset, 4); offset += 4
                        System.arraycopy(sps, 0, csd, offset, sps.size); offset += sps.size
                        System.arraycopy(byteArrayOf(0,0,0,1), 0, csd, offset, 4); offset += 4
                        System.arraycopy(pps, 0, csd, offset, pps.size)
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd))
                        warnAlways("buildMediaFormat: CSD SET VPS=${vps.size} SPS=${sps.size} PPS=${pps.size} total=$totalSize bytes")
                    } else {
                        warnAlways("buildMediaFormat: CSD NOT SET - vps=${vps != null} sps=${sps != null} pps=${pps != null}")
                    }
                } else {
                    val sps = spsData; val pps = ppsData
                    if (sps != null && pps != null) {
                        // H.264 takes SPS and PPS as separate csd-0 and csd-1 buffers, each behind
                        // a 4-byte start code. No CSD is set until both have been cached, which is
                        // always the case at first start.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0,0,0,1) + sps))
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0,0,0,1) + pps))
                        warnAlways("buildMediaFormat: CSD SET H264 SPS=${sps.size} PPS=${pps.size}")
                    } else {
                        warnAlways("buildMediaFormat: CSD NOT SET H264 - sps=${sps != null} pps=${pps != null}")
                    }
                }
            }
            return format
        }

        @Synchronized
        private fun handleCodecError(e: MediaCodec.CodecException) {
            // Called from processFrame's catch, already holding the reentrant session monitor, or
            // from drainOutput on the main thread. isRecoverable and isTransient are only logged
            // and do not change the path taken.
            error("CodecException: errorCode=${e.errorCode} diagnostic=${e.diagnosticInfo} isRecoverable=${e.isRecoverable} isTransient=${e.isTransient}")

            // The codec is always torn down first. Once the budget is spent, codec stays null and
            // processFrame returns early for every later frame.
            resetCodec()

            // 尝试重新创建解码器
            if (recreateAttempts < maxRecreateAttempts) {
                recreateAttempts++
                warnAlways("handleCodecError: attempting to recreate codec (attempt $recreateAttempts/$maxRecreateAttempts)")
                try {
                    if (!createDecoder()) {
                        error("handleCodecError: failed to recreate codec on attempt $recreateAttempts")
                    }
                } catch (e: Exception) {
                    error("handleCodecError: exception recreating codec: ${e.message}")
                }
            } else {
                error("handleCodecError: max recreate attempts ($maxRecreateAttempts) reached, giving up")
            }
        }

        private fun decodeCostPercentile(p: Double): Int {
            val snapshot = synchronized(timingLock) {
                if (decodeCostSamples.isEmpty()) return -1
                decodeCostSamples.sorted()
            }
            // Reads the sample at position (size-1)*p in sorted order; with 120 samples and p =
            // 0.95 that is index 113. Samples are microseconds and the result is whole
            // milliseconds. Returns -1 when there are no samples.
            val idx = ((snapshot.size - 1) * p).toInt().coerceIn(0, snapshot.size - 1)
            return (snapshot[idx] / 1000).toInt()
        }

        fun release() {
            debug("Releasing decoder")
            // Clearing running stops the decode loop, the VSYNC callback and enqueueFrame. The
            // decode thread is interrupted out of its poll but is not waited for.
            running = false
            decodeThread?.interrupt()
            drainThread?.interrupt()
            // 清空定时回调
            frameCallback?.let { callback ->
                try {
                    // Removal is posted because the callback belongs to the main thread's
                    // Choreographer; if the callback runs first, it sees running false and does
                    // not post itself again.
                    mainHandler.post { removeVsyncCallback(callback) }
                } catch (_: Exception) {}
            }
            frameCallback = null
            // 释放解码器
            resetCodec()
            // Only the Surface wrapper is released here; the SurfaceTexture belongs to the texture
            // entry, which the plugin releases separately.
            surface?.release(); surface = null
            debug("Decoder released, total frames: $frameCount, droppedFrames: ${droppedFrames.get()}, flushCount: ${flushCount.get()}")
        }

        /**
         * Uses the same start-code scan as H264Parser.parse. The type is the six bits after the
         * top bit of the header, so 0x40 gives 32 and 0x26 gives 19.
         */
        private fun parseH265(data: ByteArray): H265ParseResult {
            val vclUnits = mutableListOf<NalUnit>()
            var vps: ByteArray? = null
            var sps: ByteArray? = null
            var pps: ByteArray? = null
            var containsIdr = false
            var i = 0
            val len = data.size

            while (i < len - 3) {
                var prefixLen = 0
                if (data[i].toInt() == 0 && data[i + 1].toInt() == 0) {
                    if (data[i + 2].toInt() == 1) prefixLen = 3
                    else if (i + 3 < len && data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1) prefixLen = 4
                }

                if (prefixLen > 0) {
                    val nalStart = i + prefixLen
                    var nalEnd = len
                    for (j in nalStart until len - 3) {
                        if (data[j].toInt() == 0 && data[j + 1].toInt() == 0) {
                            if (data[j + 2].toInt() == 1 || (j + 3 < len && data[j + 2].toInt() == 0 && data[j + 3].toInt() == 1)) {
                                nalEnd = j; break
                            }
                        }
                    }
                    if (nalEnd - nalStart > 0) {
                        val nalType = (data[nalStart].toInt() shr 1) and 0x3F
                        val nalData = data.copyOfRange(nalStart, nalEnd)
                        // Types 32, 33 and 34 fill the VPS, SPS and PPS slots. Types 16 to 21 are
                        // kept and mark the frame as holding an IDR, and types 0 to 9 are kept as
                        // ordinary slices. Every other type is dropped.
                        when (nalType) {
                            32 -> vps = nalData; 33 -> sps = nalData; 34 -> pps = nalData
                            in 16..21 -> { vclUnits.add(NalUnit(nalType, nalData)); containsIdr = true }
                            in 0..9 -> vclUnits.add(NalUnit(nalType, nalData))
                        }
                    }
                    i = nalEnd
                } else i++
            }
            return H265ParseResult(vclUnits, vps, sps, pps, containsIdr)
        }

        private fun resetCodec() {
            // The flags are reset under bufferLock before the codec stops, so a concurrent drain
            // starts discarding output. Stop and release errors are ignored, and codec always ends
            // up null.
            bufferLock.withLock {
                idrReceived = false
                firstFrameRendered = false
                paramSetsNeeded = true
            }

            try { codec?.stop() } catch (_: Exception) {}
            try { codec?.release() } catch (_: Exception) {}

            codec = null
        }
        // endregion 解码器生命周期管理 (create/release/handleCodecError)
    }

    // region IJK 方法修饰
// ===== Main thread only =====
    // 播放IJK流
    private fun playIjkOnMain(plugin: LowLatencyVideoPlugin, viewId: Int, result: MethodChannel.Result, url: String) {
        try {
            // Answers NO_IJK_VIEW when no view is registered under viewId; any Throwable from the
            // view becomes IJK_ERROR.
            val view = plugin.ijkViews[viewId]
            if (view != null) {
                view.play(url)
                result.success(true)
            } else {
                result.error("NO_IJK_VIEW", "no ijk platform view for viewId=$viewId", null)
            }
        } catch (e: Throwable) {
            error("playIjk failed: ${e.message}", e)
            result.error("IJK_ERROR", e.message, null)
        }
    }
    // 重拉IJK流源
    private fun reconnectIjkOnMain(plugin: LowLatencyVideoPlugin, viewId: Int, result: MethodChannel.Result) {
        try {
            // Serves both reconnectIjk and resyncIjk, with the same error codes as play.
            val view = plugin.ijkViews[viewId]
            if (view != null) {
                view.reconnect()
                result.success(true)
            } else {
                result.error("NO_IJK_VIEW", "no ijk platform view for viewId=$viewId", null)
            }
        } catch (e: Throwable) {
            error("reconnectIjk failed: ${e.message}", e)
            result.error("IJK_ERROR", e.message, null)
        }
    }
    // 停止播放器
    private fun stopIjkOnMain(plugin: LowLatencyVideoPlugin, viewId: Int, result: MethodChannel.Result) {
        try {
            // Unlike play and reconnect, an unknown viewId is not an error here: the call succeeds
            // and does nothing.
            plugin.ijkViews[viewId]?.stop()
            result.success(true)
        } catch (e: Throwable) {
            error("stopIjk failed: ${e.message}", e)
            result.error("IJK_ERROR", e.message, null)
        }
    }

}
// endregion
