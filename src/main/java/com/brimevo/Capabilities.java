package com.brimevo;

/**
 * What a v1 TV says it can do (Device.Listener.onCapabilities); the app reads nothing from it.
 */
public class Capabilities {
}
