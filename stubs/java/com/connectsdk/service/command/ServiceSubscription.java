// Part of the Connect SDK replacement (not served by any registry): a running subscription to a
// TV's state, ended by unsubscribe().
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
    void unsubscribe();
}
