/*
 * Main screen that hosts the root remote fragment, in a tablet or phone form. For users who are
 * not premium it also runs the consent flow and keeps an interstitial ad loaded. Orientation and
 * locale are set up as on the connect screen, and configuration changes go to a UtilsConfiguration
 * helper. On resume it makes sure the background worker exists and then calls appOpen, findTv and
 * serviceConnect on the service with id 0; onPause calls appClose with id 0. Public methods give
 * hosted code ad showing, haptic feedback, back handling and the configuration helper.
 */
package com.elvitec.universalremote.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.common.CommonAds;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.fragment.FragmentMain;
import com.elvitec.universalremote.fragment.FragmentMainTablet;
import com.elvitec.universalremote.util.ContextWrapper;
import com.elvitec.universalremote.util.Logs;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.UtilsConfiguration;
import com.elvitec.universalremote.util.UtilsScreen;
import com.elvitec.universalremote.util.UtilsWorker;

public class ActivityMain extends AppCompatActivity {

    private final String TAG = "ActivityMain";

    private final Handler handler = new Handler();

    /**
     * Holds the form most recently loaded by loadForm.
     */
    private ConsentForm consentForm;
    private ConsentInformation consentInformation;
    private InterstitialAd interstitialAd;
    private UtilsConfiguration utilsConfiguration;
    /**
     * Counts dismissals of the consent form over this activity's life and caps how often it is
     * loaded again; nothing here resets it.
     */
    private int formCount = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, new Preferences(newBase).getLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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
        setContentView(R.layout.activity_main);
        utilsConfiguration = new UtilsConfiguration(this);
        Logs.logs(getApplicationContext(), ((AppTv) getApplication()).getPreferences().getDebug(), "ActivityMain");
        // Premium users skip both consent and ads. loadAds runs right away and reads the consent
        // status stored earlier, because the update callback in configConsent writes the new
        // status only later.
        if (!((AppTv) getApplication()).getPreferences().getPremium()) {
            configConsent();
            loadAds();
        }

        // The root fragment is put on the back stack, so the stack count is 1 at rest and back()
        // never pops it. A restored activity gets its fragments and back stack back as they were.
        if (savedInstanceState == null) getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.MAIN_FRAME, is_tablet ? FragmentMainTablet.newInstance() : FragmentMain.newInstance(), "f_main")
                .addToBackStack("f_main")
                .commitAllowingStateLoss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When no worker is scheduled, old ones are cancelled, a new one starts after one second
        // and the service calls follow at 2.5 seconds, so they come after the worker; each delayed
        // task is skipped if the activity is finishing.
        if (!UtilsWorker.isWorkScheduled(getApplicationContext(), UtilsWorker.TAG_WORKER_TV)) {
            UtilsWorker.cancelWorkers(getApplicationContext());
            handler.postDelayed(() -> {
                if (isFinishing()) {
                    return;
                }
                UtilsWorker.runWorker(getApplicationContext());
            }, 1000);
            handler.postDelayed(() -> {
                if (isFinishing()) {
                    return;
                }
                CommonService.appOpen(getApplicationContext(), 0);
                CommonService.findTv(getApplicationContext());
                CommonService.serviceConnect(getApplicationContext(), -1L);
            }, 2500);
        } else {
            CommonService.appOpen(getApplicationContext(), 0);
            CommonService.findTv(getApplicationContext());
            CommonService.serviceConnect(getApplicationContext(), -1L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Id 0 pairs this close with the appOpen call made with id 0 in onResume.
        CommonService.appClose(getApplicationContext(), 0);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passed on so the helper sees each new configuration.
        utilsConfiguration.onConfigurationChanged(newConfig);
    }

    public void loadForm() {
        // Loads a consent form and shows it again after dismissal, up to a few times, while consent is required.
        UserMessagingPlatform.loadConsentForm(this, consentForm -> {
            this.consentForm = consentForm;
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                // The callback runs on dismissal. Example: after the sixth dismissal formCount is
                // 6, which is more than 5, so no more loads; the form can be shown at most six
                // times, and a reload shows it only while consent is still required.
                consentForm.show(ActivityMain.this, formError -> {
                    formCount++;
                    if (formCount > 5) {
                        return;
                    }
                    loadForm();
                });
            }
        }, formError -> {
            Log.i(TAG, "Consent error");
        });
    }

    public void configConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // On success the new status is saved to preferences, where this class's loadAds and
        // AppOpenManager read it for their requests; the form is loaded only if one is available.
        consentInformation.requestConsentInfoUpdate(this, params, () -> {
            if (isFinishing()) {
                return;
            }
            ((AppTv) getApplication()).getPreferences().setConsentStatus(consentInformation.getConsentStatus());
            if (consentInformation.isConsentFormAvailable()) {
                loadForm();
            }
        }, formError -> {
            Log.i(TAG, "Consent error");
        });
    }

    private void loadAds() {
        if (isFinishing()) {
            return;
        }
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        int status = ((AppTv) getApplication()).getPreferences().getConsentStatus();
        Log.i(TAG, "status: " + status);
        // npa set to "1" asks for non-personalized ads while consent is unknown or still required.
        if (status == ConsentInformation.ConsentStatus.UNKNOWN || status == ConsentInformation.ConsentStatus.REQUIRED) {
            Log.i(TAG, "status: No personalized");
            // Non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            Log.i(TAG, "status: Personalized");
        }
        // A loaded ad is kept in interstitialAd; a failed load leaves it null, so the next showAds
        // starts a new load.
        InterstitialAd.load(this, CommonAds.ADMOB_INTERSTITIAL, adRequestBuilder.build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitial) {
                super.onAdLoaded(interstitial);
                interstitialAd = interstitial;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
            }
        });
    }

    /**
     * Returns true only when an ad was actually shown. The ad is shown only while the stored
     * counter is 0; every other call adds one to it. Example: with the counter at 0 the ad shows
     * and dismissal sets it to 1; a later call finds 1, shows nothing and stores 2.
     */
    public boolean showAds() {
        if (((AppTv) getApplication()).getPreferences().getPremium()) {
            return false;
        }
        // With no ad ready a load starts and false is returned, so the caller goes on without
        // waiting.
        if (interstitialAd == null) {
            loadAds();
            return false;
        }
        if (((AppTv) getApplication()).getPreferences().isAdsShow() == 0) {
            if (interstitialAd != null) {
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // The shown ad is dropped and the next one loaded at once, so a later call
                        // may find it ready.
                        interstitialAd = null;
                        loadAds();
                        ((AppTv) getApplication()).getPreferences().setAdsShow(((AppTv) getApplication()).getPreferences().isAdsShow() + 1);
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }
                });
                interstitialAd.show(this);
                return true;
            } else {
                loadAds();
            }
        } else {
            ((AppTv) getApplication()).getPreferences().setAdsShow(((AppTv) getApplication()).getPreferences().isAdsShow() + 1);
        }
        return false;
    }

    public void haptic() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Does nothing when the device has no vibrator or the user turned haptics off.
        if (vibrator == null || !((AppTv) getApplication()).getPreferences().getHaptic()) {
            return;
        }
        try {
            // From API 26 a 50 ms one-shot effect is used, with alarm usage attributes; older
            // versions use the plain 50 ms call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE), audioAttributes);
            } else {
                vibrator.vibrate(50);
            }
        } catch (Exception ignore) {
            // ignore
        }
    }

    public boolean back() {
        // Pops synchronously and returns true while fragments sit above the root; at the root it
        // returns false and leaves the caller to decide what back should do.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
            return true;
        }
        return false;
    }

    public UtilsConfiguration getUtilsConfiguration() {
        return utilsConfiguration;
    }
}
