/*
 * Computes the SCRAM messages from the password. processServerFirst checks the server nonce,
 * derives the salted password with hi(), builds the proof and stores the server signature it
 * expects. verifyServerFinal compares against that stored value. Both server messages go through
 * parse(), which maps each single-letter attribute to its value.
 */
package com.quadara.ai.data.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Client side of SCRAM-SHA-512 (RFC 5802, RFC 7677), without channel binding. One instance runs
 * one exchange: clientFirstMessage, then processServerFirst, then verifyServerFinal.
 */
class SCRAMClient(
    username: String,
    private val password: String,
) {
    /**
     * 24 random bytes, a multiple of three, encode to exactly 32 Base64 characters with no
     * padding.
     */
    private val clientNonce = ByteArray(24).also { SecureRandom().nextBytes(it) }.let(::encode)
    // RFC 5802 5.1: "=" and "," in the name are escaped.
    private val clientFirstBare = "n=${username.replace("=", "=3D").replace(",", "=2C")},r=$clientNonce"
    /**
     * Null until processServerFirst succeeds; verifyServerFinal throws IllegalStateException while
     * it is null.
     */
    private var expectedServerSignature: ByteArray? = null

    fun clientFirstMessage(): String = "n,,$clientFirstBare"

    /**
     * Returns client-final for server-first "r=<nonce>,s=<salt>,i=<iterations>".
     */
    fun processServerFirst(serverFirst: String): String {
        val attrs = parse(serverFirst)
        val nonce = attrs["r"] ?: throw IllegalArgumentException("SCRAM: server-first has no nonce")
        // The server must append at least one character: with a 32-character client nonce, a
        // 32-character reply is rejected.
        require(nonce.startsWith(clientNonce) && nonce.length > clientNonce.length) { "SCRAM: server nonce mismatch" }
        val salt = Base64.decode(attrs["s"] ?: throw IllegalArgumentException("SCRAM: server-first has no salt"), Base64.DEFAULT)
        // A missing, non-numeric, zero or negative count throws.
        val iterations = attrs["i"]?.toIntOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException("SCRAM: bad iteration count")

        // The channel-binding value is the Base64 of the gs2 header "n,,", which is "biws".
        val clientFinalWithoutProof = "c=${encode("n,,".toByteArray())},r=$nonce"
        val authMessage = "$clientFirstBare,$serverFirst,$clientFinalWithoutProof".toByteArray(Charsets.UTF_8)
        val saltedPassword = hi(password.toByteArray(Charsets.UTF_8), salt, iterations)
        val clientKey = hmac(saltedPassword, "Client Key".toByteArray())
        val storedKey = MessageDigest.getInstance("SHA-512").digest(clientKey)
        val clientSignature = hmac(storedKey, authMessage)
        val proof = ByteArray(clientKey.size) { (clientKey[it].toInt() xor clientSignature[it].toInt()).toByte() }
        // Computed now because the salted password is not kept after this call.
        expectedServerSignature = hmac(hmac(saltedPassword, "Server Key".toByteArray()), authMessage)
        return "$clientFinalWithoutProof,p=${encode(proof)}"
    }

    /**
     * Throws unless server-final "v=<signature>" carries the signature this exchange expects.
     */
    fun verifyServerFinal(serverFinal: String) {
        val attrs = parse(serverFinal)
        // A server error attribute is reported before the state check.
        attrs["e"]?.let { throw SecurityException("SCRAM: server error $it") }
        val expected = expectedServerSignature ?: throw IllegalStateException("SCRAM: server-first not processed")
        val actual = attrs["v"]?.let { Base64.decode(it, Base64.DEFAULT) }
        // A missing v attribute counts as a mismatch; isEqual compares every byte without stopping
        // at the first difference.
        if (actual == null || !MessageDigest.isEqual(expected, actual)) {
            throw SecurityException("SCRAM: server signature mismatch")
        }
    }

    /**
     * Only the first two characters separate key from value, so Base64 "=" padding in a value
     * survives; a repeated key keeps its last value.
     */
    private fun parse(message: String): Map<String, String> = message.trim().split(',')
        .filter { it.length >= 2 && it[1] == '=' }
        .associate { it.substring(0, 1) to it.substring(2) }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA512").apply { init(SecretKeySpec(key, "HmacSHA512")) }.doFinal(data)

    /** Hi() of RFC 5802: PBKDF2 with HMAC-SHA-512 and one output block. */
    private fun hi(password: ByteArray, salt: ByteArray, iterations: Int): ByteArray {
        var u = hmac(password, salt + byteArrayOf(0, 0, 0, 1))
        val result = u.copyOf()
        // This is U1 plus iterations−1 more rounds: with i=4096 that is 4096 HMACs, and with i=1
        // the result is U1 itself.
        repeat(iterations - 1) {
            u = hmac(password, u)
            for (i in result.indices) result[i] = (result[i].toInt() xor u[i].toInt()).toByte()
        }
        return result
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
