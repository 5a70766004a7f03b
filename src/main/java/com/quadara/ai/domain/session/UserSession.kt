/*
 * Supplies MQTT credentials for this install. It reads the cached user ID and password from secure
 * storage. When either is missing or blank, it registers a new ULID with the device's RSA public
 * key and device payload, decrypts the returned password with the matching private key, and stores
 * both values. reset clears both entries and deletes the key pair, so the next ensureCredentials
 * call registers again.
 */
package com.quadara.ai.domain.session

import android.content.Context
import com.quadara.ai.data.crypto.RSAKeyStore
import com.quadara.ai.data.crypto.RsaOaepSha256
import com.quadara.ai.data.crypto.ULID
import com.quadara.ai.data.device.DeviceInfo
import com.quadara.ai.data.network.RegisterService
import com.quadara.ai.data.storage.SecureStorage
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * - 缓存 userId（ULID）与 mqttPassword
 * - 未缓存则用本机 RSA public key 注册，解密返回密码并持久化
 */
@Singleton
class UserSession @Inject constructor(
    @ApplicationContext private val context: Context,
    private val secureStorage: SecureStorage,
    private val rsaKeyStore: RSAKeyStore,
    private val registerService: RegisterService
) {
    data class Credentials(val userId: String, val mqttPassword: String)

    /**
     * Both stored values are trimmed, and if either one is empty a full registration runs, so a
     * half-written pair is never reused.
     */
    suspend fun ensureCredentials(): Credentials {
        val existingUserId = secureStorage.getString("apal.user_ulid")?.trim().orEmpty()
        val existingPwd = secureStorage.getString("apal.mqtt.password")?.trim().orEmpty()
        if (existingUserId.isNotEmpty() && existingPwd.isNotEmpty()) {
            return Credentials(existingUserId, existingPwd)
        }

        val userId = ULID.generate()
        /**
         * The private half of this same key pair is what decryptPasswordBase64 uses, so the pair
         * must survive between export and decryption.
         */
        val publicKeyB64Der = rsaKeyStore.exportPublicKeyBase64Der()
        val deviceInfo = DeviceInfo.makeRegisterDevicePayload(context)

        val resp = registerService.register(publicKeyB64Der, userId, deviceInfo)
        val password = decryptPasswordBase64(resp.encryptedPassword)

        /**
         * If only the password gets written, the user ID stays empty and the next call registers
         * again.
         */
        secureStorage.putString("apal.mqtt.password", password)
        secureStorage.putString("apal.user_ulid", userId)
        return Credentials(userId, password)
    }

    fun reset() {
        secureStorage.remove("apal.mqtt.password")
        secureStorage.remove("apal.user_ulid")
        rsaKeyStore.deleteKeyPair()
    }

    /**
     * If the trimmed plaintext is blank, this throws an IllegalStateException, which leaves
     * ensureCredentials before anything is stored.
     */
    private fun decryptPasswordBase64(ciphertextB64: String): String {
        val keyPair = rsaKeyStore.getOrCreateKeyPair()
        val raw = RsaOaepSha256.decryptBase64ToUtf8(ciphertextB64, keyPair.private)
        val pwd = raw.trim()
        if (pwd.isEmpty()) throw IllegalStateException("解密结果为空或非 UTF-8")
        return pwd
    }
}
