/*
 * Holds a message body with a payload and its CRC. It serialises as the payload followed by the
 * CRC as a 4-byte little-endian int. equals and hashCode compare the array's contents, not its
 * identity.
 */
package app.draroren

import java.nio.ByteBuffer
import java.nio.ByteOrder

class MsgBody(var content: ByteArray = ByteArray(0), var crc: Int = 0) {
  fun toBytes(): ByteArray {
    // Empty content gives a 4-byte array holding only the CRC.
    val buffer = ByteBuffer.allocate(content.size + 4)
    buffer.order(ByteOrder.LITTLE_ENDIAN)
    buffer.put(content)
    buffer.putInt(crc)
    return buffer.array()
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    val otherBody = other as MsgBody
    if (crc != otherBody.crc) return false
    return content.contentEquals(otherBody.content)
  }

  override fun hashCode(): Int {
    var result = crc
    result = 31 * result + content.contentHashCode()
    return result
  }

  override fun toString(): String {
    return "MsgBody(content=${content.contentToString()}, crc=$crc)"
  }
}
