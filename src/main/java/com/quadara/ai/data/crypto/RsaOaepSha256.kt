package com.quadara.ai.data.crypto

import android.util.Base64
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * RSA-OAEP with SHA-256. The MGF1 digest is named explicitly (SHA-256 too), since providers
 * disagree on its default and both ends must use the same one.
 */
object RsaOaepSha256 {
    private val params = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)

    fun encryptUtf8ToBase64(text: String, publicKey: PublicKey): String {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, params)
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    fun decryptBase64ToUtf8(base64: String, privateKey: PrivateKey): String {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey, params)
        return String(cipher.doFinal(Base64.decode(base64.trim(), Base64.DEFAULT)), Charsets.UTF_8)
    }
}
