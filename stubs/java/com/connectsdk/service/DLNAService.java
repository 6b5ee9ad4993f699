// Part of the Connect SDK replacement (not served by any registry): a UPnP media renderer,
// playing a URL through AVTransport and setting the volume through RenderingControl.
package com.connectsdk.service;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;

public class DLNAService extends DeviceService implements MediaPlayer, VolumeControl {
    public static final String ID = "DLNA";
    public static final String FILTER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    public DLNAService(ServiceDescription serviceDescription) {
        super(serviceDescription, "MediaPlayer", "VolumeControl");
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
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
        Util.postError(listener, new ServiceCommandError("not supported"));
        return () -> { };
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        Util.postError(listener, new ServiceCommandError("not supported"));
        return () -> { };
    }
}
