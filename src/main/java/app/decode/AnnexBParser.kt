package app.decode

/** H.264 Annex B access units: NAL units behind 00 00 01 or 00 00 00 01 start codes. */
object AnnexBParser {
    class ParameterSets(val sps: ByteArray, val pps: ByteArray)

    /** Whether the unit holds an IDR slice (nal_unit_type 5). */
    fun containsKeyFrame(bytes: ByteArray): Boolean = findNalUnit(bytes, 5) != null

    /** The first NAL unit of the given nal_unit_type, without its start code, or null. */
    fun findNalUnit(bytes: ByteArray, type: Int): ByteArray? {
        var code = startCodeAt(bytes, 0)
        while (code >= 0) {
            val start = code + if (bytes[code + 2].toInt() == 1) 3 else 4
            val next = startCodeAt(bytes, start)
            val end = if (next < 0) bytes.size else next
            if (start < end && (bytes[start].toInt() and 0x1F) == type) {
                return bytes.copyOfRange(start, end)
            }
            code = next
        }
        return null
    }

    /** The unit's SPS (type 7) and PPS (type 8), or null unless it holds both. */
    fun parseParameterSets(bytes: ByteArray): ParameterSets? {
        val sps = findNalUnit(bytes, 7) ?: return null
        val pps = findNalUnit(bytes, 8) ?: return null
        return ParameterSets(sps, pps)
    }

    /** Index of the first start code at or after from (a 4-byte one from its first zero), or -1. */
    private fun startCodeAt(bytes: ByteArray, from: Int): Int {
        for (i in from until bytes.size - 2) {
            if (bytes[i].toInt() != 0 || bytes[i + 1].toInt() != 0) continue
            if (bytes[i + 2].toInt() == 1) return i
            if (i + 3 < bytes.size && bytes[i + 2].toInt() == 0 && bytes[i + 3].toInt() == 1) return i
        }
        return -1
    }
}
