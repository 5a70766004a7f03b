/*
 * Makes a 26-character identifier from a 48-bit millisecond timestamp in six big-endian bytes
 * followed by ten SecureRandom bytes. All 16 bytes are encoded five bits per character with a
 * 32-symbol alphabet.
 */
package com.quadara.ai.data.crypto

import java.security.SecureRandom

object ULID {
    private val random = SecureRandom()
    private val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray()

    fun generate(): String {
        val timestamp = System.currentTimeMillis()
        // Masks to the low 48 bits so the timestamp fits bytes 0 to 5.
        val time = timestamp and 0xFFFF_FFFF_FFFFL
        val randomBytes = ByteArray(10)
        random.nextBytes(randomBytes)

        val bytes = ByteArray(16)
        // Highest byte first; because the alphabet is in ascending character order, later
        // timestamps give strings that sort later.
        bytes[0] = ((time shr 40) and 0xFF).toByte()
        bytes[1] = ((time shr 32) and 0xFF).toByte()
        bytes[2] = ((time shr 24) and 0xFF).toByte()
        bytes[3] = ((time shr 16) and 0xFF).toByte()
        bytes[4] = ((time shr 8) and 0xFF).toByte()
        bytes[5] = (time and 0xFF).toByte()
        for (i in 0 until 10) {
            bytes[6 + i] = randomBytes[i]
        }
        return encodeCrockfordBase32(bytes)
    }

    private fun encodeCrockfordBase32(bytes: ByteArray): String {
        require(bytes.size == 16) { "ULID requires 16 bytes" }
        val out = CharArray(26)
        var bitIndex = 0
        for (outIndex in 0 until 26) {
            var symbol = 0
            for (bit in 0 until 5) {
                symbol = symbol shl 1
                // 26 symbols hold 130 bits: the 128 data bits follow two leading zero bits.
                val dataBit = bitIndex - 2
                if (dataBit >= 0 && dataBit < 128) {
                    val byteIndex = dataBit / 8
                    // Bits are read from the top of each byte down: dataBit 9 gives byteIndex 1
                    // and shift 6.
                    val shift = 7 - dataBit % 8
                    symbol = symbol or ((bytes[byteIndex].toInt() shr shift) and 1)
                }
                bitIndex++
            }
            // The first symbol holds two padding zeros and three data bits, so it is at most 7.
            out[outIndex] = alphabet[symbol]
        }
        return String(out)
    }
}
