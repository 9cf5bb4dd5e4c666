package app.decode

/**
 * One Annex B access unit on its way into the codec. [cursor] is the byte offset: how much of
 * [bytes] has already been copied into input buffers.
 */
class EncodedFrame(
    val bytes: ByteArray,
    val pts90k: Long,
    val arrivalMs: Long,
    val receivedMs: Long,
    val keyframe: Boolean,
) {
    var cursor: Int = 0
}
