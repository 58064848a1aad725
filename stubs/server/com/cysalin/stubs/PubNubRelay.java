package com.cysalin.stubs;

// Stands in for the PubNub realtime service, as the pubnub-gson 4.25.0 Java SDK uses it over plain
// HTTP: GET /publish/{pubKey}/{subKey}/0/{channel}/0/{message} stores a message and answers
// [1,"Sent","<timetoken>"]; GET /v2/subscribe/{subKey}/{channels}/0 answers at once with the current
// timetoken when tt=0, and otherwise holds the request (long poll) until a message newer than tt
// arrives on one of the channels, answering {"t":{"t","r"},"m":[...]}. Messages are relayed as
// published, so a payload the app encrypted with its cipher key reaches the other side encrypted.

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PubNubRelay {

    // How long a subscribe request waits for a message before answering with none.
    private static final long LONG_POLL_MILLIS = 20_000;

    // Every message published, oldest first: {channel, timetoken, publisher, payload}. The payload
    // is as published (encrypted text when a cipher key was used); message(entry) decrypts it.
    public final List<JsonObject> published = new CopyOnWriteArrayList<>();
    // The uuids of the clients that have subscribed and are polling for new messages.
    public final Set<String> listening = ConcurrentHashMap.newKeySet();

    private final String publishKey;
    private final String subscribeKey;
    private final String cipherKey;
    private long lastTimetoken;
    private boolean stopped;

    PubNubRelay(JsonObject keys) {
        publishKey = StubServer.str(keys, "publish_key");
        subscribeKey = StubServer.str(keys, "subscribe_key");
        cipherKey = StubServer.str(keys, "cipher_key");
    }

    /**
     * Publishes from the server side, as the practice would: the message is encrypted with the
     * seed's cipher key, like the app's own publishes, and relayed to the channel's subscribers.
     */
    public long publish(String channel, JsonElement message) {
        String text = new Gson().toJson(message);
        JsonElement payload = cipherKey == null || cipherKey.isEmpty() ? message : new JsonPrimitive(crypt(Cipher.ENCRYPT_MODE, text));
        return relay(channel, payload, "server");
    }

    // The message of a published entry, decrypted when the seed has a cipher key.
    public JsonElement message(JsonObject entry) {
        JsonElement payload = entry.get("payload");
        if (cipherKey == null || cipherKey.isEmpty() || !payload.isJsonPrimitive()) return payload;
        return JsonParser.parseString(crypt(Cipher.DECRYPT_MODE, payload.getAsString()));
    }

    // Answers a PubNub request, or null when the path is not one of PubNub's.
    StubServer.Reply handle(String method, String rawPath, Map<String, String> query) throws InterruptedException {
        String[] p = rawPath.split("/");
        // Only GET publishes match here, while PubNub also takes POST publishes; those fall
        // through to StubServer's 404.
        if ("GET".equals(method) && p.length == 8 && p[1].equals("publish") && p[4].equals("0") && p[6].equals("0")) {
            if (!decode(p[2]).equals(publishKey) || !decode(p[3]).equals(subscribeKey)) {
                JsonArray error = new JsonArray();
                error.add(0);
                error.add("Invalid Key");
                error.add(String.valueOf(currentTimetoken()));
                return StubServer.Reply.json(400, error);
            }
            JsonElement payload = JsonParser.parseString(decode(p[7]));
            long timetoken = relay(decode(p[5]), payload, query.getOrDefault("uuid", ""));
            JsonArray sent = new JsonArray();
            sent.add(1);
            sent.add("Sent");
            sent.add(String.valueOf(timetoken));
            return StubServer.Reply.json(200, sent);
        }
        if ("GET".equals(method) && p.length == 6 && p[1].equals("v2") && p[2].equals("subscribe") && p[5].equals("0")) {
            if (!decode(p[3]).equals(subscribeKey)) {
                JsonObject error = new JsonObject();
                error.addProperty("status", 400);
                error.addProperty("error", true);
                error.addProperty("message", "Invalid Subscribe Key");
                return StubServer.Reply.json(400, error);
            }
            List<String> channels = Arrays.asList(decode(p[4]).split(","));
            String tt = query.get("tt");
            if (tt != null && !tt.equals("0")) listening.add(query.getOrDefault("uuid", ""));
            return StubServer.Reply.json(200, subscribe(channels, tt == null ? 0 : Long.parseLong(tt)));
        }
        // PubNub's other endpoints, such as presence leave and heartbeat, are not served here:
        // they reach StubServer's router and get its 404.
        return null;
    }

    synchronized void stop() {
        stopped = true;
        notifyAll();
    }

    private synchronized long relay(String channel, JsonElement payload, String publisher) {
        long timetoken = Math.max(System.currentTimeMillis() * 10_000, lastTimetoken + 1);
        lastTimetoken = timetoken;
        JsonObject entry = new JsonObject();
        entry.addProperty("channel", channel);
        entry.addProperty("timetoken", timetoken);
        entry.addProperty("publisher", publisher);
        entry.add("payload", payload);
        published.add(entry);
        notifyAll();
        return timetoken;
    }

    private synchronized long currentTimetoken() {
        return Math.max(System.currentTimeMillis() * 10_000, lastTimetoken);
    }

    private synchronized JsonObject subscribe(List<String> channels, long tt) throws InterruptedException {
        if (tt == 0) return envelope(currentTimetoken(), new ArrayList<>());
        long deadline = System.currentTimeMillis() + LONG_POLL_MILLIS;
        while (!stopped) {
            List<JsonObject> found = new ArrayList<>();
            long newest = tt;
            for (JsonObject entry : published) {
                long timetoken = entry.get("timetoken").getAsLong();
                if (timetoken > tt && channels.contains(entry.get("channel").getAsString())) {
                    found.add(entry);
                    newest = Math.max(newest, timetoken);
                }
            }
            if (!found.isEmpty()) return envelope(newest, found);
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) break;
            wait(left);
        }
        return envelope(tt, new ArrayList<>());
    }

    private JsonObject envelope(long timetoken, List<JsonObject> entries) {
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(timetoken));
        t.addProperty("r", 1);
        JsonArray m = new JsonArray();
        for (JsonObject entry : entries) {
            JsonObject p = new JsonObject();
            p.addProperty("t", String.valueOf(entry.get("timetoken").getAsLong()));
            p.addProperty("r", 1);
            JsonObject message = new JsonObject();
            message.addProperty("a", "1");
            message.addProperty("f", 0);
            message.addProperty("i", entry.get("publisher").getAsString());
            message.add("p", p);
            message.addProperty("k", subscribeKey);
            message.addProperty("c", entry.get("channel").getAsString());
            message.add("d", entry.get("payload"));
            message.addProperty("b", entry.get("channel").getAsString());
            m.add(message);
        }
        JsonObject envelope = new JsonObject();
        envelope.add("t", t);
        envelope.add("m", m);
        return envelope;
    }

    // PubNub's message encryption: AES-256-CBC, the key being the first 32 hex digits of the
    // SHA-256 of the cipher key, a fixed IV, and base64 text.
    private String crypt(int mode, String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cipherKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            SecretKeySpec key = new SecretKeySpec(hex.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec("0123456789012345".getBytes(StandardCharsets.UTF_8)));
            if (mode == Cipher.ENCRYPT_MODE) {
                return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            }
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // A path segment as sent: "+" is a literal plus, not a space.
    private static String decode(String segment) {
        return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
