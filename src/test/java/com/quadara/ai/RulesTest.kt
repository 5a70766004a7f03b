/*
 * Checks the security rules behind sign-up and MQTT login without starting an activity; Phone is
 * the only rule. SCRAMClient and ScramSha512EnhancedAuthMechanism are given hand-made server
 * messages and must refuse a changed nonce, a forged signature and a ConnAck without server-final
 * data. RSAKeyStore must keep its key pair across instances that share one SecureStorage.
 * UserSession must register anew when a stored password is blank.
 */
package com.quadara.ai

import android.app.Application
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5Auth
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5AuthReasonCode
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck
import com.quadara.ai.data.crypto.RSAKeyStore
import com.quadara.ai.data.crypto.RsaOaepSha256
import com.quadara.ai.data.crypto.SCRAMClient
import com.quadara.ai.data.network.RegisterService
import com.quadara.ai.data.storage.SecureStorage
import com.quadara.ai.di.AppModule
import com.quadara.ai.domain.mqtt.ScramSha512EnhancedAuthMechanism
import com.quadara.ai.domain.session.UserSession
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Optional
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // substringAfter takes the text after the first r=, which the test treats as the client
        // nonce.
        val nonce = client.clientFirstMessage().substringAfter("r=")
        val salt = Base64.encodeToString(ByteArray(16) { it.toByte() }, Base64.NO_WRAP)
        // The server nonce must begin with the client's, and the prefix "other" breaks that, so
        // IllegalArgumentException is expected.
        assertThrows(IllegalArgumentException::class.java) { client.processServerFirst("r=other$nonce,s=$salt,i=4096") }
        val clientFinal = client.processServerFirst("r=${nonce}server,s=$salt,i=4096")
        // biws is the Base64 form of the n,, header, meaning no channel binding, and r= must echo
        // the combined nonce.
        assertTrue(clientFinal, clientFinal.startsWith("c=biws,r=${nonce}server,p="))
        val forged = Base64.encodeToString(ByteArray(64), Base64.NO_WRAP)
        // Sixty-four zero bytes stand for a forged signature, so verifyServerFinal is expected to
        // throw SecurityException.
        assertThrows(SecurityException::class.java) { client.verifyServerFinal("v=$forged") }
    }

    @Test
    fun scramMechanismRefusesAConnAckWithoutServerFinal() {
        val mechanism = ScramSha512EnhancedAuthMechanism("01JUSER", "secret")
        var clientFirst = ""
        // The third fake records the bytes passed to its data method, which are the client-first
        // message. Every call on it returns null.
        mechanism.onAuth(fake(), fake(), fake { name, args -> if (name == "data") clientFirst = String(args!![0] as ByteArray); null })
        val salt = Base64.encodeToString(ByteArray(16), Base64.NO_WRAP)
        val serverFirst = ByteBuffer.wrap("r=${clientFirst.substringAfter("r=")}server,s=$salt,i=4096".toByteArray())
        val auth = fake<Mqtt5Auth> { name, _ ->
            when (name) {
                "getReasonCode" -> Mqtt5AuthReasonCode.CONTINUE_AUTHENTICATION
                "getData" -> Optional.of(serverFirst)
                else -> null
            }
        }
        assertTrue(mechanism.onContinue(fake(), auth, fake()).get())
        // Every getter of this ConnAck returns Optional.empty, so it carries no auth data and
        // therefore no server-final message.
        val connAck = fake<Mqtt5ConnAck> { _, _ -> Optional.empty<Any>() }
        assertFalse(mechanism.onAuthSuccess(fake(), connAck).get())
    }

    /** An interface whose calls [answer] by method name. */
    private inline fun <reified T> fake(crossinline answer: (String, Array<out Any?>?) -> Any? = { _, _ -> null }): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args -> answer(method.name, args) } as T

    @Test
    fun rsaKeyStoreKeepsItsKeyPairUntilDeleted() {
        // Both instances use SecureStorage on the same context, so the second is expected to find
        // the pair the first one stored.
        val first = RSAKeyStore(SecureStorage(app))
        val der = first.exportPublicKeyBase64Der()
        val again = RSAKeyStore(SecureStorage(app))
        assertEquals(der, again.exportPublicKeyBase64Der())
        val cipher = RsaOaepSha256.encryptUtf8ToBase64("密码", again.parsePublicKeyFromBase64Der(der))
        assertEquals("密码", RsaOaepSha256.decryptBase64ToUtf8(cipher, first.getOrCreateKeyPair().private))
        again.deleteKeyPair()
        // Deleting through one instance is expected to reach the other as well, so the first
        // instance now exports a different key.
        assertNotEquals(der, first.exportPublicKeyBase64Der())
    }

    @Test
    fun userSessionRegistersAgainWhenAStoredValueIsBlank() = runBlocking {
        val storage = SecureStorage(app)
        val api = AppModule.provideRegisterApi(AppModule.provideRetrofit(AppModule.provideOkHttpClient()))
        val session = UserSession(app, storage, RSAKeyStore(storage), RegisterService(api))
        val first = session.ensureCredentials()
        assertEquals(first, session.ensureCredentials())
        // A whitespace-only password counts as missing here. The next call is expected to register
        // a new user and to store both values.
        storage.putString("apal.mqtt.password", "  ")
        val second = session.ensureCredentials()
        assertNotEquals(first.userId, second.userId)
        assertEquals(second.userId, storage.getString("apal.user_ulid"))
        assertEquals(second.mqttPassword, storage.getString("apal.mqtt.password"))
    }
}
