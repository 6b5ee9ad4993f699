// Part of the Connect SDK replacement (not served by any registry): an app or media started on a TV.
package com.connectsdk.service.sessions;

public class LaunchSession {
}
