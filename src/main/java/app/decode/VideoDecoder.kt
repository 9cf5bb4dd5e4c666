/*
 * Decodes H.264 access units with the platform hardware decoder in asynchronous mode and renders
 * them to a caller-supplied Surface, reporting per-frame latency or drops to metricSink. Public
 * calls only post work to the decode thread. Codec callbacks run there too, while codec creation
 * and stop/release each run on their own single-thread executor. An AU goes from submitAccessUnit
 * to onInputFrame, then enqueueAu, then takeNextPair, which pairs it with a free slot. queueInput
 * copies it, possibly over several slots, and each completed AU leaves an OutputRecord that
 * onOutputBufferAvailable consumes. A reset drops all pending AUs and gates input, and
 * awaitingKeyFrame holds until a keyframe is paired.
 */
package app.decode

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 硬件解码器。
 *
 * 接收 **Annex B** 访问单元（AU），交系统 H.264 解码器（video/avc）解码，并渲染到外部提供的 Surface 上。
 *
 * 数据面在**独立线程**（HandlerThread）上串行执行，MediaCodec 的异步回调也挂在同一线程的 Handler 上；
 * codec 创建在专用线程上进行，stop/release 在另一条专用线程上进行。
 *
 * 输入策略：
 * - 空闲输入槽位与待送 AU 配对后复制进缓冲；AU 大于槽位时分段交付（PARTIAL_FRAME），
 *   整帧交付完才登记输出记录；
 * - 输入队列溢出时链感知丢弃：新到关键帧则只保留该关键帧，否则整队丢弃并断链等关键帧；
 * - 断链期间拒收非关键帧。
 *
 * 生命周期：
 * - Surface 有效、宽高已下发且 AU 带齐 SPS/PPS 时创建解码器；条件不满足时记录原因，
 *   关键帧暂存待创建完成后重投，非关键帧丢弃；
 * - 关键帧参数集与当前 codec 不一致、或配置变化后的首个关键帧到达时，释放旧 codec 重建。
 *
 * 渲染时延：每个 AU 携带 PTS（90kHz）与到达时刻；输出出队后 `releaseOutputBuffer(render=true)`，
 * 并在主线程下一个显示帧回调中把 PTS、端到端时延与帧回调滞后时长上报给 [metricSink]。
 */
class VideoDecoder(
    /**
     * 时延上报出口：(pts90k, 端到端时延 ms, 出帧到显示帧回调的时长 ms)。
     * 被丢弃的 AU 以 (pts90k, -1, -1) 上报。
     */
    private val metricSink: (Long, Long, Long) -> Unit,
) : MediaCodec.Callback() {

    /**
     * Queues, the slot pool, the codec reference and the gate flags are read and changed inside
     * this lock on the decode thread.
     */
    private val lock = Any()
    /**
     * Started at construction. Each posted block and codec callback runs on this looper in post
     * order, and only release() ends it.
     */
    private val decodeThread = HandlerThread("SSDecoder").apply { start() }
    /**
     * Posting here is what keeps config, surface, input and reset requests ordered with each
     * other.
     */
    private val decodeHandler = Handler(decodeThread.looper)
    /** stop/release 的阻塞在专用线程上执行，不占用解码线程 */
    private val releaseExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "SSDecoderRelease").apply { isDaemon = true } }
    /** 帧回调在主线程触发，用于上报渲染时延 */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 解码器暂不可建的原因（变化时才打日志）；拿齐参数集发起创建时清空。 */
    var unavailableReason: String? = null
        /**
         * Written only from decode-thread work, but public so any thread can read the last reason.
         */
        private set

    // ---- 同步（统一持有 [lock]）----

    /**
     * 创建失败代次：每次 codec 创建失败自增，封顶 31；打包进状态快照的 5 bit。
     */
    @Volatile
    var generation: Int = 0

    /** codec 已创建并启动 */
    @Volatile
    var ready: Boolean = false
    /** 创建进行中：避免重复发起创建 */
    @Volatile
    private var creating = false
    /** 创建进行中发生了重置（换 Surface、请求重置）：创建结果已过时，不启用 */
    private var creatingStale = false
    /** 解码中断后等关键帧做断链恢复 */
    @Volatile
    var awaitingKeyFrame: Boolean = false
    /** 宽高或参数集变化后待重建：下一个关键帧到达时释放旧 codec 重建 */
    private var needReconfigure = false
    /** codec 未就绪时暂存的关键帧，创建完成后重新投喂 */
    private var pendingInput: EncodedFrame? = null
    /** 正在启动、尚未由 [onCodecReady] 接管的 codec */
    @Volatile
    private var startingCodec: MediaCodec? = null
    /** codec 创建在专用线程上执行 */
    private val createExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "SSCodecCreate").apply { isDaemon = true } }

    // ---- 生命周期 / 状态（仅供调试）----

    /** 断链等关键帧期间丢弃的非关键帧计数 */
    @Volatile
    var skippedCount = 0L
    /** 拿齐参数集发起创建的次数（封顶 255） */
    @Volatile
    private var paramSetChanges = 0

    /**
     * 状态码：1=Surface 未创建/已失效，2=尺寸未下发，3=AU 缺 SPS 与 PPS，
     * 4=AU 缺 SPS，5=AU 缺 PPS，6=创建失败。
     */
    @Volatile
    var state = 0
    /** AU 缺参数集时，该 AU 首个 NAL 的类型 */
    @Volatile
    var nalType = 0
    /** AU 缺参数集时该 AU 的大小（KB，封顶 255） */
    @Volatile
    var sizeKb = 0

    // ---- 输入输出链路 ----

    /** 当前统计窗口内的样本数 */
    private var latencyWindow = 0L
    /** 当前等待送入解码器的 AU 队列 */
    private val inputQueue = ArrayDeque<EncodedFrame>()
    /** 可用于填充的空闲输入槽位索引 */
    private val freeIndices = ArrayDeque<Int>()
    /** 已绑定槽位但尚未整帧交付的 AU */
    private var inFlight: EncodedFrame? = null

    // ---- 数据面 ----

    private var codec: MediaCodec? = null
    /**
     * Replaced only by applySurface, which also resets the decoder, so the next creation uses the
     * new surface.
     */
    private var surface: Surface? = null
    /** 配置下发的宽高 */
    @Volatile
    private var width = 0
    @Volatile
    private var height = 0
    /** 当前 codec 使用的 SPS（配置变化或重置时清空） */
    @Volatile
    private var sps: ByteArray? = null
    /** 当前 codec 使用的 PPS */
    @Volatile
    private var pps: ByteArray? = null
    /**
     * Set once, in release's posted block, and never cleared. From then on input is refused,
     * callbacks are ignored and any newly created codec is released.
     */
    private var shutdown = false
    /** shutdown 后仍收到的投喂次数，前 3 次打日志 */
    private var shutdownInputCount = 0
    /** 解出的帧计数，满足 <=3 或 /30 时打日志 */
    @Volatile
    private var outputFrameCount = 0L
    /** 交给解码器的输入缓冲次数 */
    @Volatile
    private var submittedCount = 0L

    // 时延分段统计（每 1s 打一次日志）：handoff=到达→接收，queue=接收→交付，codec=交付→出帧

    private var windowStartMs = 0L
    /**
     * Each sum is divided by latencyWindow at log time to give that segment's mean for the window.
     */
    private var handoffSumMs = 0L
    private var queueSumMs = 0L
    private var codecSumMs = 0L
    private var handoffMaxMs = 0L
    private var queueMaxMs = 0L
    private var codecMaxMs = 0L

    // ---- MediaCodec.Callback（回调挂在解码线程上）----

    /** 输入交付落空计数，前 5 次打日志 */
    @Volatile
    private var lostInputCount = 0L
    /** 已整帧交付、等待出帧的记录（最老在首），超过 [OUTPUT_CAP] 丢最老 */
    private val outstanding = ArrayDeque<OutputRecord>()
    /** 累计收到的输入缓冲可用回调数（封顶 2^40） */
    @Volatile
    private var inputCallbacks = 0L
    /** 请求关键帧（关闸等关键帧）的累计次数 */
    @Volatile
    private var gateCount = 0L
    /** 断链累计次数 */
    @Volatile
    private var breakCount = 0L
    /** 解码输入队列深度 */
    @Volatile
    private var queueSize = 0

    /**
     * Delivered on the decode thread, because the callback handler is decodeHandler.
     */
    override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
        Log.e(TAG, "解码器错误 recoverable=${e.isRecoverable} transient=${e.isTransient}: ${e.message}")
        // 非瞬态错误：释放当前 codec，等下一个带参数集的关键帧重建；瞬态错误与旧 codec 的错误不处理
        if (!e.isTransient && codec === this.codec) synchronized(lock) {
            // The reset gates input and clears sps/pps, so the next keyframe carrying both
            // parameter sets schedules a new codec through onInputFrame.
            resetDecoder()
            return
        }
    }

    companion object {
        private const val TAG = "SSDecoder"
        /** 输出记录队列上限，超出丢最老条目 */
        private const val OUTPUT_CAP = 3
        /** 解码输入队列上限，超出按链感知策略丢弃 */
        private const val INPUT_CAP = 3
    }

    override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        // A slot offered as soon as start() runs, before onCodecReady has installed the codec, is
        // taken again after it instead of being lost.
        if (codec === startingCodec && codec !== this.codec && !shutdown) {
            // Re-posting puts the callback behind the already queued onCodecReady, so it runs once
            // the codec has been installed.
            decodeHandler.post { onInputBufferAvailable(codec, index) }
            return
        }
        // The cap keeps the counter bounded, and packedState exposes at most 63 of it.
        inputCallbacks = (inputCallbacks + 1L).coerceAtMost(1L shl 40)
        val pair = synchronized(lock) {
            if (codec !== this.codec || shutdown) {
                return
            }
            // Pooled once even if the same index is offered again.
            if (index !in freeIndices) freeIndices.addLast(index)
            // The slot may pair with no AU; it then stays in freeIndices until onInputFrame brings
            // one.
            takeNextPair()
        }
        if (pair != null) {
            // The copy runs outside the lock, and queueInput keeps pairing further slots itself.
            queueInput(codec, pair.first, pair.second)
        }
    }

    override fun onOutputBufferAvailable(
        codec: MediaCodec,
        index: Int,
        info: MediaCodec.BufferInfo
    ) {
        // Taken before the buffer is released, so every latency figure ends at dequeue time.
        val nowMs = SystemClock.uptimeMillis()
        val record = synchronized(lock) {
            if (codec !== this.codec || shutdown) {
                null
            } else {
                // Pairing assumes one output per completed AU, in submission order.
                outstanding.pollFirst()   // FIFO：最老条目对应最先出帧
            }
        }
        // Done even when no record matched, so the buffer still goes back. A failure on a codec
        // that is already stopped is only logged.
        runCatching { codec.releaseOutputBuffer(index, true) }   // render=true：上屏
            .onFailure { Log.w(TAG, "releaseOutputBuffer 失败：${it.message}") }
        outputFrameCount++

        if (outputFrameCount <= 3 || outputFrameCount % 30 == 0L) {
            Log.i(
                TAG,
                "解出第 $outputFrameCount 帧 size=${info.size}B" +
                    " ts=${info.presentationTimeUs}us queued=$submittedCount"
            )
        }
        if (record == null) return
        // Example: arrival 1000 ms and dequeue 1045 ms give e2eMs 45. Negative differences are
        // clamped to 0.
        val e2eMs = (nowMs - record.arrivalMs).coerceAtLeast(0L)
        val handoffMs = (record.handedOffMs - record.arrivalMs).coerceAtLeast(0L)
        val queueMs = (record.codecInMs - record.handedOffMs).coerceAtLeast(0L)
        val codecMs = (nowMs - record.codecInMs).coerceAtLeast(0L)
        // The window opens at its first sample, not at the last log.
        if (latencyWindow == 0L) windowStartMs = nowMs
        latencyWindow++
        handoffSumMs += handoffMs
        queueSumMs += queueMs
        codecSumMs += codecMs
        if (handoffMs > handoffMaxMs) handoffMaxMs = handoffMs
        if (queueMs > queueMaxMs) queueMaxMs = queueMs
        if (codecMs > codecMaxMs) codecMaxMs = codecMs
        // Example: window opened at 5000 ms and a sample lands at 6003 ms. The means and maxima
        // are logged and every accumulator restarts from that sample's time.
        if (nowMs - windowStartMs >= 1000L && latencyWindow > 0) {
            Log.i(
                TAG,
                "[SSDec] n=$latencyWindow handoff=${handoffSumMs / latencyWindow}/${handoffMaxMs}" +
                    " queue=${queueSumMs / latencyWindow}/${queueMaxMs}" +
                    " codec=${codecSumMs / latencyWindow}/${codecMaxMs}"
            )
            latencyWindow = 0L
            handoffSumMs = 0L
            queueSumMs = 0L
            codecSumMs = 0L
            handoffMaxMs = 0L
            queueMaxMs = 0L
            codecMaxMs = 0L
            windowStartMs = nowMs
        }
        // 切到主线程，在下一个显示帧回调里上报时延
        mainHandler.post { postRenderTiming(record, e2eMs, nowMs) }
    }

    override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
        Log.i(TAG, "输出格式变化：$format")
    }

    /**
     * 创建 codec（在创建线程上执行）：`createDecoderByType` / `configure` / `start` 任一步抛异常
     * 即释放半成品、记失败状态与代次并打日志；结果回投解码线程由 [onCodecReady] 接管。
     */
    private fun createCodec(inputSps: ByteArray, inputPps: ByteArray, s: Surface, w: Int, h: Int) {
        // Holds the half-built codec so the catch block can release it, whichever step threw.
        var created: MediaCodec? = null
        try {
            // A codec created by MIME type leaves the choice of decoder to the platform.
            val c = MediaCodec.createDecoderByType("video/avc")
            created = c
            // The callback goes in before configure, as asynchronous mode requires.
            c.setCallback(this@VideoDecoder, decodeHandler)
            configureCodec(c, inputSps, inputPps, s, w, h)
            // Set before start(), so input slots offered during start() are recognised in
            // onInputBufferAvailable and re-posted.
            startingCodec = c
            c.start()
        } catch (e: Exception) {
            runCatching { created?.release() }
            // State 6 and the capped generation (31 fits in 5 bits) are what packedState exposes
            // after a failure.
            state = 6
            generation = (generation + 1).coerceAtMost(31)
            Log.e(
                TAG,
                "解码器创建失败：${e.javaClass.simpleName}: ${e.message} ${w}x$h surfaceValid=${s.isValid}" +
                    " sps=${inputSps.size}B/${inputSps.joinToString("-") { (it.toInt() and 0xff).toString(16) }}" +
                    " pps=${inputPps.size}B/${inputPps.joinToString("-") { (it.toInt() and 0xff).toString(16) }}",
                e,
            )
            created = null
        }
        // Null here means creation failed. onCodecReady still runs so that creating is reset.
        val codec = created
        // The result is posted even on failure (codec null), so that creating is cleared on the
        // decode thread. Once release() has ended that thread, the post fails and the codec is
        // released here.
        if (!decodeHandler.post { onCodecReady(codec, inputSps, inputPps, w, h) }) {
            runCatching { codec?.release() }
        }
    }

    /**
     * 解码线程上接管创建结果：成功、未 shutdown 且创建期间未重置时启用新 codec 并关闸等关键帧，
     * 否则释放；随后重投创建期间暂存的关键帧（创建失败则丢弃）。
     */
    private fun onCodecReady(created: MediaCodec?, inputSps: ByteArray, inputPps: ByteArray, w: Int, h: Int) {
        synchronized(lock) {
            // Cleared for success and failure alike, so a later keyframe can schedule another
            // creation.
            creating = false
            // If shutdown or a reset happened while creating, the new codec is released instead of
            // installed.
            if (created != null && !shutdown && !creatingStale) {
                codec = created
                ready = true
                sps = inputSps
                pps = inputPps
                // Indices left from the previous codec do not apply. The new codec offers its own
                // slots through callbacks.
                freeIndices.clear()
                // Gates input so the first AU fed to the new codec is a keyframe.
                requestKeyFrame()
                Log.i(TAG, "解码器就绪 ${w}x$h sps=${inputSps.size}B pps=${inputPps.size}B gates=$gateCount")
            } else {
                runCatching { created?.release() }
            }
        }
        // The stash is replayed through submitAccessUnit, so it is posted again and re-enters
        // onInputFrame with the new codec state. After a failed creation it is dropped instead,
        // and the next keyframe tries again.
        val pending = pendingInput
        // Cleared before the replay so the replayed frame can be stashed again if the codec is
        // still missing.
        pendingInput = null
        if (pending != null) {
            if (created != null) submitAccessUnit(pending.bytes, pending.pts90k, pending.arrivalMs)
            else reportDropped(pending.pts90k)
        }
    }

    private fun configureCodec(codec: MediaCodec, sps: ByteArray, pps: ByteArray, s: Surface, w: Int, h: Int) {
        // low-latency 配置被拒时回退普通配置
        try {
            // KEY_LOW_LATENCY is set only in this first attempt. A decoder that rejects it is
            // configured again without it.
            codec.configure(createFormat(sps, pps, lowLatency = true, width = w, height = h), s, null, 0)
        } catch (e: Exception) {
            Log.w(TAG, "low-latency 配置被拒，回退普通配置：${e.message}")
            codec.configure(createFormat(sps, pps, lowLatency = false, width = w, height = h), s, null, 0)
        }
    }

    private fun createFormat(
        sps: ByteArray,
        pps: ByteArray,
        lowLatency: Boolean,
        width: Int,
        height: Int,
    ): MediaFormat = MediaFormat.createVideoFormat("video/avc", width, height).apply {
        setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
        )
        // csd-0 = 起始码 + SPS，csd-1 = 起始码 + PPS
        setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + sps))
        // The parameter sets arrive without start codes, so each one gets a 4-byte start code
        // prepended here.
        setByteBuffer("csd-1", ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1) + pps))
        if (lowLatency) setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
    }

    /** 配置通道：宽高 + 参数集 + 关键帧请求，投递到解码线程串行处理。 */
    fun postConfig(w: Int, h: Int, s: ByteArray? = null, p: ByteArray? = null, force: Boolean = false) {
        // Applied on the decode thread, in order with AUs already posted by submitAccessUnit.
        decodeHandler.post { applyConfig(w, h, s, p, force) }
    }

    /** 以当前宽高在创建线程上异步创建 codec；创建进行中时忽略。 */
    private fun scheduleCreate(inputSps: ByteArray, inputPps: ByteArray, s: Surface) {
        // creating is reset only in onCodecReady, so at most one creation runs at a time.
        if (creating) return
        creating = true
        // Only a reset after this point marks the pending result stale.
        creatingStale = false
        // Captured on the decode thread now, so a later applyConfig cannot change a creation
        // already in progress.
        val w = width
        val h = height
        createExecutor.execute { createCodec(inputSps, inputPps, s, w, h) }
    }

    /**
     * 设置或替换渲染 Surface（可为 null）：在解码线程上释放当前 codec，
     * 等下一个带参数集的关键帧重建。
     */
    fun setSurface(surface: Surface?) {
        decodeHandler.post { applySurface(surface) }
    }

    /** 在主线程下一个显示帧回调中上报 PTS、端到端时延与出帧到帧回调的时长。 */
    private fun postRenderTiming(record: OutputRecord, e2eMs: Long, releasedMs: Long) {
        // Runs on the main thread, because it is reached through mainHandler.
        Choreographer.getInstance().postFrameCallback { frameTimeNanos ->
            val frameMs = frameTimeNanos / 1_000_000
            // Example: released at 2000 ms and frame callback at 2012 ms give 12. A negative gap
            // is clamped to 0.
            metricSink(record.pts90k, e2eMs, (frameMs - releasedMs).coerceAtLeast(0L))
        }
    }

    // ---- 解码线程内逻辑 ----

    private fun stopAndRelease(c: MediaCodec) {
        // Each step is guarded separately, so release() still runs when stop() throws.
        runCatching { c.stop() }
        runCatching { c.release() }
    }

    private fun applySurface(s: Surface?) {
        synchronized(lock) {
            // Set before the reset so the next creation sees the new surface (or null, which
            // blocks creation).
            surface = s
            resetDecoder()
        }
    }

    /**
     * 宽高或参数集变化：清掉旧参数集、标记待重建并断链等关键帧；
     * 未变化时仅在 force 且未在等关键帧时请求关键帧。
     */
    private fun applyConfig(w: Int, h: Int, s: ByteArray?, p: ByteArray?, force: Boolean) {
        synchronized(lock) {
            // Example: 1280x720 followed by postConfig(1920, 1080) is a geometry change, and the
            // stored sps/pps are kept because s and p are null.
            val geomChanged = this.width != w || this.height != h
            // contentEquals against a null stored set returns false, so any supplied set counts as
            // changed once the stored one has been cleared.
            val psChanged = (s != null && !s.contentEquals(this.sps)) ||
                (p != null && !p.contentEquals(this.pps))
            if (geomChanged || psChanged) {
                this.width = w
                this.height = h
                // Only a supplied set is cleared. An omitted one stays for the next keyframe
                // comparison.
                if (s != null) this.sps = null
                if (p != null) this.pps = null
                // The running codec is kept; the rebuild waits for the next keyframe in
                // onInputFrame.
                this.needReconfigure = true
                this.awaitingKeyFrame = true
            } else if (force && !this.awaitingKeyFrame) {
                // force only re-gates input. Nothing here sends a keyframe request upstream.
                requestKeyFrame()
            }
        }
    }

    private fun onInputFrame(f: EncodedFrame) {
        // Checked before the lock; shutdown is set on this same thread.
        if (shutdown) {
            if (shutdownInputCount++ < 3) {
                Log.w(TAG, "投喂落在已 shutdown 的解码器上，累计=$shutdownInputCount")
            }
            return
        }
        val codecInput = synchronized(lock) {
            if (codec != null && f.keyframe) {
                // Only keyframes while a codec exists are compared. A mismatch resets, so the
                // frame then takes the codec == null branch below.
                val ps = AnnexBParser.parseParameterSets(f.bytes)
                if (ps != null && (!ps.sps.contentEquals(sps) || !ps.pps.contentEquals(pps))) {
                    Log.i(TAG, "关键帧参数集变更，重建解码器（比对未命中）")
                    resetDecoder()
                }
            }
            if (shutdown) return@synchronized null
            val waitingKeyframe = awaitingKeyFrame && !f.keyframe
            // skippedCount++ % 30 tests the old value, so the first skip and every 30th after it
            // are logged.
            if (waitingKeyframe && skippedCount++ % 30 == 0L) {
                Log.w(TAG, "断链等待关键帧，拒收非关键帧，累计=$skippedCount")
            }
            when {
                waitingKeyframe -> {
                    reportDropped(f.pts90k)
                    null
                }
                // resetDecoder already clears needReconfigure. The keyframe then starts the
                // creation, or is stashed while creation runs.
                f.keyframe && needReconfigure && codec != null -> {
                    resetDecoder()
                    needReconfigure = false
                    if (!checkSurfaceAndParams(f.bytes)) {
                        pendingInput = f
                    }
                    null
                }
                codec == null -> {
                    // checkSurfaceAndParams always returns false, so each keyframe is stashed
                    // here, replacing any earlier stash, and each non-keyframe is reported
                    // dropped.
                    if (!checkSurfaceAndParams(f.bytes)) {
                        if (f.keyframe) pendingInput = f else reportDropped(f.pts90k)
                    }
                    null
                }
                else -> {
                    // Enqueue comes before pairing, so overflow trimming happens before any slot
                    // is assigned.
                    enqueueAu(f)
                    val pair = takeNextPair()
                    val c = codec
                    if (pair != null && c != null) Triple(c, pair.first, pair.second) else null
                }
            }
        }
        if (codecInput == null) return
        // Codec calls run outside the lock. The triple carries the codec read under the lock.
        queueInput(codecInput.first, codecInput.second, codecInput.third)
    }

    /**
     * 把 AU（从游标处起）复制进输入槽位交给 codec；整帧交付完才登记输出记录。
     * 拿不到缓冲或无可复制数据时槽位回池。
     */
    private fun queueInput(codec: MediaCodec, index: Int, frame: EncodedFrame) {
        val buf = try {
            codec.getInputBuffer(index)
        } catch (_: IllegalStateException) {   // codec 已停时视同拿不到槽位
            null
        }
        if (buf == null) {
            returnInputSlot(index, frame)
            return
        }
        // clear() resets position and limit, so remaining() is the full slot capacity.
        buf.clear()
        // cursor is the byte offset into the AU. For example, a 100000 B AU with 65536 B slots goes
        // in as 65536 B flagged PARTIAL_FRAME, then 34464 B with flags 0.
        val remaining = frame.bytes.size - frame.cursor
        val copyLen = minOf(remaining, buf.remaining())
        // Zero bytes to copy, or a zero-capacity slot, sends the slot back instead of queueing an
        // empty buffer.
        if (copyLen <= 0) {
            returnInputSlot(index, frame)
            return
        }
        buf.put(frame.bytes, frame.cursor, copyLen)
        frame.cursor += copyLen
        val frameComplete = frame.cursor >= frame.bytes.size
        // 90kHz PTS → 微秒
        val queuedUs = frame.pts90k * 1000 / 90
        val flags = if (frameComplete) 0 else MediaCodec.BUFFER_FLAG_PARTIAL_FRAME
        // Example: pts90k 180000 queues as 2000000 us. PARTIAL_FRAME marks every piece but the
        // last.
        runCatching { codec.queueInputBuffer(index, 0, copyLen, queuedUs, flags) }
            .onFailure { Log.w(TAG, "queueInputBuffer 失败：${it.message}") }
        // Taken after queueing; this becomes the codec segment's start for the record.
        val handedOffMs = SystemClock.uptimeMillis()
        submittedCount++
        if (submittedCount <= 3 || submittedCount % 30L == 0L) {
            Log.i(
                TAG,
                "已交给解码器 #$submittedCount ${copyLen}B/${buf.capacity()}B" +
                    " pts=${queuedUs}us complete=$frameComplete inCb=$inputCallbacks"
            )
        }
        val next = synchronized(lock) {
            if (frameComplete) {
                // An incomplete frame stays inFlight, so takeNextPair hands it to the next free
                // slot before any queued AU.
                if (inFlight === frame) inFlight = null
                outstanding.addLast(
                    OutputRecord(frame.pts90k, frame.arrivalMs, frame.receivedMs, handedOffMs)
                )
                // With OUTPUT_CAP 3, a fourth outstanding record pushes out the oldest, which is
                // reported dropped.
                while (outstanding.size > OUTPUT_CAP) {
                    val lost = outstanding.pollFirst()
                    reportDropped(lost.pts90k)
                }
            }
            takeNextPair()
        }
        // Recurses until there is no free slot or no AU to send.
        if (next != null) queueInput(codec, next.first, next.second)
    }

    /** AU 入队；溢出时关键帧只保留自身，非关键帧整队丢弃并断链。 */
    private fun enqueueAu(f: EncodedFrame) {
        inputQueue.addLast(f)
        queueSize = inputQueue.size
        if (inputQueue.size > INPUT_CAP) {
            // Counts the AUs dropped; a kept keyframe is subtracted below.
            var before = inputQueue.size
            if (f.keyframe) {
                // Example: three queued non-keyframes plus a new keyframe leave only the keyframe,
                // and "丢弃 3 AU" is logged.
                releaseAccessUnits(inputQueue.filterNot { it === f })
                inputQueue.clear()
                inputQueue.addLast(f)
                before--
            } else {
                // The triggering non-keyframe is dropped along with the rest, and input waits for
                // a keyframe.
                releaseAccessUnits(inputQueue)
                inputQueue.clear()
                markChainBroken()
            }
            queueSize = inputQueue.size
            Log.w(
                TAG,
                "解码输入队列溢出，链感知丢弃 $before AU" +
                    "（断链累计=$breakCount isKey=${f.keyframe} 交付=#$submittedCount" +
                    " 输入回调=#$inputCallbacks 空槽=${freeIndices.size}）",
            )
        }
    }

    /**
     * 检查能否创建解码器：Surface 有效、宽高已下发、AU 带齐 SPS/PPS 时发起异步创建。
     * 始终返回 false（创建异步完成，当前 AU 不直接送入）。
     */
    private fun checkSurfaceAndParams(sample: ByteArray): Boolean {
        if (shutdown) return false
        val s = surface
        // A surface that has been released reports isValid false and blocks creation just like a
        // null one.
        if (s == null || !s.isValid) {
            state = 1
            setUnavailableReason("surface=${if (s == null) "未创建" else "已失效"}")
            return false
        }
        if (width <= 0 || height <= 0) {
            state = 2
            setUnavailableReason("尺寸未下发 ${width}x${height}")
            return false
        }
        // NAL 类型 7=SPS，8=PPS
        val foundSps = AnnexBParser.findNalUnit(sample, 7)
        val foundPps = AnnexBParser.findNalUnit(sample, 8)
        if (foundSps == null || foundPps == null) {
            // Reads the byte after a 4-byte start code. Example: 0x67 & 0x1F gives 7.
            val nt = if (sample.size > 4) sample[4].toInt() and 0x1F else 0
            nalType = nt
            sizeKb = (sample.size shr 10).coerceAtMost(255)
            // Example: SPS found but PPS missing gives 5. Only PPS found gives 4.
            state = when {
                foundSps == null && foundPps == null -> 3
                foundSps != null -> 5
                else -> 4
            }
            setUnavailableReason(
                "AU 缺参数集 sps=${foundSps != null} pps=${foundPps != null}" +
                    "（${sample.size}B，首个 NAL 类型 $nt）",
            )
            return false
        }
        paramSetChanges = (paramSetChanges + 1).coerceAtMost(255)
        unavailableReason = null
        // Asynchronous. The caller keeps the AU as pendingInput for replay.
        scheduleCreate(foundSps, foundPps, s)
        return false
    }

    /** 记录暂不可建的原因，原因变化时才打日志。 */
    private fun setUnavailableReason(reason: String) {
        // Deduplication makes repeated identical failures log only once.
        if (reason == unavailableReason) return
        unavailableReason = reason
        Log.i(TAG, "解码器暂不可建：$reason")
    }

    /** 输入交付落空：上报丢弃，非关键帧断链，槽位放回空闲队首。 */
    private fun returnInputSlot(index: Int, frame: EncodedFrame) {
        // The post-increment logs the first five occurrences only.
        if (lostInputCount++ < 5) {
            Log.w(TAG, "输入交付落空：槽位回池 index=$index cursor=${frame.cursor}/${frame.bytes.size}")
        }
        synchronized(lock) {
            if (inFlight === frame) inFlight = null
            reportDropped(frame.pts90k)
            // Losing a non-keyframe breaks the reference chain, so input waits for a keyframe. A
            // lost keyframe leaves the gate as it was.
            if (!frame.keyframe) markChainBroken()
            // Put at the head, so this slot is the next one reused.
            if (index !in freeIndices) freeIndices.addFirst(index)
        }
    }

    // ---- 辅助方法 ----

    /** 丢弃所有待送与在飞数据、清空参数集并关闸；有 codec 时在释放线程上 stop + release。 */
    private fun resetDecoder() {
        // Every queued, outstanding and in-flight AU is reported with -1 latency before the
        // collections are cleared.
        releaseAccessUnits(inputQueue)
        releaseOutstanding(outstanding)
        inFlight?.let { reportDropped(it.pts90k) }
        inputQueue.clear()
        pendingInput = null
        needReconfigure = false
        inFlight = null
        freeIndices.clear()
        outstanding.clear()
        sps = null
        pps = null
        requestKeyFrame()
        // A creation still running will have its result released by onCodecReady instead of
        // installed.
        creatingStale = creating
        val oldCodec = codec ?: return
        codec = null
        ready = false
        // The blocking stop/release runs on releaseExecutor, so the decode thread keeps handling
        // posts meanwhile.
        releaseExecutor.execute { stopAndRelease(oldCodec) }
    }

    /** 关闭解码器：在解码线程上标记 shutdown 并释放 codec，随后退出解码线程。 */
    fun release() {
        decodeHandler.post {
            synchronized(lock) {
                // Inside the lock, so other decode-thread code that holds the lock does not see
                // the reset half done.
                shutdown = true
                resetDecoder()
            }
            // Both threads end once the work already handed to them is done.
            releaseExecutor.shutdown()
            createExecutor.shutdown()
        }
        // quitSafely still runs messages already due, including the block posted above, before the
        // looper ends.
        decodeThread.quitSafely()
    }

    /**
     * 状态打包为一个 Long。
     *
     * 布局：
     *   bit  0     ready
     *   bit  1     shutdown
     *   bit  2     awaitingKeyFrame
     *   bits  3-5  state          (3 bits)
     *   bits  6-10 nalType        (5 bits)
     *   bits 11-18 sizeKb         (8 bits)
     *   bits 19-26 paramSetChanges(8 bits)
     *   bits 27-31 generation     (5 bits)
     *   bits 32-47 outputFrameCount 截断 (16 bits)
     *   bits 48-53 queueSize      (6 bits)
     *   bits 54-59 inputCallbacks 封顶 63 (6 bits)
     *   bits 60-63 breakCount 截断 (4 bits)
     */
    fun packedState(): Long =
        (if (ready) 1L else 0L) or
            (if (shutdown) 2L else 0L) or
            (if (awaitingKeyFrame) 4L else 0L) or
            ((state.toLong() and 7L) shl 3) or
            ((nalType.toLong() and 0x1fL) shl 6) or
            ((sizeKb.toLong() and 0xffL) shl 11) or
            ((paramSetChanges.toLong() and 0xffL) shl 19) or
            ((generation.toLong() and 0x1fL) shl 27) or
            ((outputFrameCount and 0xffffL) shl 32) or
            ((queueSize.toLong() and 0x3fL) shl 48) or
            ((inputCallbacks.coerceAtMost(63L) and 0x3fL) shl 54) or
            ((breakCount and 0xfL) shl 60)

    /** 在解码线程上重置解码器（释放 codec，等下一个带参数集的关键帧重建）。 */
    fun requestReset() {
        // Runs in order after any input already posted. Rebuilding needs the next keyframe with
        // SPS and PPS.
        decodeHandler.post {
            synchronized(lock) {
                resetDecoder()
            }
        }
    }

    /** 投喂一个 Annex B 访问单元；空数据忽略。 */
    fun submitAccessUnit(bytes: ByteArray, pts90k: Long, arrivalMs: Long) {
        // Empty input is dropped without a metric report.
        if (bytes.isEmpty()) return
        val frame = EncodedFrame(
            bytes = bytes,
            pts90k = pts90k,
            arrivalMs = arrivalMs,
            receivedMs = SystemClock.uptimeMillis(),
            keyframe = AnnexBParser.containsKeyFrame(bytes),
        )
        // receivedMs is stamped on the caller's thread, before the hop to the decode thread.
        decodeHandler.post { onInputFrame(frame) }
    }

    /** 取出下一对（空闲槽位, 待送 AU）；等关键帧期间先丢弃队首的非关键帧。 */
    private fun takeNextPair(): Pair<Int, EncodedFrame>? {
        // With no codec, queued AUs wait for the new codec, unless a reset drops them.
        if (codec == null || shutdown) return null
        // While gated, queued non-keyframes are dropped from the head until a keyframe reaches the
        // front.
        while (awaitingKeyFrame) {
            val head = inputQueue.peekFirst() ?: break
            if (head.keyframe) break
            inputQueue.pollFirst()
            reportDropped(head.pts90k)
            skippedCount++
        }
        val index = freeIndices.pollFirst() ?: return null
        // A partial frame in flight takes precedence over queued AUs. With nothing to send, the
        // slot goes back to the head of the pool.
        val frame = inFlight ?: inputQueue.pollFirst() ?: run {
            freeIndices.addFirst(index)
            return null
        }
        // The gate opens only when a keyframe is actually paired with a slot, not when it is
        // enqueued.
        if (frame.keyframe) awaitingKeyFrame = false
        queueSize = inputQueue.size
        inFlight = frame
        return index to frame
    }

    private fun releaseAccessUnits(frames: Collection<EncodedFrame>) {
        for (frame in frames) reportDropped(frame.pts90k)
    }

    private fun releaseOutstanding(records: Collection<OutputRecord>) {
        for (record in records) reportDropped(record.pts90k)
    }

    /** 上报被丢弃的 AU：时延字段为 -1。 */
    private fun reportDropped(pts90k: Long) {
        // -1 for both latency fields is how metricSink tells a drop from a rendered frame.
        metricSink(pts90k, -1L, -1L)
    }

    /** 关闸等关键帧。 */
    private fun requestKeyFrame() {
        // Sets only the local gate; no codec or network call happens here.
        awaitingKeyFrame = true
        gateCount += 1L
    }

    /** 断链：关闸等关键帧并累计断链次数。 */
    private fun markChainBroken() {
        requestKeyFrame()
        // A break always gates as well. gateCount then counts breaks plus every other gate.
        breakCount += 1L
    }
}
