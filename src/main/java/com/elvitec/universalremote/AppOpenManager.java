/*
 * Loads and shows one app-open ad at a time, and tracks which activity is in front and whether the
 * app process is started. The constructor hooks two lifecycles: activity callbacks keep
 * currentActivity set to the screen last started or resumed, and a process lifecycle observer
 * switches isAppOpen. fetchAd asks for an ad unless a fresh one is held, and its load callback
 * stores the ad and the time it loaded. showAdIfAvailable presents that ad on currentActivity and
 * drops it after dismissal or a failed show, so the next fetchAd loads another. adStatus follows
 * these steps and can also be read or overwritten from outside through getLoadAds and setLoadAds.
 */
package com.elvitec.universalremote;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.ump.ConsentInformation;
import com.elvitec.universalremote.common.CommonAds;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * NO_ADS is the state before any load and after a failed load, a failed show or a dismissal;
     * LOADING lasts while a request is out; LOAD means an ad is held; SHOW is set as soon as a
     * show is requested.
     */
    public enum StatusAds {
        NO_ADS,
        LOADING,
        LOAD,
        SHOW
    }

    private static final String LOG_TAG = "AppOpenManager";
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final AppTv myApplication;
    private Activity currentActivity;
    private boolean isAppOpen;
    private boolean isShowingAd = false;
    private final boolean isTablet;
    private StatusAds adStatus = StatusAds.NO_ADS;
    /**
     * Milliseconds since the epoch of the last successful load; the four-hour age check in
     * isAdAvailable measures from it.
     */
    private long loadTime = 0;

    public AppOpenManager(AppTv myApplication) {
        this.myApplication = myApplication;
        // Read once here; fetchAd uses it to decide whether the activity's own orientation goes
        // into the request.
        this.isTablet = this.myApplication.getResources().getBoolean(R.bool.is_tablet);
        this.myApplication.registerActivityLifecycleCallbacks(this);
        // Observes the whole process rather than one activity, so onStart and onStop mark the app
        // entering and leaving the foreground, not moves between its screens.
        DefaultLifecycleObserver defaultLifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);
                AppOpenManager.this.onStart();
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);
                AppOpenManager.this.onStop();
            }
        };
        ProcessLifecycleOwner.get().getLifecycle().addObserver(defaultLifecycleObserver);
    }

    public void onStart() {
        this.isAppOpen = true;
        Log.d(LOG_TAG, "onStart");
    }

    public void onStop() {
        this.isAppOpen = false;
        Log.d(LOG_TAG, "onStop");
    }

    public void fetchAd(Activity activity) {
        // A held ad younger than four hours stops a new request; a missing or expired ad lets the
        // load go ahead.
        if (isAdAvailable()) {
            return;
        }
        this.adStatus = StatusAds.LOADING;
        this.loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {

            @Override
            public void onAdLoaded(@NonNull AppOpenAd ad) {
                Log.d(LOG_TAG, "onAdLoaded");
                AppOpenManager.this.appOpenAd = ad;
                AppOpenManager.this.loadTime = (new Date()).getTime();
                adStatus = StatusAds.LOAD;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                adStatus = StatusAds.NO_ADS;
            }
        };
        AdRequest request = getAdRequest();
        // Phones always request portrait; on tablets the given activity's current orientation is
        // used, and a null activity falls back to portrait.
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if (this.isTablet && activity != null) {
            orientation = activity.getResources().getConfiguration().orientation;
        }
        AppOpenAd.load(this.myApplication, CommonAds.ADMOB_APP_OPEN, request, orientation, loadCallback);
    }

    private AdRequest getAdRequest() {
        AdRequest.Builder request = new AdRequest.Builder();
        // This status is written to preferences by ActivityMain after its consent update, so it
        // holds whatever was stored last.
        int status = this.myApplication.getPreferences().getConsentStatus();
        if (status == ConsentInformation.ConsentStatus.UNKNOWN
                || status == ConsentInformation.ConsentStatus.REQUIRED) {
            // Non-personalized ads
            Bundle extras = new Bundle();
            // npa set to "1" asks for non-personalized ads while consent is unknown or still
            // required; any other status sends a plain request.
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return request.build();
    }

    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    /**
     * Example: an ad loaded five hours ago gives a difference of 18,000,000 ms against a limit of
     * 14,400,000 ms, so this returns false and the ad counts as unavailable.
     */
    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }

    public void showAdIfAvailable() {
        // isShowingAd blocks a second show while one is on screen; it is cleared only on
        // dismissal.
        if (isShowingAd || !isAdAvailable()) {
            Log.d(LOG_TAG, "Can not show ad.");
            return;
        }
        Log.d(LOG_TAG, "Will show ad.");
        FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.i(LOG_TAG, "onAdDismissedFullScreenContent");
                AppOpenManager.this.appOpenAd = null;
                AppOpenManager.this.isShowingAd = false;
                adStatus = StatusAds.NO_ADS;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // The ad that failed is dropped as a dismissed one is, so fetchAd loads another.
                AppOpenManager.this.appOpenAd = null;
                adStatus = StatusAds.NO_ADS;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.i(LOG_TAG, "onAdShowedFullScreenContent");
                AppOpenManager.this.isShowingAd = true;
                adStatus = StatusAds.SHOW;
            }
        };
        // Set before show is called, so readers of getLoadAds see SHOW at once; the shown callback
        // sets it again.
        this.adStatus = StatusAds.SHOW;
        this.appOpenAd.setFullScreenContentCallback(callback);
        // Shows on the activity recorded last by the start and resume callbacks below.
        this.appOpenAd.show(this.currentActivity);
    }

    public StatusAds getLoadAds() {
        return adStatus;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Cleared only when the activity held is destroyed, so a screen that finishes after
        // starting another doesn't clear the one in front.
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Recorded on resume as well as on start, so the field names the front screen in either
        // state.
        this.currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    /**
     * Only the status changes here; the held ad and isShowingAd are left alone, so the status can
     * stop matching them.
     */
    public void setLoadAds(StatusAds loadAds) {
        adStatus = loadAds;
    }
}
