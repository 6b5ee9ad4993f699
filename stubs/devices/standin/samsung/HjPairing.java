package standin.samsung;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import standin.hosts.PairingHelper;

/**
 * The stand-in H/J TV's PIN page and pairing steps on 8080. POST /ws/apps/CloudPINPage shows a
 * new four-digit PIN (printed; getPin() is what the screen shows) and DELETE .../run hides it.
 * /ws/pairing step 0 starts a pairing for device_id; step 1 checks the server hello against the
 * PIN and answers the client hello; step 2 checks the server ack, derives the session key and
 * answers the client ack with a new session id. The messages are those PairingHelper checks.
 */
class HjPairing {
    private final SamsungTv tv;
    private volatile String pin;
    private volatile boolean pinShown;
    private int requests;
    private int sessions;
    private final Map<String, String> nonces = new HashMap<>();
    private final Map<String, String> requestIds = new HashMap<>();

    HjPairing(SamsungTv tv) {
        this.tv = tv;
    }

    String shownPin() {
        return pinShown ? pin : null;
    }

    NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session, String uri, String body) {
        try {
            Map<String, String> query = session.getParms();
            if (uri.equals("/ws/apps/CloudPINPage")) {
                if (session.getMethod() == NanoHTTPD.Method.POST) {
                    pin = String.format("%04d", tv.random.nextInt(10000));
                    pinShown = true;
                    tv.print("shows PIN " + pin);
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.CREATED, "text/plain", "http://" + tv.address + ":8080/ws/apps/CloudPINPage/run");
                }
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/xml",
                        "<service><name>CloudPINPage</name><state>" + (pinShown ? "running" : "stopped") + "</state></service>");
            }
            if (uri.equals("/ws/apps/CloudPINPage/run") && session.getMethod() == NanoHTTPD.Method.DELETE) {
                pinShown = false;
                tv.print("hides the PIN page");
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", "");
            }
            if (uri.equals("/ws/pairing")) {
                return step(query.get("step"), query.get("device_id"), body);
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "not found");
        } catch (Exception e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private synchronized NanoHTTPD.Response step(String step, String deviceId, String body) throws Exception {
        if (deviceId == null || pin == null) return refuse("no PIN page or device");
        JsonObject authData = new JsonObject();
        authData.addProperty("auth_type", "SPC");
        if ("0".equals(step)) {
            nonces.remove(deviceId);
            authData.addProperty("request_id", "0");
            JsonObject reply = new JsonObject();
            reply.add("auth_data", authData);
            return SamsungTv.json(NanoHTTPD.Response.Status.OK, reply.toString());
        }
        JsonElement request = JsonParser.parseString(body);
        if ("1".equals(step)) {
            if (!PairingHelper.mac(pin, "ServerHello:" + deviceId).equals(find(request, "GeneratorServerHello"))) {
                return refuse("server hello does not match the PIN");
            }
            StringBuilder nonce = new StringBuilder();
            for (int i = 0; i < 4; i++) nonce.append(String.format("%08x", tv.random.nextInt()));
            String requestId = String.valueOf(++requests);
            nonces.put(deviceId, nonce.toString());
            requestIds.put(deviceId, requestId);
            authData.addProperty("request_id", requestId);
            authData.addProperty("GeneratorClientHello", PairingHelper.clientHello(pin, deviceId, nonce.toString()));
        } else if ("2".equals(step)) {
            String nonce = nonces.remove(deviceId);
            if (nonce == null || !requestIds.get(deviceId).equals(find(request, "request_id"))
                    || !PairingHelper.mac(pin, "ServerAck:" + deviceId + ":" + nonce).equals(find(request, "ServerAckMsg"))) {
                return refuse("server ack does not match");
            }
            byte[] key = PairingHelper.sessionKey(pin, deviceId, nonce);
            String sessionId = String.valueOf(++sessions);
            authData.addProperty("request_id", requestIds.get(deviceId));
            authData.addProperty("ClientAckMsg", PairingHelper.mac(key, "ClientAck:" + deviceId));
            authData.addProperty("session_id", sessionId);
            tv.print("paired " + deviceId + ", session " + sessionId);
        } else {
            return refuse("unknown step");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("auth_data", authData.toString());
        return SamsungTv.json(NanoHTTPD.Response.Status.OK, reply.toString());
    }

    private NanoHTTPD.Response refuse(String why) {
        tv.print("refuses: " + why);
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.UNAUTHORIZED, "text/plain", why);
    }

    /** The first string value under this key, at any depth of the request. */
    private static String find(JsonElement element, String key) {
        if (element == null || !element.isJsonObject()) return null;
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            if (entry.getKey().equals(key) && entry.getValue().isJsonPrimitive()) return entry.getValue().getAsString();
            String found = find(entry.getValue(), key);
            if (found != null) return found;
        }
        return null;
    }
}
