// Stands in for the server's key handling: RSA-OAEP (SHA-256) as the app uses it, issued passwords, ULIDs.
package com.quadara.ai.stubs;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

final class Crypto {
    static final SecureRandom RANDOM = new SecureRandom();
    /** userId -> MQTT password issued by POST /v1/register (re-registering replaces it). */
    static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    private static final String CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    private Crypto() {}

    static PublicKey rsaPublicKey(String base64Der) throws Exception {
        byte[] der = Base64.getDecoder().decode(base64Der.trim());
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    private static Cipher oaep(int mode, Key key) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
        c.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return c;
    }

    static String encrypt(String text, Key publicKey) throws Exception {
        return Base64.getEncoder().encodeToString(oaep(Cipher.ENCRYPT_MODE, publicKey).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String base64, Key privateKey) throws Exception {
        return new String(oaep(Cipher.DECRYPT_MODE, privateKey).doFinal(Base64.getDecoder().decode(base64.trim())), StandardCharsets.UTF_8);
    }

    /** 24 random URL-safe characters. */
    static String newPassword() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** 26-char Crockford Base32 ULID: 48-bit millisecond time, then 80 random bits. */
    static String newUlid() {
        char[] out = new char[26];
        long t = System.currentTimeMillis();
        for (int i = 9; i >= 0; i--, t >>>= 5) out[i] = CROCKFORD.charAt((int) (t & 31));
        for (int i = 10; i < 26; i++) out[i] = CROCKFORD.charAt(RANDOM.nextInt(32));
        return new String(out);
    }
}
