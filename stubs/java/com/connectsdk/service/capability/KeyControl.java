// Part of the Connect SDK replacement (not served by any registry): the remote's keys, each sent
// in the TV's own protocol. A key the TV has no equivalent for ends in onError.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface KeyControl extends CapabilityMethods {
    enum KeyCode {
        NUM_0, NUM_1, NUM_2, NUM_3, NUM_4, NUM_5, NUM_6, NUM_7, NUM_8, NUM_9, DASH,
        UP, DOWN, LEFT, RIGHT, ENTER, BACK, HOME, EXIT, MENU, GUIDE,
        RED, GREEN, YELLOW, BLUE,
        CHANNEL_UP, CHANNEL_DOWN, CHANNEL_LIST, PREVIOUS_CHANNEL,
        VOLUME_UP, VOLUME_DOWN, MUTE, PLAY, PAUSE, POWER
    }

    /** listener may be null. */
    void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener);
}
