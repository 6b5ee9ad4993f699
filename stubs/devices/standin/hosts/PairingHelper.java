package standin.hosts;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the H/J pairing helper (remote.pairhub.example/pairing?pairingId=..&resource=..),
 * served by Hosts. It stands between the app and the stand-in H/J TV (standin.samsung), which
 * checks the same messages with the PIN it shows:
 * ServerHello (body: the PIN as a JSON string) answers the TV's step-1 URL template and the
 * server hello, an HMAC of the pairing id keyed with the PIN; ClientHello (the TV's generator:
 * its nonce and an HMAC proving the same PIN) is checked and its nonce kept; ServerAck answers
 * the step-2 URL template and the server ack; ClientAck (the TV's ack, keyed with the session
 * key) is checked; Session then answers the session key, Base64, that the TV derived too.
 * Any step out of order, or a message that doesn't check, is refused.
 */
public class PairingHelper {
    private static final String STEP_URL = "http://{IpOfTv}:8080/ws/pairing?step=%d&app_id=com.samsung.companion&device_id={SameIdOfYourChoice}";

    static class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static class Pairing {
        String pin;
        String nonce;
        byte[] key;
    }

    private final Map<String, Pairing> pairings = new HashMap<>();

    synchronized Reply answer(String pairingId, String resource, String body) throws Exception {
        if (pairingId == null || resource == null) return new Reply(400, "{\"error\":\"pairingId and resource are needed\"}");
        String value = body.isEmpty() ? null : JsonParser.parseString(body).getAsString();
        Pairing pairing = pairings.get(pairingId);
        switch (resource) {
            case "ServerHello":
                if (value == null) return new Reply(400, "{\"error\":\"no PIN\"}");
                pairing = new Pairing();
                pairing.pin = value;
                pairings.put(pairingId, pairing);
                return step(1, mac(value, "ServerHello:" + pairingId));
            case "ClientHello":
                if (pairing == null || value == null || value.length() < 32) return new Reply(409, "{\"error\":\"no server hello\"}");
                String nonce = value.substring(0, 32);
                if (!value.equals(clientHello(pairing.pin, pairingId, nonce))) return new Reply(403, "{\"error\":\"client hello does not match the PIN\"}");
                pairing.nonce = nonce;
                return new Reply(200, "{}");
            case "ServerAck":
                if (pairing == null || pairing.nonce == null) return new Reply(409, "{\"error\":\"no client hello\"}");
                return step(2, mac(pairing.pin, "ServerAck:" + pairingId + ":" + pairing.nonce));
            case "ClientAck":
                if (pairing == null || pairing.nonce == null) return new Reply(409, "{\"error\":\"no client hello\"}");
                byte[] key = sessionKey(pairing.pin, pairingId, pairing.nonce);
                if (!mac(key, "ClientAck:" + pairingId).equals(value)) return new Reply(403, "{\"error\":\"client ack does not match\"}");
                pairing.key = key;
                return new Reply(200, "{}");
            case "Session":
                if (pairing == null || pairing.key == null) return new Reply(409, "{\"error\":\"no client ack\"}");
                pairings.remove(pairingId);
                JsonObject session = new JsonObject();
                session.addProperty("key", Base64.getEncoder().encodeToString(pairing.key));
                return new Reply(200, session.toString());
            default:
                return new Reply(400, "{\"error\":\"unknown resource\"}");
        }
    }

    private static Reply step(int step, String data) {
        JsonObject hello = new JsonObject();
        hello.addProperty("url", String.format(STEP_URL, step));
        hello.addProperty("data", data);
        return new Reply(200, hello.toString());
    }

    /** The TV's client hello: its nonce (32 hex digits) and an HMAC of it keyed with the PIN. */
    public static String clientHello(String pin, String pairingId, String nonce) throws Exception {
        return nonce + mac(pin, "ClientHello:" + pairingId + ":" + nonce);
    }

    /** The AES-128 session key both sides derive once the PIN checked: SHA-256(PIN:id:nonce). */
    public static byte[] sessionKey(String pin, String pairingId, String nonce) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((pin + ":" + pairingId + ":" + nonce).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(hash, 16);
    }

    public static String mac(String key, String text) throws Exception {
        return mac(key.getBytes(StandardCharsets.UTF_8), text);
    }

    public static String mac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
