// Part of the Connect SDK replacement (not served by any registry): a result callback.
package com.connectsdk.service.capability.listeners;

public interface ResponseListener<T> extends ErrorListener {
    void onSuccess(T object);
}
