/*
 * Computes the CRC-32 of a byte array, truncated to a signed Int.
 */
package app.draroren

import java.util.zip.CRC32

object Crc32Calculator {
  fun checksum(bytes: ByteArray): Int {
    val crc = CRC32()
    crc.update(bytes)
    return crc.value.toInt()
  }
}
