/*
 * Hands a URL to whichever app handles ACTION_VIEW; the activity and URL are fixed when the object
 * is built, and show opens the page.
 */
package com.elvitec.universalremote.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a web page in the browser.
 */
public class ChromeCustomTab {

    private final Activity activity;
    private final String url;

    public ChromeCustomTab(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void show() {
        try {
            // If no installed app can view the URI, startActivity throws
            // ActivityNotFoundException, and show then returns quietly with nothing opened.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignore) {
            // no browser: nothing opens
        }
    }
}
