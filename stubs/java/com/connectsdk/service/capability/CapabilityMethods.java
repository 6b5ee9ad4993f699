// Part of the Connect SDK replacement (not served by any registry): the common type of the
// capabilities a device service offers.
package com.connectsdk.service.capability;

public interface CapabilityMethods {
}
