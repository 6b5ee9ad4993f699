/*
 * Holds app-wide constants as static fields: support contact details, store and web page
 * addresses, and a notification id.
 */
package com.elvitec.universalremote.common;

import com.dexprotector.annotations.StringEncryption;

public class Common {
    @StringEncryption
    public static final String SUPPORT_EMAIL_ADDRESS = "support@remote-app.example";
    @StringEncryption
    public static final String SUPPORT_EMAIL_SUBJECT = "Support Remote TVS Android";
    /**
     * Unlike the other fields here, this one is not final, so any code can reassign it.
     */
    public static String NOTIFICATION_ID_APP = "n_app_01";
    @StringEncryption
    public static final String URL_TWITTER = "https://twitter.com/remoteapp?lang=en";
    /**
     * Both store prefixes end with the id query key, so a package name must be appended to form a
     * full link.
     */
    @StringEncryption
    public static final String PLAY_STORE_LINK_APP = "market://details?id=";
    @StringEncryption
    public static final String PLAY_STORE_LINK_WEB = "https://play.google.com/store/apps/details?id=";
    @StringEncryption
    public static final String URL_PRIVACY_POLICY = "https://help.remote-app.example/hc/en-us/articles/115004519909-Privacy-Policy";
    @StringEncryption
    public static final String URL_HELP_CENTER = "https://help.remote-app.example/hc/en-us/categories/13088706443665-Universal-Remote-Control";
    @StringEncryption
    public static final String URL_HELP_CENTER_ANDROID_TV = "https://help.remote-app.example/hc/en-us/articles/13088898319249-Google-TV-the-app-is-not-responding";
    /**
     * This is a format string with one positional argument: String.format puts the given value
     * where %1$s sits in the path.
     */
    @StringEncryption
    public static final String URL_CHANNELS_ICON = "https://channels.liveconnect.pro/%1$s?apikey=YOUR_API_KEY";
}
