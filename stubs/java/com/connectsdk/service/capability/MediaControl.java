// Part of the Connect SDK replacement (not served by any registry): media playback state.
package com.connectsdk.service.capability;

public interface MediaControl extends CapabilityMethods {
    enum PlayStateStatus {
        Unknown
    }
}
