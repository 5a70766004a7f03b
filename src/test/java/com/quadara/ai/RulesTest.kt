package com.quadara.ai

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.quadara.ai.data.crypto.RSAKeyStore
import com.quadara.ai.data.crypto.RsaOaepSha256
import com.quadara.ai.data.crypto.SCRAMClient
import com.quadara.ai.data.network.RegisterService
import com.quadara.ai.data.storage.SecureStorage
import com.quadara.ai.di.AppModule
import com.quadara.ai.domain.session.UserSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val phone = Phone()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun scramClientRefusesAForeignNonceAndAWrongServerSignature() {
        val client = SCRAMClient("01JUSER", "secret")
        val nonce = client.clientFirstMessage().substringAfter("r=")
        val salt = Base64.encodeToString(ByteArray(16) { it.toByte() }, Base64.NO_WRAP)
        assertThrows(IllegalArgumentException::class.java) { client.processServerFirst("r=other$nonce,s=$salt,i=4096") }
        val clientFinal = client.processServerFirst("r=${nonce}server,s=$salt,i=4096")
        assertTrue(clientFinal, clientFinal.startsWith("c=biws,r=${nonce}server,p="))
        val forged = Base64.encodeToString(ByteArray(64), Base64.NO_WRAP)
        assertThrows(SecurityException::class.java) { client.verifyServerFinal("v=$forged") }
    }

    @Test
    fun rsaKeyStoreKeepsItsKeyPairUntilDeleted() {
        val first = RSAKeyStore(SecureStorage(app))
        val der = first.exportPublicKeyBase64Der()
        val again = RSAKeyStore(SecureStorage(app))
        assertEquals(der, again.exportPublicKeyBase64Der())
        val cipher = RsaOaepSha256.encryptUtf8ToBase64("密码", again.parsePublicKeyFromBase64Der(der))
        assertEquals("密码", RsaOaepSha256.decryptBase64ToUtf8(cipher, first.getOrCreateKeyPair().private))
        again.deleteKeyPair()
        assertNotEquals(der, first.exportPublicKeyBase64Der())
    }

    @Test
    fun userSessionRegistersAgainWhenAStoredValueIsBlank() = runBlocking {
        val storage = SecureStorage(app)
        val api = AppModule.provideRegisterApi(AppModule.provideRetrofit(AppModule.provideOkHttpClient()))
        val session = UserSession(app, storage, RSAKeyStore(storage), RegisterService(api))
        val first = session.ensureCredentials()
        assertEquals(first, session.ensureCredentials())
        storage.putString("apal.mqtt.password", "  ")
        val second = session.ensureCredentials()
        assertNotEquals(first.userId, second.userId)
        assertEquals(second.userId, storage.getString("apal.user_ulid"))
        assertEquals(second.mqttPassword, storage.getString("apal.mqtt.password"))
    }
}
