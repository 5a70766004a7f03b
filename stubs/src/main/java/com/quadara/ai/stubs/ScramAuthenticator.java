// Stands in for the broker's SCRAM-SHA-512 enhanced authentication (RFC 5802 / RFC 7677) of the app's MQTT CONNECT.
package com.quadara.ai.stubs;

import com.hivemq.extension.sdk.api.auth.EnhancedAuthenticator;
import com.hivemq.extension.sdk.api.auth.parameter.EnhancedAuthConnectInput;
import com.hivemq.extension.sdk.api.auth.parameter.EnhancedAuthInput;
import com.hivemq.extension.sdk.api.auth.parameter.EnhancedAuthOutput;
import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Optional;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** One instance per CONNECT: holds the state between client-first and client-final. */
final class ScramAuthenticator implements EnhancedAuthenticator {
    /**
     * Runs a two-step SCRAM-SHA-512 exchange on one instance, so onAuth must follow onConnect.
     * onConnect parses client-first, looks the password up in Crypto.PASSWORDS and keeps the
     * header, nonce, server-first and salted password. onAuth checks the channel binding, nonce
     * and proof against those fields, then returns the server signature. Every failure disconnects
     * with NOT_AUTHORIZED.
     */
    static final String METHOD = "SCRAM-SHA-512";
    private static final int ITERATIONS = 4096;

    private String user, gs2Header, clientFirstBare, serverFirst, nonce;
    private byte[] saltedPassword;

    @Override
    public synchronized void onConnect(EnhancedAuthConnectInput in, EnhancedAuthOutput out) {
        var connect = in.getConnectPacket();
        String clientId = in.getClientInformation().getClientId();
        if (!METHOD.equals(connect.getAuthenticationMethod().orElse(null))) {
            fail(out, clientId, "auth method " + METHOD + " required");
            return;
        }
        try {
            String clientFirst = utf8(connect.getAuthenticationData());
            if (!clientFirst.startsWith("n,,") && !clientFirst.startsWith("y,,")) throw new IllegalArgumentException("gs2 header");
            gs2Header = clientFirst.substring(0, 3);
            clientFirstBare = clientFirst.substring(3);
            String name = attr(clientFirstBare, 'n'), cnonce = attr(clientFirstBare, 'r');
            if (name == null || cnonce == null || cnonce.isEmpty()) throw new IllegalArgumentException("client-first");
            user = name.replace("=2C", ",").replace("=3D", "=");
            String password = Crypto.PASSWORDS.get(user);
            if (password == null) { fail(out, clientId, "unknown user"); return; }
            Optional<String> connectUser = connect.getUserName();
            if (connectUser.isPresent() && !connectUser.get().equals(user)) { fail(out, clientId, "user name mismatch"); return; }
            // A fresh salt is drawn on every CONNECT, so each login derives the salted password
            // again. Servers that store SCRAM credentials keep one salt and iteration count per
            // user instead.
            byte[] salt = new byte[16], snonce = new byte[18];
            Crypto.RANDOM.nextBytes(salt);
            Crypto.RANDOM.nextBytes(snonce);
            nonce = cnonce + Base64.getEncoder().encodeToString(snonce);
            serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
            saltedPassword = hi(password, salt);
            out.continueAuthentication(serverFirst.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            fail(out, clientId, "bad client-first message");
        }
    }

    @Override
    public synchronized void onAuth(EnhancedAuthInput in, EnhancedAuthOutput out) {
        String clientId = in.getClientInformation().getClientId();
        try {
            if (serverFirst == null || !METHOD.equals(in.getAuthPacket().getAuthenticationMethod())) {
                fail(out, clientId, "unexpected AUTH");
                return;
            }
            String clientFinal = utf8(in.getAuthPacket().getAuthenticationData());
            int p = clientFinal.lastIndexOf(",p=");
            if (p < 0) throw new IllegalArgumentException("no proof");
            String withoutProof = clientFinal.substring(0, p);
            String channel = Base64.getEncoder().encodeToString(gs2Header.getBytes(StandardCharsets.UTF_8));
            if (!channel.equals(attr(withoutProof, 'c')) || !nonce.equals(attr(withoutProof, 'r'))) {
                fail(out, clientId, "channel binding or nonce mismatch");
                return;
            }
            byte[] proof = Base64.getDecoder().decode(clientFinal.substring(p + 3));
            byte[] authMessage = (clientFirstBare + "," + serverFirst + "," + withoutProof).getBytes(StandardCharsets.UTF_8);
            byte[] storedKey = MessageDigest.getInstance("SHA-512").digest(hmac(saltedPassword, "Client Key"));
            byte[] signature = hmac(storedKey, authMessage);
            if (proof.length != signature.length) { fail(out, clientId, "wrong proof"); return; }
            byte[] clientKey = new byte[proof.length];
            for (int i = 0; i < proof.length; i++) clientKey[i] = (byte) (proof[i] ^ signature[i]);
            if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-512").digest(clientKey))) {
                fail(out, clientId, "wrong proof");
                return;
            }
            byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
            System.out.println("mqtt: " + clientId + " authenticated as " + user);
            out.authenticateSuccessfully(("v=" + Base64.getEncoder().encodeToString(serverSignature)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            fail(out, clientId, "bad client-final message");
        }
    }

    @Override
    public void onReAuth(EnhancedAuthInput in, EnhancedAuthOutput out) {
        fail(out, in.getClientInformation().getClientId(), "re-authentication not supported");
    }

    private static void fail(EnhancedAuthOutput out, String clientId, String why) {
        System.out.println("mqtt: refused " + clientId + ": " + why);
        out.failAuthentication(DisconnectedReasonCode.NOT_AUTHORIZED, why);
    }

    private static String utf8(Optional<ByteBuffer> data) {
        ByteBuffer b = data.orElseThrow(() -> new IllegalArgumentException("no auth data")).asReadOnlyBuffer();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Value of attribute {@code key} in a comma-separated SCRAM message, or null. */
    private static String attr(String msg, char key) {
        for (String part : msg.split(",")) if (part.length() >= 2 && part.charAt(0) == key && part.charAt(1) == '=') return part.substring(2);
        return null;
    }

    private static byte[] hi(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 512);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        return hmac(key, data.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA512");
        mac.init(new SecretKeySpec(key, "HmacSHA512"));
        return mac.doFinal(data);
    }
}
