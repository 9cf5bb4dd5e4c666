/*
 * Round-trips Packet.build through ResponseParser.feed one byte at a time. The tests check that
 * leading junk is skipped, that frames with a bad head or body CRC yield nothing, and that a frame
 * split across two reads still comes out once.
 */
package app.draroren

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class PacketTest {
    private fun packet(content: ByteArray) = Packet().apply { build(0x121, 5, 1, content) }

    private fun parse(bytes: ByteArray): List<Packet> {
        val parser = ResponseParser()
        return bytes.asList().mapNotNull { parser.feed(it) }
    }

    @Test
    fun builtPacketParsesBackAfterLeadingBytes() {
        val sent = packet(byteArrayOf(1, 2, 3))
        // The size is 14 head bytes, 3 content bytes and the 4-byte body CRC.
        assertEquals(14 + 3 + 4, sent.bytes.size)
        val received = parse(byteArrayOf(0x42, 0x55, 9, 0) + sent.bytes).single()
        assertEquals(sent.head, received.head)
        assertEquals(sent.payload, received.payload)
        assertEquals(3, received.head.length)
    }

    @Test
    fun badCrcGivesNothingAndTheNextFrameIsStillFound() {
        val good = packet(byteArrayOf(4, 5)).bytes
        // Index 15 is the second content byte, so changing it breaks the body CRC. Index 6 is seq
        // in the head layout, so changing it breaks the head CRC.
        val badBody = good.copyOf().also { it[15] = 9 }
        val badHead = good.copyOf().also { it[6] = 9 }
        assertEquals(emptyList<Packet>(), parse(badBody) + parse(badHead))
        // Once the bad frame fails its check, the parser moves on one byte at a time and still
        // finds the good frame behind it.
        assertArrayEquals(byteArrayOf(4, 5), parse(badBody + good).single().payload.content)
    }

    @Test
    fun frameSplitOverTwoReadsGivesOnePacket() {
        // The first 100 bytes complete nothing, and the remaining bytes complete exactly one
        // frame.
        val bytes = packet(ByteArray(300) { it.toByte() }).bytes
        val parser = ResponseParser()
        assertEquals(0, bytes.copyOfRange(0, 100).asList().mapNotNull { parser.feed(it) }.size)
        val packets = bytes.copyOfRange(100, bytes.size).asList().mapNotNull { parser.feed(it) }
        assertArrayEquals(ByteArray(300) { it.toByte() }, packets.single().payload.content)
    }
}
