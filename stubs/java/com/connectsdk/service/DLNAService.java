// Part of the Connect SDK replacement (not served by any registry): a UPnP media renderer,
// playing a URL through AVTransport and setting the volume through RenderingControl (SOAP).
package com.connectsdk.service;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DLNAService extends DeviceService implements MediaPlayer, VolumeControl {
    public static final String ID = "DLNA";
    public static final String FILTER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final Pattern SERVICE = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL);

    public DLNAService(ServiceDescription serviceDescription) {
        super(serviceDescription, "MediaPlayer", "VolumeControl");
    }

    @Override
    public void playMedia(final MediaInfo mediaInfo, boolean shouldLoop, final LaunchListener listener) {
        Util.runInBackground(() -> {
            try {
                String mime = mediaInfo.getMimeType() == null ? "" : mediaInfo.getMimeType();
                String upnpClass = mime.startsWith("image") ? "object.item.imageItem"
                        : mime.startsWith("audio") ? "object.item.audioItem" : "object.item.videoItem";
                String metadata = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                        + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                        + "<item id=\"1000\" parentID=\"0\" restricted=\"0\">"
                        + "<dc:title>" + escape(mediaInfo.getTitle()) + "</dc:title>"
                        + "<dc:description>" + escape(mediaInfo.getDescription()) + "</dc:description>"
                        + "<res protocolInfo=\"http-get:*:" + escape(mime) + ":*\">" + escape(mediaInfo.getUrl()) + "</res>"
                        + "<upnp:class>" + upnpClass + "</upnp:class></item></DIDL-Lite>";
                soap(AV_TRANSPORT, "SetAVTransportURI", "<CurrentURI>" + escape(mediaInfo.getUrl()) + "</CurrentURI>"
                        + "<CurrentURIMetaData>" + escape(metadata) + "</CurrentURIMetaData>");
                soap(AV_TRANSPORT, "Play", "<Speed>1</Speed>");
                Util.postSuccess(listener, new MediaLaunchObject());
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("DLNA play failed", e));
            }
        });
    }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        changeVolume(1, listener);
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        changeVolume(-1, listener);
    }

    private void changeVolume(final int step, final ResponseListener<Object> listener) {
        Util.runInBackground(() -> {
            try {
                int volume = Integer.parseInt(value(soap(RENDERING_CONTROL, "GetVolume", "<Channel>Master</Channel>"), "CurrentVolume"));
                volume = Math.max(0, Math.min(100, volume + step));
                soap(RENDERING_CONTROL, "SetVolume", "<Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>");
                Util.postSuccess(listener, null);
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("DLNA volume failed", e));
            }
        });
    }

    @Override
    public void setMute(final boolean isMute, final ResponseListener<Object> listener) {
        Util.runInBackground(() -> {
            try {
                soap(RENDERING_CONTROL, "SetMute", "<Channel>Master</Channel><DesiredMute>" + (isMute ? 1 : 0) + "</DesiredMute>");
                Util.postSuccess(listener, null);
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("DLNA mute failed", e));
            }
        });
    }

    @Override
    public void getMute(final MuteListener listener) {
        Util.runInBackground(() -> {
            try {
                String mute = value(soap(RENDERING_CONTROL, "GetMute", "<Channel>Master</Channel>"), "CurrentMute");
                Util.postSuccess(listener, "1".equals(mute) || "true".equalsIgnoreCase(mute));
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("DLNA mute failed", e));
            }
        });
    }

    /** UPnP eventing is not followed; the device does not list the subscribe capabilities. */
    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        // Connect SDK's own DLNAService follows volume and mute changes through UPnP event
        // subscriptions. This stub only reports an error to the listener and returns a
        // subscription whose unsubscribe does nothing.
        Util.postError(listener, new ServiceCommandError("DLNA volume subscription not supported"));
        return () -> { };
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        Util.postError(listener, new ServiceCommandError("DLNA mute subscription not supported"));
        return () -> { };
    }

    /** Calls one action of a service listed in the description; returns the response body. */
    private String soap(String serviceType, String action, String arguments) throws java.io.IOException {
        String controlURL = null;
        Matcher matcher = SERVICE.matcher(serviceDescription.getLocationXML() == null ? "" : serviceDescription.getLocationXML());
        while (matcher.find()) {
            if (serviceType.equals(value(matcher.group(1), "serviceType"))) {
                controlURL = value(matcher.group(1), "controlURL");
            }
        }
        if (controlURL == null) {
            throw new java.io.IOException("no " + serviceType + " on this renderer");
        }
        String path = URI.create(serviceDescription.getLocationPath()).resolve(URI.create(controlURL)).getRawPath();
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + serviceType + "\"><InstanceID>0</InstanceID>" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>";
        Map<String, String> headers = new HashMap<>();
        headers.put("SOAPACTION", "\"" + serviceType + "#" + action + "\"");
        Util.Response response = Util.http("POST", getBaseUrl() + path, "text/xml; charset=\"utf-8\"", body, headers);
        if (response.code != 200) {
            throw new java.io.IOException(action + ": HTTP " + response.code);
        }
        return response.body;
    }

    private static String value(String xml, String tag) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + tag + "[^>]*>(.*?)</(?:\\w+:)?" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
