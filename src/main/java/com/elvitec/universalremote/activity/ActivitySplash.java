/*
 * Shows the splash screen, then decides where the user goes. onCreate sets the orientation and the
 * system bar colours, and restore starts a delayed chain on one main-looper handler. With no saved
 * user devices it opens ActivityConnect in tutorial mode. Premium users go straight to
 * ActivityMain. Others first wait for the app-open manager, ask it for an ad, and poll its status
 * every 500 ms until it reports NO_ADS, then open ActivityMain. The runnableLoad and runnableOpen
 * fields hold those polls so onDestroy can cancel them.
 */
package com.elvitec.universalremote.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.AppOpenManager;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.util.ContextWrapper;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.UtilsScreen;
import com.elvitec.universalremote.util.UtilsSystem;

public class ActivitySplash extends AppCompatActivity {

    private final String TAG = ActivitySplash.class.getSimpleName();

    /**
     * Bound to the main looper, so every delayed step runs on the UI thread, where starting
     * activities and finishing are done.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each holds the currently scheduled poll; rescheduling removes the previous one first, so at
     * most one of each is pending.
     */
    private Runnable runnableLoad, runnableOpen;

    @Override
    protected void attachBaseContext(Context base) {

        // Wraps the base context with the stored locale, so resources loaded later by this
        // activity use that language.
        super.attachBaseContext(ContextWrapper.wrap(base, new Preferences(base).getLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phones are locked to portrait; tablets follow the sensor freely when isTabletSq is true,
        // otherwise they follow it only among landscape orientations.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (UtilsScreen.isTabletSq(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        final boolean isLight = getResources().getBoolean(R.bool.is_light);

        final TypedValue typedValue = new TypedValue();
        // With resolveRefs true a referenced resource is followed, so data holds the colour the
        // theme attribute points to.
        getTheme().resolveAttribute(R.attr.content_background, typedValue, true);
        final int navigationBgColor = typedValue.data;

        UtilsSystem.setStatusBarColor(this, navigationBgColor, isLight);
        UtilsSystem.setNavigationBarColor(this, navigationBgColor, isLight);

        restore();
    }

    @Override
    protected void onDestroy() {
        // Cancels pending polls so they cannot run against a destroyed activity.
        if (runnableLoad != null) {
            handler.removeCallbacks(runnableLoad);
        }
        if (runnableOpen != null) {
            handler.removeCallbacks(runnableOpen);
        }
        super.onDestroy();
    }

    private void postOpen() {
        handler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            } if (((AppTv) getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.USER).size() == 0) {
                startActivity(new Intent(getApplicationContext(), ActivityConnect.class).putExtra(CommonParam.PARAM_TUTORIAL, true));
                finish();
            } else {
                if (((AppTv) getApplication()).getPreferences().getPremium()) {
                    openApp();
                } else {
                    prePostOpen();
                }
            }

        }, 500);
    }

    private void prePostOpen() {
        // The manager may not exist yet; this retries every 500 ms for as long as it stays null,
        // with no limit.
        if (((AppTv) getApplication()).getAppOpenManager() != null) {
            ((AppTv) getApplication()).getAppOpenManager().setLoadAds(AppOpenManager.StatusAds.NO_ADS);

            if (!((AppTv) getApplication()).getPreferences().getPremium()) {
                ((AppTv) getApplication()).getAppOpenManager().fetchAd(this);
            }

            postOpenApp();
        } else {
            if (runnableLoad != null) {
                handler.removeCallbacks(runnableLoad);
            }
            runnableLoad = this::prePostOpen;
            handler.postDelayed(runnableLoad, 500);
        }
    }

    private void postOpenApp() {
        if (isFinishing()) {
            return;
        }
        // LOAD shows an ad if one is available and polls again in 500 ms. NO_ADS opens the app.
        // Any other status only polls again.
        switch (((AppTv) getApplication()).getAppOpenManager().getLoadAds()) {
            case LOAD:
                ((AppTv) getApplication()).getAppOpenManager().showAdIfAvailable();
                break;
            case NO_ADS:
                if (runnableOpen != null) {
                    handler.removeCallbacks(runnableOpen);
                }
                openApp();
                return;
        }
        if (runnableOpen != null) {
            handler.removeCallbacks(runnableOpen);
        }
        runnableOpen = this::postOpenApp;
        handler.postDelayed(runnableOpen, 500);
    }

    private void openApp() {
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);

        // Each of the four flags is forwarded only when it is true in the launching intent.
        if (getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_PREMIUM, false)) {
            intent.putExtra(CommonParam.PARAM_OPEN_PREMIUM, true);
        }
        if (getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_SETTINGS, false)) {
            intent.putExtra(CommonParam.PARAM_OPEN_SETTINGS, true);
        }
        if (getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_DEVICES, false)) {
            intent.putExtra(CommonParam.PARAM_OPEN_DEVICES, true);
        }
        if (getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_DEBUG, false)) {
            intent.putExtra(CommonParam.PARAM_OPEN_DEBUG, true);
        }

        // CLEAR_TOP removes any activities above an existing ActivityMain in the task instead of
        // stacking another on top of them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void restore() {
        if (!((AppTv) getApplication()).getPreferences().getPremium()) {
            ((AppTv) getApplication()).purchaseRestore();
        }

        // Waits 1 s, then postOpen adds 500 ms, so no screen opens before about 1.5 s. This
        // runnable is not stored in a field, so onDestroy cannot remove it; postOpen's isFinishing
        // and isDestroyed checks cover that case.
        handler.postDelayed(this::postOpen, 1000);
    }

}
