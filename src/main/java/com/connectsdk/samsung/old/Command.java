package com.connectsdk.samsung.old;

import com.connectsdk.samsung.crypto.AES2;

import org.json.JSONArray;
import org.json.JSONObject;

import android.util.Base64;

/**
 * Keys that the Samsung code sends by name: over TCP 55000 to pre-2014 TVs (RequestBuilder) and,
 * encrypted, over the socket.io connection of H/J TVs (getCommandJH).
 */
public enum Command {
    KEY_POWER,
    KEY_POWEROFF;

    /**
     * The socket.io frame that presses this key on an H/J TV: a callCommon event whose body is the
     * SendRemoteKey request, AES-encrypted with the session key (Base64) and written as unsigned
     * decimals, "[n,n,...]", like the other H/J messages.
     */
    public String getCommandJH(String duid, String aesKey, String sessionId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("plugin", "RemoteControl");
        body.put("param1", duid);
        body.put("param2", "Click");
        body.put("param3", name());
        body.put("param4", "false");
        body.put("api", "SendRemoteKey");
        body.put("version", "1.000");
        JSONObject request = new JSONObject();
        request.put("method", "POST");
        request.put("body", body);

        byte[] encrypted = AES2.encryptECBv2(Base64.decode(aesKey, Base64.DEFAULT), request.toString(), "AES/ECB/PKCS5Padding");
        StringBuilder bytes = new StringBuilder("[");
        for (int i = 0; i < encrypted.length; i++) {
            if (i > 0) bytes.append(",");
            bytes.append(encrypted[i] & 0xff);
        }
        bytes.append("]");

        JSONObject args = new JSONObject();
        args.put("Session_Id", Integer.parseInt(sessionId));
        args.put("body", bytes.toString());
        JSONObject event = new JSONObject();
        event.put("name", "callCommon");
        event.put("args", new JSONArray().put(args));
        return "5::/com.samsung.companion:" + event;
    }
}
