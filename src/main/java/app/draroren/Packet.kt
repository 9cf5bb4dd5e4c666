package app.draroren

/**
 * One frame of the firmware update protocol: [MsgHead]'s 14 bytes, then [MsgBody]'s content and
 * its CRC-32. head.crc is the CRC-32 of the head's first 10 bytes (magic, cmd, seq, flag, length).
 */
class Packet(var head: MsgHead = MsgHead(), var payload: MsgBody = MsgBody()) {
  val bytes: ByteArray
    get() = head.toBytes() + payload.toBytes()

  fun build(cmd: Int, seq: Byte, flag: Byte, content: ByteArray) {
    payload = MsgBody(content, Crc32Calculator.checksum(content))
    head = MsgHead(cmd = cmd, seq = seq, flag = flag, length = content.size)
    head.crc = headCrc(head)
  }

  companion object {
    const val HEAD_SIZE = 14

    fun headCrc(head: MsgHead): Int = Crc32Calculator.checksum(head.toBytes().copyOf(10))
  }
}
