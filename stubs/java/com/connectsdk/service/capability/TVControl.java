// Part of the Connect SDK replacement (not served by any registry): a TV's channel list and tuner.
package com.connectsdk.service.capability;

import com.connectsdk.core.ChannelInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;

import java.util.List;

public interface TVControl extends CapabilityMethods {
    void getChannelList(ChannelListListener listener);

    /** listener may be null. */
    void setChannel(ChannelInfo channelInfo, ResponseListener<Object> listener);

    interface ChannelListListener extends ResponseListener<List<ChannelInfo>> {
    }
}
