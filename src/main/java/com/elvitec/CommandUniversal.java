package com.elvitec;

import android.util.Base64;
import android.view.KeyEvent;

import com.amazon_adb.AdbUtils;
import com.brimevo.AndroidTvConnectManager;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.samsung.WebSocketSamsung;
import com.connectsdk.samsung.crypto.AES2;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.KeyControl.KeyCode;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.hisensetv.HisenseTvConnectManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every key the remote, the widget and the worker send, with its name in each TV's protocol: the
 * Samsung key name, the Connect SDK key (Roku ECP, LG webOS and Netcast), the Android key code
 * (Android TV, Fire TV over ADB) and the VIDAA key name (Hisense). The sendXxx methods press the
 * key on one kind of TV; where the caller passes an assigned TV, volume and mute go to that TV.
 */
public enum CommandUniversal {
    KEY_0("KEY_0", KeyCode.NUM_0, KeyEvent.KEYCODE_0, "KEY_0"),
    KEY_1("KEY_1", KeyCode.NUM_1, KeyEvent.KEYCODE_1, "KEY_1"),
    KEY_2("KEY_2", KeyCode.NUM_2, KeyEvent.KEYCODE_2, "KEY_2"),
    KEY_3("KEY_3", KeyCode.NUM_3, KeyEvent.KEYCODE_3, "KEY_3"),
    KEY_4("KEY_4", KeyCode.NUM_4, KeyEvent.KEYCODE_4, "KEY_4"),
    KEY_5("KEY_5", KeyCode.NUM_5, KeyEvent.KEYCODE_5, "KEY_5"),
    KEY_6("KEY_6", KeyCode.NUM_6, KeyEvent.KEYCODE_6, "KEY_6"),
    KEY_7("KEY_7", KeyCode.NUM_7, KeyEvent.KEYCODE_7, "KEY_7"),
    KEY_8("KEY_8", KeyCode.NUM_8, KeyEvent.KEYCODE_8, "KEY_8"),
    KEY_9("KEY_9", KeyCode.NUM_9, KeyEvent.KEYCODE_9, "KEY_9"),
    KEY_MINUS("KEY_PLUS100", KeyCode.DASH, KeyEvent.KEYCODE_MINUS, "KEY_DASH"),
    KEY_UP("KEY_UP", KeyCode.UP, KeyEvent.KEYCODE_DPAD_UP, "KEY_UP"),
    KEY_DOWN("KEY_DOWN", KeyCode.DOWN, KeyEvent.KEYCODE_DPAD_DOWN, "KEY_DOWN"),
    KEY_LEFT("KEY_LEFT", KeyCode.LEFT, KeyEvent.KEYCODE_DPAD_LEFT, "KEY_LEFT"),
    KEY_RIGHT("KEY_RIGHT", KeyCode.RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, "KEY_RIGHT"),
    KEY_ENTER("KEY_ENTER", KeyCode.ENTER, KeyEvent.KEYCODE_DPAD_CENTER, "KEY_OK"),
    KEY_RETURN("KEY_RETURN", KeyCode.BACK, KeyEvent.KEYCODE_BACK, "KEY_RETURNS"),
    KEY_HOME("KEY_HOME", KeyCode.HOME, KeyEvent.KEYCODE_HOME, "KEY_HOME"),
    KEY_EXIT("KEY_EXIT", KeyCode.EXIT, KeyEvent.KEYCODE_ESCAPE, "KEY_EXIT"),
    KEY_SETTINGS("KEY_MENU", KeyCode.MENU, KeyEvent.KEYCODE_SETTINGS, "KEY_MENU"),
    KEY_GUIDE("KEY_GUIDE", KeyCode.GUIDE, KeyEvent.KEYCODE_GUIDE, "KEY_EPG"),
    KEY_RED("KEY_RED", KeyCode.RED, KeyEvent.KEYCODE_PROG_RED, "KEY_RED"),
    KEY_GREEN("KEY_GREEN", KeyCode.GREEN, KeyEvent.KEYCODE_PROG_GREEN, "KEY_GREEN"),
    KEY_YELLOW("KEY_YELLOW", KeyCode.YELLOW, KeyEvent.KEYCODE_PROG_YELLOW, "KEY_YELLOW"),
    KEY_BLUE("KEY_CYAN", KeyCode.BLUE, KeyEvent.KEYCODE_PROG_BLUE, "KEY_BLUE"),
    KEY_CH_UP("KEY_CHUP", KeyCode.CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_UP, "KEY_CHANNELUP"),
    KEY_CH_DOWN("KEY_CHDOWN", KeyCode.CHANNEL_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN, "KEY_CHANNELDOWN"),
    KEY_CH_LIST("KEY_CH_LIST", KeyCode.CHANNEL_LIST, KeyEvent.KEYCODE_TV_CONTENTS_MENU, "KEY_CHANNELLIST"),
    KEY_PRECH("KEY_PRECH", KeyCode.PREVIOUS_CHANNEL, KeyEvent.KEYCODE_LAST_CHANNEL, "KEY_LASTCHANNEL"),
    KEY_VOLUP("KEY_VOLUP", KeyCode.VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, "KEY_VOLUMEUP"),
    KEY_VOLDOWN("KEY_VOLDOWN", KeyCode.VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, "KEY_VOLUMEDOWN"),
    KEY_MUTE("KEY_MUTE", KeyCode.MUTE, KeyEvent.KEYCODE_VOLUME_MUTE, "KEY_MUTE"),
    KEY_PLAY("KEY_PLAY", KeyCode.PLAY, KeyEvent.KEYCODE_MEDIA_PLAY, "KEY_PLAY"),
    KEY_PAUSE("KEY_PAUSE", KeyCode.PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE, "KEY_PAUSE"),
    KEY_POWER("KEY_POWER", KeyCode.POWER, KeyEvent.KEYCODE_POWER, "KEY_POWER"),
    KEY_POWEROFF("KEY_POWEROFF", KeyCode.POWER, KeyEvent.KEYCODE_POWER, "KEY_POWER"),
    // Samsung holds or repeats the power key for these (WebSocketSamsung.write); elsewhere they
    // are the power key.
    KEY_POWER_LONG("KEY_POWER", KeyCode.POWER, KeyEvent.KEYCODE_POWER, "KEY_POWER"),
    KEY_POWER_HARD_REBOOT("KEY_POWER", KeyCode.POWER, KeyEvent.KEYCODE_POWER, "KEY_POWER"),
    KEY_WIDGET_POWER("KEY_POWER", KeyCode.POWER, KeyEvent.KEYCODE_POWER, "KEY_POWER"),
    KEY_WIDGET_POWER_LONG("KEY_POWER", KeyCode.POWER, KeyEvent.KEYCODE_POWER, "KEY_POWER");

    private final String samsung;
    private final KeyCode keyCode;
    private final int androidKeyCode;
    private final String vidaa;

    CommandUniversal(String samsung, KeyCode keyCode, int androidKeyCode, String vidaa) {
        this.samsung = samsung;
        this.keyCode = keyCode;
        this.androidKeyCode = androidKeyCode;
        this.vidaa = vidaa;
    }

    /**
     * The Samsung key name, e.g. KEY_CHUP.
     */
    public String getCommand() {
        return samsung;
    }

    /**
     * The 2016+ Samsung remote-control websocket message that clicks the key.
     */
    public String getCommandNew() {
        return remoteKey("Click");
    }

    public String getCommandNewPress() {
        return remoteKey("Press");
    }

    public String getCommandNewRelease() {
        return remoteKey("Release");
    }

    private String remoteKey(String cmd) {
        try {
            JSONObject params = new JSONObject();
            params.put("Cmd", cmd);
            params.put("DataOfCmd", samsung);
            params.put("Option", "false");
            params.put("TypeOfRemote", "SendRemoteKey");
            return new JSONObject().put("method", "ms.remote.control").put("params", params).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The socket.io frame that clicks the key on an H/J Samsung TV: a callCommon event whose body is
     * the SendRemoteKey request, AES-encrypted with the session key (Base64) and written as unsigned
     * decimals, "[n,n,...]".
     */
    public String getCommandJH(String duid, String aesKey, String sessionId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("plugin", "RemoteControl");
        body.put("param1", duid);
        body.put("param2", "Click");
        body.put("param3", samsung);
        body.put("param4", "false");
        body.put("api", "SendRemoteKey");
        body.put("version", "1.000");
        JSONObject request = new JSONObject().put("method", "POST").put("body", body);
        byte[] encrypted = AES2.encryptECBv2(Base64.decode(aesKey, Base64.DEFAULT), request.toString(), "AES/ECB/PKCS5Padding");
        StringBuilder bytes = new StringBuilder("[");
        for (int i = 0; i < encrypted.length; i++) {
            bytes.append(i > 0 ? "," : "").append(encrypted[i] & 0xff);
        }
        JSONObject args = new JSONObject().put("Session_Id", Integer.parseInt(sessionId)).put("body", bytes.append("]").toString());
        return "5::/com.samsung.companion:" + new JSONObject().put("name", "callCommon").put("args", new JSONArray().put(args));
    }

    public void sendTizen(boolean isTvOn, WebSocketSamsung webSocketSamsung) {
        webSocketSamsung.write(this);
    }

    /**
     * LG webOS and Netcast: the Connect SDK key of the TV's service.
     */
    public void sendWebOs(boolean isTvOn, ConnectableDevice device) {
        sendKey(device);
    }

    /**
     * For a Roku TV tv is the Roku itself; for a stick it is the assigned TV, or null.
     */
    public void sendRoku(boolean isTvOn, ConnectableDevice roku, ConnectableDevice tv) {
        if (isVolume() && tv != null) {
            sendVolume(tv);
        } else {
            sendKey(roku);
        }
    }

    public void sendAndroidTv(boolean isTvOn, AndroidTvConnectManager androidTvConnectManager, ConnectableDevice tv) {
        if (isVolume() && tv != null) {
            sendVolume(tv);
        } else {
            androidTvConnectManager.sendKeyEvent(androidKeyCode);
        }
    }

    public void sendFireTv(boolean isTvOn, AdbUtils adbUtils, ConnectableDevice tv) {
        if (isVolume() && tv != null) {
            sendVolume(tv);
        } else {
            adbUtils.sendKey(androidKeyCode);
        }
    }

    public void sendHisenseVidaa(boolean isTvOn, HisenseTvConnectManager hisenseTvConnectManager) {
        hisenseTvConnectManager.sendKey(vidaa);
    }

    private boolean isVolume() {
        return this == KEY_VOLUP || this == KEY_VOLDOWN || this == KEY_MUTE;
    }

    private void sendKey(ConnectableDevice device) {
        KeyControl keyControl = device.getCapability(KeyControl.class);
        if (keyControl != null) {
            keyControl.sendKeyCode(keyCode, null);
        }
    }

    /**
     * Through the TV's volume service where it has one (mute toggles the state it reports), else
     * as its key.
     */
    private void sendVolume(ConnectableDevice tv) {
        final VolumeControl volumeControl = tv.getCapability(VolumeControl.class);
        if (volumeControl == null) {
            sendKey(tv);
        } else if (this == KEY_VOLUP) {
            volumeControl.volumeUp(null);
        } else if (this == KEY_VOLDOWN) {
            volumeControl.volumeDown(null);
        } else {
            volumeControl.getMute(new VolumeControl.MuteListener() {
                @Override
                public void onSuccess(Boolean mute) {
                    volumeControl.setMute(!mute, null);
                }

                @Override
                public void onError(ServiceCommandError error) {
                }
            });
        }
    }
}
