/*
 * Holds the address of an Amazon apps JSON list and the base address it sits under.
 */
package com.elvitec.universalremote.common;

import com.dexprotector.annotations.StringEncryption;

public class CommonAmazon {
    @StringEncryption
    public static final String URL_APPS = "https://remote-assets.example/AmazonApps.json";
    @StringEncryption
    public static final String URL_BASE = "https://remote-assets.example";
}
