package app.draroren

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Rebuilds [Packet]s from bytes fed one at a time. Bytes before the magic are skipped, and a frame
 * whose head or body CRC is wrong is never returned.
 */
class ResponseParser {
  private val pending = ArrayList<Byte>()
  private val magic = MsgHead().toBytes().copyOf(4)

  fun reset() {
    pending.clear()
  }

  /** Adds one byte and returns the whole frame that it completes, or null. */
  fun feed(byte: Byte): Packet? {
    pending.add(byte)
    while (pending.isNotEmpty()) {
      val data = pending.toByteArray()
      val length = frameLength(data)
      if (length == 0) return null
      if (length > 0) {
        pending.clear()
        return Packet(readHead(data), readBody(data, length))
      }
      // No frame can start here: look for the magic again one byte on.
      pending.removeAt(0)
    }
    return null
  }

  /** The length of the checked frame at data's start, 0 while more bytes are needed, -1 if none. */
  private fun frameLength(data: ByteArray): Int {
    for (i in 0 until minOf(4, data.size)) {
      if (data[i] != magic[i]) return -1
    }
    if (data.size < Packet.HEAD_SIZE) return 0
    val head = readHead(data)
    if (head.crc != Packet.headCrc(head)) return -1
    val length = Packet.HEAD_SIZE + head.length + 4
    if (data.size < length) return 0
    val body = readBody(data, length)
    return if (body.crc == Crc32Calculator.checksum(body.content)) length else -1
  }

  private fun readHead(data: ByteArray): MsgHead {
    val buffer = ByteBuffer.wrap(data, 0, Packet.HEAD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
    return MsgHead(
      magic = buffer.int,
      cmd = buffer.short.toInt() and 0xFFFF,
      seq = buffer.get(),
      flag = buffer.get(),
      length = buffer.short.toInt() and 0xFFFF,
      crc = buffer.int
    )
  }

  private fun readBody(data: ByteArray, frameLength: Int): MsgBody {
    val crcAt = frameLength - 4
    val crc = ByteBuffer.wrap(data, crcAt, 4).order(ByteOrder.LITTLE_ENDIAN).int
    return MsgBody(data.copyOfRange(Packet.HEAD_SIZE, crcAt), crc)
  }
}
