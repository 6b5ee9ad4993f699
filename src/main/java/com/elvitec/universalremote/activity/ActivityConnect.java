/*
 * Runs a connect flow as a pager of fragments that the user can't swipe; the pages move on through
 * nextPage and end through done. Orientation is locked by device class before the super onCreate,
 * and the locale stored in preferences is applied to the base context. On each resume it installs
 * the back handling, makes sure the background worker is scheduled, and then calls appOpen and
 * findTv on the service with id 1; onPause calls appClose with the same id. The tutorial and
 * from-settings extras decide where back leads.
 */
package com.elvitec.universalremote.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.widget.ViewPager2;

import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.adapter.AdapterPagerConnect;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.util.ContextWrapper;
import com.elvitec.universalremote.util.Logs;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.UtilsScreen;
import com.elvitec.universalremote.util.UtilsSystem;
import com.elvitec.universalremote.util.UtilsWorker;

public class ActivityConnect extends AppCompatActivity {

    /**
     * Handler made with no looper argument, so it posts to the thread that builds the activity.
     */
    private final Handler handler = new Handler();
    private OnBackPressedCallback onBackPressedCallback;
    private ViewPager2 vpPager;
    private boolean isTutorial;
    private boolean fromSettings;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The stored locale is applied before any resource is read, so layouts and strings use it.
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Preferences(newBase).getLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Phones are held to portrait; tablets that isTabletSq accepts turn freely, and other
        // tablets keep to landscape either way round. This runs before super.onCreate.
        boolean is_tablet = getResources().getBoolean(R.bool.is_tablet);
        if (!is_tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (UtilsScreen.isTabletSq(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        boolean isLight = getResources().getBoolean(R.bool.is_light);
        TypedValue typedValue = new TypedValue();
        // The window background is resolved from the theme so the status and navigation bars take
        // the screen's own colour.
        getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        int windowBackgroundColor = typedValue.data;
        UtilsSystem.setStatusBarColor(this, windowBackgroundColor, isLight);
        UtilsSystem.setNavigationBarColor(this, windowBackgroundColor, isLight);

        isTutorial = getIntent().getBooleanExtra(CommonParam.PARAM_TUTORIAL, false);
        fromSettings = getIntent().getBooleanExtra(CommonParam.PARAM_FROM_SETTINGS, false);

        Logs.logs(getApplicationContext(), ((AppTv) getApplication()).getPreferences().getDebug(), "ActivityConnect");
        vpPager = findViewById(R.id.CONNECT_PAGER);
        // With user input off the pager moves only through nextPage, so no page can be skipped by
        // swiping.
        vpPager.setUserInputEnabled(false);
        AdapterPagerConnect adapterPagerConnect = new AdapterPagerConnect(isTutorial, getSupportFragmentManager(), getLifecycle());
        vpPager.setAdapter(adapterPagerConnect);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the callback of an earlier resume is replaced, not kept beside this one
        if (onBackPressedCallback != null) onBackPressedCallback.remove();
        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Stops a second back press during finishing from starting ActivityMain again.
                if (isFinishing()) {
                    return;
                }
                // In tutorial mode back just closes this screen; otherwise ActivityMain is
                // started, and told to open devices when the flow came from settings.
                if (!isTutorial) {
                    Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                    if (fromSettings) {
                        intent.putExtra(CommonParam.PARAM_OPEN_DEVICES, true);
                    }
                    startActivity(intent);
                }
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // When no worker is scheduled, old ones are cancelled and a new one started, and the
        // service calls wait one second; the delayed task does nothing once the activity is
        // finishing or no longer resumed.
        if (!UtilsWorker.isWorkScheduled(getApplicationContext(), UtilsWorker.TAG_WORKER_TV)) {
            UtilsWorker.cancelWorkers(getApplicationContext());
            UtilsWorker.runWorker(getApplicationContext());
            handler.postDelayed(() -> {
                if (isFinishing() || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    return;
                }
                CommonService.appOpen(getApplicationContext(), 1);
                CommonService.findTv(getApplicationContext());
            }, 1000);
        } else {
            CommonService.appOpen(getApplicationContext(), 1);
            CommonService.findTv(getApplicationContext());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Id 1 pairs this close with the appOpen call made with id 1 in onResume.
        CommonService.appClose(getApplicationContext(), 1);
    }

    public void nextPage() {
        vpPager.setCurrentItem(vpPager.getCurrentItem() + 1);
    }

    /**
     * Starts ActivityMain with no extras and closes the flow, so back won't return to it.
     */
    public void done() {
        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
        startActivity(intent);
        finish();
    }
}
