/*
 * getOrCreateKeyPair rebuilds the RSA pair from the two stored strings. If either string is
 * missing, it generates a 2048-bit pair and stores both halves. Exporting the public key goes
 * through the same call, so the first export creates the pair. After deleteKeyPair, the next call
 * makes a new one.
 */
package com.quadara.ai.data.crypto

import android.util.Base64
import com.quadara.ai.data.storage.SecureStorage
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.inject.Inject

/**
 * The device's RSA key pair, kept in [SecureStorage] (PKCS#8 and X.509 DER, Base64) so that it
 * survives a restart until the account is reset.
 */
class RSAKeyStore @Inject constructor(
    private val secureStorage: SecureStorage
) {
    /**
     * Synchronized with deleteKeyPair, so two callers on one instance cannot both generate a pair
     * and overwrite each other's.
     */
    @Synchronized
    fun getOrCreateKeyPair(): KeyPair {
        val privateB64 = secureStorage.getString(PRIVATE_KEY).orEmpty()
        val publicB64 = secureStorage.getString(PUBLIC_KEY).orEmpty()
        // If only one half is stored, a newly generated pair replaces both.
        if (privateB64.isNotEmpty() && publicB64.isNotEmpty()) {
            val factory = KeyFactory.getInstance("RSA")
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(decode(publicB64))),
                factory.generatePrivate(PKCS8EncodedKeySpec(decode(privateB64)))
            )
        }
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        secureStorage.putString(PRIVATE_KEY, encode(keyPair.private.encoded))
        secureStorage.putString(PUBLIC_KEY, encode(keyPair.public.encoded))
        return keyPair
    }

    fun exportPublicKeyBase64Der(): String = encode(getOrCreateKeyPair().public.encoded)

    /**
     * Surrounding whitespace is trimmed; malformed input throws from the decoder or from
     * KeyFactory.
     */
    fun parsePublicKeyFromBase64Der(base64Der: String): PublicKey =
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(decode(base64Der.trim())))

    @Synchronized
    fun deleteKeyPair() {
        secureStorage.remove(PRIVATE_KEY)
        secureStorage.remove(PUBLIC_KEY)
    }

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun decode(base64: String): ByteArray = Base64.decode(base64, Base64.DEFAULT)

    private companion object {
        const val PRIVATE_KEY = "apal.rsa.private"
        const val PUBLIC_KEY = "apal.rsa.public"
    }
}
