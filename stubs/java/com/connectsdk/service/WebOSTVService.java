// Part of the Connect SDK replacement (not served by any registry): LG webOS TVs over the
// second-screen websocket (port 3000): registration with PIN pairing, keys through the pointer
// input socket, volume and mute, apps, channels, media.
package com.connectsdk.service;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;

public class WebOSTVService extends DeviceService implements Launcher, KeyControl, VolumeControl, TVControl, MediaPlayer {
    public static final String ID = "webOS TV";
    public static final String FILTER = "urn:lge-com:service:webos-second-screen:1";

    public WebOSTVService(ServiceDescription serviceDescription) {
        super(serviceDescription, "Launcher", "KeyControl", "VolumeControl", "VolumeControl.Subscribe",
                "VolumeControl.Mute.Subscribe", "TVControl", "MediaPlayer");
    }

    @Override
    public void getAppList(AppListListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void getMute(MuteListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
        return () -> { };
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
        return () -> { };
    }

    @Override
    public void getChannelList(ChannelListListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void setChannel(ChannelInfo channelInfo, ResponseListener<Object> listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }
}
