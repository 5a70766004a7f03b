// Stands in for the server's MQTT services: speech transcription (doubao/sauc), text optimize (doubao/optimize)
// and the desktop login confirm topic (pc/login/{ulid}/confirm). Answers are computed from what arrives.
package com.quadara.ai.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hivemq.extension.sdk.api.interceptor.publish.PublishInboundInterceptor;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishInboundInput;
import com.hivemq.extension.sdk.api.interceptor.publish.parameter.PublishInboundOutput;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.builder.Builders;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks each inbound publish's topic and hands it to one of three handlers: transcription, text
 * tidying, or DesktopPeer for login confirms. The first two answer with JSON on the matching
 * .../res topic. Audio keeps running totals in STREAMS, keyed by user and stream_id, from a
 * "start" message until a chunk with a negative sequence. Any RuntimeException is only printed.
 */
final class MqttServices implements PublishInboundInterceptor {
    private static final Pattern SAUC = Pattern.compile("doubao/sauc/([^/]+)/req");
    private static final Pattern OPTIMIZE = Pattern.compile("doubao/optimize/([^/]+)/req");
    private static final Pattern CONFIRM = Pattern.compile("pc/login/([^/]+)/confirm");
    private static final double SAMPLE_RATE = 16000, VOICE_DBFS = -40;

    /** Per stream: samples of voiced segments and the sum of their levels (dB, weighted by samples). */
    private static final class Stream { long voicedSamples; double levelSum; }

    private static final Map<String, Stream> STREAMS = new ConcurrentHashMap<>();

    @Override
    public void onInboundPublish(PublishInboundInput in, PublishInboundOutput out) {
        PublishPacket p = in.getPublishPacket();
        byte[] payload = p.getPayload().map(b -> {
            ByteBuffer r = b.asReadOnlyBuffer();
            byte[] a = new byte[r.remaining()];
            r.get(a);
            return a;
        }).orElse(new byte[0]);
        Matcher m;
        try {
            if ((m = SAUC.matcher(p.getTopic())).matches()) transcribe(m.group(1), p, payload);
            else if ((m = OPTIMIZE.matcher(p.getTopic())).matches()) optimize(m.group(1), payload);
            else if ((m = CONFIRM.matcher(p.getTopic())).matches()) DesktopPeer.onConfirm(m.group(1), payload);
        } catch (RuntimeException e) {
            System.out.println("mqtt: cannot handle publish on " + p.getTopic() + ": " + e);
        }
    }

    private static void transcribe(String userId, PublishPacket p, byte[] pcm) {
        String streamId = p.getUserProperties().getFirst("stream_id").orElse("");
        String type = p.getUserProperties().getFirst("type").orElse("");
        int sequence = Integer.parseInt(p.getUserProperties().getFirst("sequence").orElse("0").trim());
        String key = userId + "/" + streamId;
        if (type.equals("start")) {
            STREAMS.put(key, new Stream());
            return;
        }
        if (!type.equals("audio")) return;
        Stream s = STREAMS.computeIfAbsent(key, k -> new Stream());
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int n = pcm.length / 2;
        double sumSquares = 0;
        for (int i = 0; i < n; i++) { double v = b.getShort() / 32768.0; sumSquares += v * v; }
        double dbfs = n == 0 ? -120 : 10 * Math.log10(Math.max(sumSquares / n, 1e-12));
        String text;
        synchronized (s) {
            if (n > 0 && dbfs > VOICE_DBFS) { s.voicedSamples += n; s.levelSum += dbfs * n; }
            // No words are recognised here. The reply reports only how long the voiced audio
            // lasted and its mean level, and chunks at or below -40 dBFS count as silence.
            text = s.voicedSamples == 0 ? "（静音）" : String.format(Locale.ROOT, "语音 %.1f 秒，音量 %d dB",
                    s.voicedSamples / SAMPLE_RATE, Math.round(s.levelSum / s.voicedSamples));
        }
        JsonObject o = new JsonObject();
        o.addProperty("stream_id", streamId);
        o.addProperty("success", true);
        o.addProperty("text", text);
        if (sequence < 0) {
            o.addProperty("is_final", true);
            STREAMS.remove(key);
        } else {
            o.addProperty("is_intermediate", true);
        }
        publish("doubao/sauc/" + userId + "/res", o);
    }

    private static void optimize(String userId, byte[] payload) {
        JsonObject req = JsonParser.parseString(new String(payload, StandardCharsets.UTF_8)).getAsJsonObject();
        String text = req.has("text") && !req.get("text").isJsonNull() ? req.get("text").getAsString() : "";
        StringBuilder tidied = new StringBuilder();
        for (String line : text.split("\\R")) {
            String t = line.strip();
            if (t.isEmpty()) continue;
            if (tidied.length() > 0) tidied.append('，');
            tidied.append(t);
        }
        JsonObject o = new JsonObject();
        o.add("request_id", req.get("request_id"));
        if (tidied.length() == 0) {
            o.addProperty("success", false);
            o.addProperty("error", "文本为空");
        } else {
            // The text is not rewritten. Lines are trimmed, blank ones dropped, the rest joined
            // with '，', and '。' is added when the last character is not end punctuation.
            if ("。！？.!?".indexOf(tidied.charAt(tidied.length() - 1)) < 0) tidied.append('。');
            o.addProperty("success", true);
            o.addProperty("text", tidied.toString());
        }
        publish("doubao/optimize/" + userId + "/res", o);
    }

    private static void publish(String topic, JsonObject body) {
        Services.publishService().publish(Builders.publish().topic(topic).qos(Qos.AT_LEAST_ONCE)
                .payload(ByteBuffer.wrap(body.toString().getBytes(StandardCharsets.UTF_8))).build());
    }
}
