/*
 * Tracks the activity's orientation, screen width and night mode so that configuration changes can
 * be classified. The constructor takes a snapshot of these values, and the activity has to forward
 * its configuration changes to onConfigurationChanged. That method compares each change with the
 * snapshot and broadcasts a screen refresh when the layout class from getScreenConfig changes.
 * When the system night mode differs from the starting one, it relaunches ActivityMain without
 * animation, unless setUserThemeChange(true) was called first.
 */
package com.elvitec.universalremote.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.common.CommonBroadcast;

public class UtilsConfiguration {
    private final String TAG                  = "ConfigurationUtils";
    private final Activity activity;
    private       int    screenWidthDp;
    /**
     * Night mode at construction, as "night", "day" or "none". It is compared with the current
     * mode but never updated, because a mismatch ends this activity.
     */
    private       String modeNight;
    /**
     * The last layout class computed by getScreenConfig, such as "phone" or "-sw600dp-land".
     */
    private       String screenConfig;
    private       int    previousTheme;
    private       int    previousOrientation;
    /**
     * While this is true, onConfigurationChanged skips the night mode check and the relaunch.
     */
    private       boolean isUserThemeChange;

    public static final String PHONE           = "phone";
    public static final String TABLET_7_PORTRAIT = "-sw600dp";
    public static final String TABLET_7_LANDSCAPE = "-sw600dp-land";
    public static final String TABLET_10_PORTRAIT = "-sw720dp";
    public static final String TABLET_10_LANDSCAPE = "-sw720dp-land";

    public UtilsConfiguration(Activity activity) {
        this.activity = activity;

        this.isUserThemeChange = false;
        this.previousTheme = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (this.previousTheme) {
            case Configuration.UI_MODE_NIGHT_YES -> this.modeNight = "night";
            case Configuration.UI_MODE_NIGHT_NO -> this.modeNight = "day";
            default -> this.modeNight = "none";
        }

        this.previousOrientation = activity.getResources().getConfiguration().orientation;
        this.screenWidthDp = this.activity.getResources().getConfiguration().screenWidthDp;
        this.screenConfig = this.getScreenConfig(this.screenWidthDp, this.previousOrientation);
    }

    public boolean isPortrait() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A width of 800 in landscape gives "-sw720dp-land" and 650 in portrait gives "-sw600dp".
     * Anything under 600 gives "phone" with the orientation suffix dropped, so a phone layout
     * never tells orientations apart. Tablet results equal the matching TABLET_* constants.
     */
    public String getScreenConfig(int screenWidthDp, int orientation) {
        String screenType        = UtilsConfiguration.PHONE;
        String screenOrientation = "";

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenOrientation = "-land";
        }
        if (screenWidthDp >= 720) {
            screenType = UtilsConfiguration.TABLET_10_PORTRAIT;
        } else if (screenWidthDp >= 600) {
            screenType = UtilsConfiguration.TABLET_7_PORTRAIT;
        } else {
            screenType = UtilsConfiguration.PHONE;
            screenOrientation = "";
        }
        Log.i("DEBUG", "getScreenConfig: " + screenType + screenOrientation);

        return screenType.concat(screenOrientation);
    }

    public void onConfigurationChanged(Configuration configuration) {
        int orientation = configuration.orientation;
        if (this.previousOrientation != orientation) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.i(TAG, "landscape");
            } else {
                Log.i(TAG, "portrait");
            }
            this.previousOrientation = orientation;
        }

        int newScreenWidthDp = configuration.screenWidthDp;
        if (this.screenWidthDp != newScreenWidthDp) {
            this.screenWidthDp = configuration.screenWidthDp;
        }

        // Uses the stored orientation and width, which were brought up to date just above.
        String newScreenConfig = this.getScreenConfig(this.screenWidthDp, this.previousOrientation);
        // The refresh broadcast is sent only when the layout class changes. Rotating a phone, or
        // changing width within one class, sends nothing.
        if (!this.screenConfig.equals(newScreenConfig)) {
            CommonBroadcast.refreshScreen(this.activity);
            this.screenConfig = newScreenConfig;
        }

        if (!this.isUserThemeChange) {
            // Night mode is read from the activity's current resources rather than from the
            // configuration passed in.
            int     currentTheme = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            String  mode         = "none";
            switch (currentTheme) {
                case Configuration.UI_MODE_NIGHT_YES -> mode = "night";
                case Configuration.UI_MODE_NIGHT_NO -> mode = "day";
                default -> mode = "none";
            }

            if (!mode.equals(this.modeNight)) {
                // A new ActivityMain is started and this activity is finished, with transitions
                // disabled, so the UI is rebuilt under the other theme.
                Intent intent = new Intent(activity, ActivityMain.class).setFlags(
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                );
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);
                activity.finish();
            }
        }
    }

    public String getScreenConfig() {
        return this.screenConfig;
    }

    public void setUserThemeChange(boolean userThemeChange) {
        isUserThemeChange = userThemeChange;
    }
}
