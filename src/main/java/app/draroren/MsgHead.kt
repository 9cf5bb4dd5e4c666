/*
 * Fixed 14-byte message header, serialised little-endian, with equals, hashCode and toString based
 * on the values of all six fields.
 */
package app.draroren

import java.nio.ByteBuffer
import java.nio.ByteOrder

class MsgHead(
  var magic: Int = 1482184002, // 0x58585542
  var cmd: Int = 0,
  var seq: Byte = 0,
  var flag: Byte = 0,
  var length: Int = 0,
  var crc: Int = 0
) {
  fun toBytes(): ByteArray {
    // The 14 bytes are magic 4 + cmd 2 + seq 1 + flag 1 + length 2 + crc 4.
    val buffer = ByteBuffer.allocate(14)
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    // Little-endian order writes the magic's low byte first.
    buffer.putInt(magic)
    // cmd and length are narrowed to 16 bits and their higher bits are dropped, e.g. a length of
    // 70000 is written as 4464.
    buffer.putShort(cmd.toShort())
    buffer.put(seq)
    buffer.put(flag)
    buffer.putShort(length.toShort())
    buffer.putInt(crc)
    return buffer.array()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MsgHead) return false
    if (magic != other.magic) return false
    if (cmd != other.cmd) return false
    if (seq != other.seq) return false
    if (flag != other.flag) return false
    if (length != other.length) return false
    return crc == other.crc
  }

  override fun hashCode(): Int {
    var result = magic.hashCode()
    result = 31 * result + cmd.hashCode()
    result = 31 * result + seq.hashCode()
    result = 31 * result + flag.hashCode()
    result = 31 * result + length.hashCode()
    result = 31 * result + crc.hashCode()
    return result
  }

  override fun toString(): String {
    return "MsgHead(magic=$magic, cmd=$cmd, seq=$seq, flag=$flag, length=$length, crc=$crc)"
  }
}
