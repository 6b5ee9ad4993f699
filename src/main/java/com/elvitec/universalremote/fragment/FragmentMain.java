/*
 * Builds and drives the app's main screen: theme colours, an optional banner ad, a toolbar, a
 * three-page pager tied to a bottom navigation bar, and a promo strip, all configured in
 * onViewCreated from the application's preferences. Boolean extras on the launching intent push
 * premium, settings, devices or debug screens onto the activity's MAIN_FRAME back stack, and each
 * extra is removed once used. Two receivers share the fragment's state. One is registered in
 * onResume and removed in onPause, and it keeps isWifiConnected current. The other is registered
 * in onViewCreated and removed in onDestroyView, and it reacts to "action_connect" commands by
 * updating the title, opening a channel dialog, opening the premium screen or showing help.
 */
package com.elvitec.universalremote.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.connectsdk.core.ChannelInfo;
import com.connectsdk.str_tv;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.ConsentInformation;
import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityConnect;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.adapter.AdapterConnectDevices;
import com.elvitec.universalremote.adapter.AdapterMainChannels;
import com.elvitec.universalremote.adapter.AdapterPagerMain;
import com.elvitec.universalremote.common.CommonAds;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.util.ChromeCustomTab;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.Utils;
import com.elvitec.universalremote.util.UtilsSystem;

import java.util.ArrayList;
import java.util.List;

public class FragmentMain extends Fragment {

    /**
     * Used only by the consent log lines in loadBanner.
     */
    private final String TAG = FragmentMain.class.getSimpleName();
    /**
     * Handed to CommonService.servicePower. The no-argument constructor binds it to the looper of
     * the thread that constructs the fragment.
     */
    private final Handler handler = new Handler();
    /**
     * Kept so that onResume can remove the callback it added last time before adding a new one.
     */
    private OnBackPressedCallback callback;
    private CommandReceiver commandReceiver;
    private MaterialButton btnTitle;
    /**
     * Non-null only while the channel dialog is open. The "cmd_lg_channels" command sets it, the
     * dialog's dismiss listener clears it, and both the search watcher and "cmd_tv_channels_icon"
     * read it.
     */
    private AdapterMainChannels adapterMainChannels;
    /**
     * The Android TV help dialog that is currently open, or null. It stops a second help dialog
     * from opening over the first.
     */
    private AlertDialog alertAndroidTv = null;
    /**
     * Starts false and is recomputed by isConnectivityWifi on every resume and every connectivity
     * broadcast. Only showAndroidTvHelp reads it.
     */
    private Boolean isWifiConnected = false;
    /**
     * One instance for the fragment's whole life, so that onPause unregisters the same object that
     * onResume registered.
     */
    private ConnectivityBroadcastReceiver connectivityBroadcastReceiver;
    /**
     * Page 0 is the remote, 1 the apps and 2 the content page, matching the navigation mapping
     * below. The field is public so that other code can switch pages.
     */
    public ViewPager2 vpPager;

    public FragmentMain() {
    }

    public static FragmentMain newInstance() {
        Bundle args = new Bundle();
        FragmentMain fragment = new FragmentMain();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate and not in onResume so that every resume/pause pair registers and
        // unregisters the same receiver object.
        connectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Theme
        boolean isLight = getResources().getBoolean(R.bool.is_light);
        // One TypedValue serves both attributes. tv.data is copied right after each
        // resolveAttribute call because the next call overwrites it.
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.content_background, tv, true);
        int statusBG = tv.data;
        UtilsSystem.setStatusBarColor(getActivity(), statusBG, isLight);
        getActivity().getTheme().resolveAttribute(R.attr.navigation_background, tv, true);
        int navBG = tv.data;
        UtilsSystem.setNavigationBarColor(getActivity(), navBG, isLight);

        // Ads
        configAds();

        btnTitle = (MaterialButton) view.findViewById(R.id.TOOLBAR_TITLE);
        MaterialButton btnPower = (MaterialButton) view.findViewById(R.id.TOOLBAR_POWER);
        MaterialButton btnMore = (MaterialButton) view.findViewById(R.id.TOOLBAR_MORE);
        BottomNavigationView nvMenu = (BottomNavigationView) view.findViewById(R.id.MAIN_NAVIGATION);
        vpPager = (ViewPager2) view.findViewById(R.id.MAIN_PAGER);
        // Follows the locale's direction, so in right-to-left locales the pages are laid out
        // mirrored.
        vpPager.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        // Pager
        FragmentManager fm = getChildFragmentManager();
        AdapterPagerMain adapterPagerMain = new AdapterPagerMain(fm, getLifecycle());
        vpPager.setAdapter(adapterPagerMain);
        // Swiping is off, so the page changes only through the navigation bar, the back callback
        // or direct use of vpPager.
        vpPager.setUserInputEnabled(false);
        // Keeps the bottom bar's checked item matching the page when the page changes in code, for
        // example when back returns to page 0. Positions other than 0 to 2 leave the selection as
        // it is.
        vpPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                switch (position) {
                    case 0:
                        nvMenu.getMenu().findItem(R.id.NAV_REMOTE).setChecked(true);
                        break;
                    case 1:
                        nvMenu.getMenu().findItem(R.id.NAV_APPS).setChecked(true);
                        break;
                    case 2:
                        nvMenu.getMenu().findItem(R.id.NAV_CONTENT).setChecked(true);
                        break;
                }
            }
        });

        // Nav menu
        nvMenu.setOnItemSelectedListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.NAV_REMOTE) {
                vpPager.setCurrentItem(0);
            } else if (itemId == R.id.NAV_APPS) {
                vpPager.setCurrentItem(1);
            } else if (itemId == R.id.NAV_CONTENT) {
                vpPager.setCurrentItem(2);
            }
            return true;
        });

        // Toolbar
        btnTitle.setOnClickListener(v -> showDialogDevices());
        // Sends the power command through CommonService, then asks the host for an ad and haptic
        // feedback. The casts require the host activity to be ActivityMain.
        btnPower.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            CommonService.servicePower(getActivity(), handler);
            ((ActivityMain) getActivity()).showAds();
            ((ActivityMain) getActivity()).haptic();
        });
        btnMore.setOnClickListener(this::showToolbarMore);

        // Open screens requested by the launching intent
        if (getActivity().getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_PREMIUM, false)) {
            // commitAllowingStateLoss lets the transaction run even after the activity has saved
            // its state. Removing the extra means a later run of onViewCreated, such as when this
            // view is rebuilt after the back stack pops, does not open the screen again.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.MAIN_FRAME, FragmentPremium.newInstance(), "f_premium").addToBackStack("f_premium").commitAllowingStateLoss();
            getActivity().getIntent().removeExtra(CommonParam.PARAM_OPEN_PREMIUM);
        }

        if (getActivity().getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_SETTINGS, false)) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.MAIN_FRAME, FragmentSettings.newInstance(), "f_settings").addToBackStack("f_settings").commitAllowingStateLoss();
            getActivity().getIntent().removeExtra(CommonParam.PARAM_OPEN_SETTINGS);
        }

        if (getActivity().getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_DEVICES, false)) {
            // Settings is pushed before devices so that back from the devices screen lands on
            // settings and then on the main screen. The debug branch below stacks its screens the
            // same way.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.MAIN_FRAME, FragmentSettings.newInstance(), "f_settings").addToBackStack("f_settings").commitAllowingStateLoss();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.MAIN_FRAME, FragmentSettingsDevices.newInstance(), "f_settings_devices").addToBackStack("f_settings_devices").commitAllowingStateLoss();
            getActivity().getIntent().removeExtra(CommonParam.PARAM_OPEN_DEVICES);
        }

        if (getActivity().getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_DEBUG, false)) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.MAIN_FRAME, FragmentSettings.newInstance(), "f_settings").addToBackStack("f_settings").commitAllowingStateLoss();
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.MAIN_FRAME, FragmentSettingsDebug.newInstance(), "f_settings_debug").addToBackStack("f_settings_debug").commitAllowingStateLoss();
            getActivity().getIntent().removeExtra(CommonParam.PARAM_OPEN_DEBUG);
        }

        // Sets the title from the stored current device before any connect broadcast can arrive.
        setTitleCurrent();

        // Promo
        showPromo();

        // A new receiver is built each time the view is created. Its matching unregister is in
        // onDestroyView, so there is at most one registration per view.
        commandReceiver = new CommandReceiver();
        IntentFilter intentFilter = new IntentFilter("action_connect");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside the app. The
        // receiver is registered on the activity, not on the fragment.
        ContextCompat.registerReceiver(getActivity(), commandReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back on the remote page leaves the activity. On any other page it returns to the remote
        // page first.
        // the callback of an earlier resume is replaced, not kept beside this one
        if (callback != null) callback.remove();
        callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (vpPager.getCurrentItem() == 0) {
                    getActivity().finish();
                } else {
                    vpPager.setCurrentItem(0);
                }
            }
        };
        // Passing the fragment as lifecycle owner makes the dispatcher disable the callback while
        // the fragment is stopped and drop it when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        // Sets the Wi-Fi flag right away instead of waiting for the first connectivity broadcast.
        isConnectivityWifi();
        getActivity().registerReceiver(connectivityBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws when the receiver is not registered. The catch turns that
            // case into a no-op.
            getActivity().unregisterReceiver(connectivityBroadcastReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        try {
            // As in onPause, a failed unregister is swallowed, so tearing down the view never
            // throws here.
            getActivity().unregisterReceiver(commandReceiver);
        } catch (Exception e) {
        }
        super.onDestroyView();
    }

    /**
     * Premium users get a hidden container and no AdView. Everyone else gets a container sized
     * first from the stored ad height, so the space is reserved before the ad loads. loadBanner
     * then sets the height to the real adaptive size.
     */
    private void configAds() {
        FrameLayout adsContainer = (FrameLayout) getView().findViewById(R.id.MAIN_ADS);
        if (((AppTv) getActivity().getApplication()).getPreferences().getPremium()) {
            adsContainer.setVisibility(View.GONE);
            return;
        }
        // Admob
        Utils utils = new Utils(getActivity());
        // The value stored by an earlier loadBanner, so the reserved space matches the last ad
        // shown.
        int height = ((AppTv) getActivity().getApplication()).getPreferences().getAdsSizeHeight();
        adsContainer.getLayoutParams().height = (int) utils.dipToPixels(height);
        AdView adsView = new AdView(getActivity());
        adsView.setAdUnitId(CommonAds.ADMOB_BANNER);
        adsContainer.addView(adsView);
        loadBanner(adsView, adsContainer);
    }

    /**
     * Builds the request according to the stored consent status, applies the adaptive size, and
     * saves the size's height for the next configAds. It then resizes the container to that height
     * and starts the load.
     */
    private void loadBanner(AdView adsView, FrameLayout adsContainer) {
        AdRequest.Builder builder = new AdRequest.Builder();
        int consent = ((AppTv) getActivity().getApplication()).getPreferences().getConsentStatus();
        // Consent UNKNOWN and REQUIRED send the "npa" extra set to "1", which requests
        // non-personalized ads. Any other value requests personalized ads.
        if (consent == ConsentInformation.ConsentStatus.UNKNOWN
                || consent == ConsentInformation.ConsentStatus.REQUIRED) {
            Log.i(TAG, "status: No personalized");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            Log.i(TAG, "status: Personalized");
        }
        AdSize adSize = getAdSize();
        adsView.setAdSize(adSize);
        ((AppTv) getActivity().getApplication()).getPreferences().setAdsSizeHeight(adSize.getHeight());
        Utils utils = new Utils(getActivity());
        // Corrects the height reserved in configAds when the computed adaptive size differs from
        // the stored one.
        adsContainer.getLayoutParams().height = (int) utils.dipToPixels(adSize.getHeight());
        adsView.loadAd(builder.build());
    }

    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The cast truncates the width in dp. For example, 1080 px wide at density 2.625 gives
        // 411.43, which becomes 411.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }

    /**
     * With no current device the title is blanked. Otherwise the text is rewritten only when it
     * differs from the device's custom name, so repeated "cmd_ready" and "cmd_connect" broadcasts
     * leave an unchanged title alone.
     */
    private void setTitleCurrent() {
        str_tv device = ((AppTv) getActivity().getApplication()).getPreferences().getCurrentDevice();
        if (device == null) {
            btnTitle.setText("");
            return;
        }
        String title = btnTitle.getText().toString();
        String current = device.getNameCustom();
        if (title.length() == 0 || !title.equals(current)) {
            btnTitle.setText(device.getNameCustom());
            btnTitle.setSelected(true);
        }
    }

    /**
     * Opens a dialog listing the devices saved under the USER group. Choosing one asks
     * CommonService to connect by its list id and closes the dialog.
     */
    private void showDialogDevices() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Inflated with a null parent because the dialog, not a view group, becomes its container.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_main_devices, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.DIALOG_RECYCLER);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity())
                .setView(view)
                .create();

        List<str_tv> devices = ((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.USER);
        AdapterConnectDevices adapterDevices = new AdapterConnectDevices(getActivity(), devices, AdapterConnectDevices.ListMode.LIST) {
            @Override
            public void onSelect(str_tv dev) {
                CommonService.serviceConnect(getActivity(), dev.getDeviceListId());
                dialog.dismiss();
            }

            @Override
            public void onAdd() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                dialog.dismiss();
                // Adding a device needs premium. Premium users go to ActivityConnect and this
                // activity finishes. Others are sent to the premium screen on the back stack.
                if (((AppTv) getActivity().getApplication()).getPreferences().getPremium()) {
                    startActivity(new Intent(getActivity(), ActivityConnect.class));
                    getActivity().finish();
                } else {
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                            .replace(R.id.MAIN_FRAME, FragmentPremium.newInstance(), "f_premium").addToBackStack("f_premium").commitAllowingStateLoss();
                }
            }
        };
        recyclerView.setAdapter(adapterDevices);
        dialog.show();
    }

    /**
     * Builds a three-item overflow menu anchored to the tapped button. The item ids 1, 2 and 3
     * only identify items inside this menu and are matched in the switch below.
     */
    private void showToolbarMore(View view) {
        if (getActivity() == null || getActivity().isFinishing()) return;
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.setGravity(Gravity.END);
        popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.main_menu_settings);
        popupMenu.getMenu().add(Menu.NONE, 2, 2, R.string.main_menu_feedback);
        popupMenu.getMenu().add(Menu.NONE, 3, 3, R.string.main_menu_help);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        getActivity().getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                                .replace(R.id.MAIN_FRAME, FragmentSettings.newInstance(), "f_settings").addToBackStack("f_settings").commitAllowingStateLoss();
                        break;
                    case 2:
                        try {
                            // The market scheme opens the store app on this package's page. If no
                            // activity can handle that scheme, the fallback opens the same page as
                            // a web address.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                        }
                        break;
                    case 3:
                        try {
                            // Opens the help category page in whatever app handles web links. If
                            // nothing can open it, the tap does nothing.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.tvremote.example/hc/en-us/categories/13088706443665-Universal-Remote-Control")));
                        } catch (Exception e) {
                        }
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Shows only while on Wi-Fi and only when no help dialog is already open. The dismiss listener
     * clears alertAndroidTv so the next request can open a new dialog.
     */
    private void showAndroidTvHelp() {
        if (!isWifiConnected) {
            return;
        }
        if (alertAndroidTv != null && alertAndroidTv.isShowing()) {
            return;
        }
        // The dialog's title is the name of the device currently stored as connected.
        str_tv device = ((AppTv) getActivity().getApplication()).getPreferences().getCurrentDevice();
        alertAndroidTv = new MaterialAlertDialogBuilder(getActivity())
                .setTitle(device.getName())
                .setMessage(R.string.android_tv_v2_error)
                .setPositiveButton(R.string.android_tv_v2_error_help, (dialog, which) -> {
                    // The positive button opens the troubleshooting article in a Custom Tab.
                    ChromeCustomTab chromeCustomTab = new ChromeCustomTab(getActivity(), "https://help.tvremote.example/hc/en-us/articles/13088898319249-Google-TV-the-app-is-not-responding");
                    chromeCustomTab.show();
                })
                .setNegativeButton(R.string.android_tv_v2_error_cancel, null)
                .setOnDismissListener(dialog -> {
                    alertAndroidTv = null;
                })
                .show();
    }

    /**
     * From Android 10 (Q) on, it reads the transports of the active network's capabilities. Older
     * versions read the active NetworkInfo type. No active network, or any transport other than
     * Wi-Fi such as cellular, gives false.
     */
    private void isConnectivityWifi() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Get the capabilities of the active network.
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (networkCapabilities != null) {
                // Check if the active network uses Wifi transport.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    isWifiConnected = true;
                } else {
                    isWifiConnected = false;
                }
            } else {
                isWifiConnected = false;
            }
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    isWifiConnected = false;
                } else {
                    isWifiConnected = true;
                }
            } else {
                isWifiConnected = false;
            }
        }
    }

    /**
     * The rate promotion is checked first, so the share promotion appears only when the rate one
     * is not due. Close records a cancellation in preferences and hides the strip. The action
     * buttons leave the strip visible.
     */
    private void showPromo() {
        if (getView() == null || getActivity() == null || getActivity().isFinishing()) return;
        // App Rate
        if (((AppTv) getActivity().getApplication()).getPreferences().isPromotion(Preferences.PromotionType.APP_RATE)) {
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.MAIN_PROMO);
            TextView textView = (TextView) getView().findViewById(R.id.PROMO_TEXT);
            MaterialButton btnClose = (MaterialButton) getView().findViewById(R.id.PROMO_CLOSE);
            MaterialButton btnAction = (MaterialButton) getView().findViewById(R.id.PROMO_ACTION);
            // Relative bounds put the icon at the start edge, which is the right side in
            // right-to-left layouts.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_promo_rate, 0, 0, 0);
            textView.setText(R.string.promo_rate_message);
            btnAction.setText(R.string.promo_rate_action);
            layout.setVisibility(View.VISIBLE);
            btnClose.setOnClickListener(v -> {
                ((AppTv) getActivity().getApplication()).getPreferences().setPromotionCancel(Preferences.PromotionType.APP_RATE);
                layout.setVisibility(View.GONE);
            });
            btnAction.setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                }
            });
        } else if (((AppTv) getActivity().getApplication()).getPreferences().isPromotion(Preferences.PromotionType.APP_SHARE)) {
            // App Share
            LinearLayout layout = (LinearLayout) getView().findViewById(R.id.MAIN_PROMO);
            TextView textView = (TextView) getView().findViewById(R.id.PROMO_TEXT);
            MaterialButton btnClose = (MaterialButton) getView().findViewById(R.id.PROMO_CLOSE);
            MaterialButton btnAction = (MaterialButton) getView().findViewById(R.id.PROMO_ACTION);
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_promo_share, 0, 0, 0);
            textView.setText(R.string.promo_share_message);
            btnAction.setText(R.string.promo_share_action);
            layout.setVisibility(View.VISIBLE);
            btnClose.setOnClickListener(v -> {
                ((AppTv) getActivity().getApplication()).getPreferences().setPromotionCancel(Preferences.PromotionType.APP_SHARE);
                layout.setVisibility(View.GONE);
            });
            btnAction.setOnClickListener(v -> {
                // Opens the system share chooser with plain text that includes the app's store
                // link, formatted into the share string resource.
                new ShareCompat.IntentBuilder(getActivity())
                        .setChooserTitle(getString(R.string.settings_share_app))
                        .setType("text/plain")
                        .setText(getString(R.string.settings_share_text, "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()))
                        .startChooser();
            });
        }
    }

    /**
     * Every connectivity change just recomputes isWifiConnected. The intent's contents are not
     * read.
     */
    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isConnectivityWifi();
        }
    }

    /**
     * Dispatches on the "cmd" string extra. Commands that are not listed do nothing.
     */
    public class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String cmd = intent.getStringExtra("cmd");
                // A missing extra makes the switch on a null String throw NullPointerException,
                // and the outer catch discards it, so such intents are ignored.
                switch (cmd) {
                    case "cmd_ready":
                    case "cmd_connect":
                        setTitleCurrent();
                        break;
                    case "cmd_lg_channels":
                        // Dialog
                        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_channels, null);
                        EditText edtSearch = (EditText) view.findViewById(R.id.DIALOG_SEARCH);
                        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.DIALOG_RECYCLER);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

                        AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity())
                                .setView(view)
                                .setCancelable(true)
                                .create();

                        // Allows the device to lock while the dialog keeps the screen on.
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                        dialog.show();
                        // Setting the listener after show still works because dismissal happens
                        // later. Clearing the field stops icon refreshes from reaching a closed
                        // dialog.
                        dialog.setOnDismissListener(dia -> {
                            adapterMainChannels = null;
                        });

                        // Filled with the stored channel list for the current device. Opening a
                        // channel sends its JSON form through CommonService, and serialisation
                        // failures are ignored.
                        adapterMainChannels = new AdapterMainChannels(getActivity(), ((AppTv) getActivity().getApplication()).getPreferences().getLgChannels(((AppTv) getActivity().getApplication()).getPreferences().getCurrent())) {
                            @Override
                            public void onSourceOpen(ChannelInfo source) {
                                try {
                                    CommonService.sendLgChannel(getActivity(), source.toJSONObject().toString());
                                } catch (Exception e) {
                                }
                            }
                        };

                        recyclerView.setAdapter(adapterMainChannels);

                        edtSearch.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                                // Each keystroke reloads the full list from preferences and
                                // filters it with a case-insensitive substring match on the
                                // trimmed text. Empty text restores the full list. For example,
                                // "bbc" keeps "BBC One", while "xyz" matches nothing and also
                                // shows the full list instead of an empty one.
                                String wordToSearch = charSequence.toString().trim();
                                List<ChannelInfo> channels = ((AppTv) getActivity().getApplication()).getPreferences().getLgChannels(((AppTv) getActivity().getApplication()).getPreferences().getCurrent());
                                if (wordToSearch.length() == 0 || wordToSearch.equals(" ")) {
                                    // Empty
                                    adapterMainChannels.updateList(channels);
                                    return;
                                }
                                List<ChannelInfo> filteredList = new ArrayList<ChannelInfo>();

                                // Each channel is checked in its own try, so a channel whose name
                                // throws, for example a null name, is skipped and the scan goes
                                // on.
                                for (int j = 0; j < channels.size(); j++) {
                                    try {
                                        if (channels.get(j).getName().toLowerCase().contains(wordToSearch.toLowerCase())) {
                                            filteredList.add(channels.get(j));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (filteredList.size() == 0) {
                                    adapterMainChannels.updateList(channels);
                                } else {
                                    adapterMainChannels.updateList(filteredList);
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });
                        break;
                    case "cmd_tv_channels_icon":
                        // Icons are refreshed only while the channel dialog is open. Otherwise the
                        // command is dropped.
                        if (adapterMainChannels != null) {
                            adapterMainChannels.refreshIcons();
                        }
                        break;
                    case "cmd_premium_feature":
                        // Opens the premium screen on the activity's back stack when a feature
                        // needs premium.
                        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.MAIN_FRAME, FragmentPremium.newInstance(), "f_premium").addToBackStack("f_premium").commitAllowingStateLoss();
                        break;
                    case "cmd_android_tv_2_help":
                        // Shows only when the last connectivity check found Wi-Fi and no help
                        // dialog is already open.
                        showAndroidTvHelp();
                        break;
                }
            } catch (Exception e) {
            }
        }
    }

    public void setViewpagerLock(boolean lock) {
    }
}
