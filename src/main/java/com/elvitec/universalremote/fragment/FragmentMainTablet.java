/*
 * Runs the tablet main screen: a toolbar with the current device name, power and overflow buttons,
 * a remote pane and an apps/content pane hosted as child fragments, and an adaptive banner ad.
 * onViewCreated wires the buttons and installs the child fragments. It also opens a settings page
 * when the launching intent carries one of four flags, and registers a receiver for the app's own
 * "action_connect" broadcasts, whose "cmd" extra refreshes the title or opens channel and help
 * dialogs. A second receiver, registered only between onResume and onPause, keeps a Wi-Fi flag
 * current, and that flag gates the Android TV help dialog. A layout listener on the parent
 * container reapplies card margins and rebuilds the banner whenever the container's bounds change.
 */
package com.elvitec.universalremote.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.core.ChannelInfo;
import com.connectsdk.str_tv;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.ConsentInformation;
import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityConnect;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.adapter.AdapterConnectDevices;
import com.elvitec.universalremote.adapter.AdapterMainChannels;
import com.elvitec.universalremote.common.CommonAds;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.util.ChromeCustomTab;
import com.elvitec.universalremote.util.Utils;
import com.elvitec.universalremote.util.UtilsScreen;
import com.elvitec.universalremote.util.UtilsSystem;

import java.util.ArrayList;
import java.util.List;

public class FragmentMainTablet extends Fragment {

    private final String TAG = FragmentMainTablet.class.getSimpleName();
    /**
     * Created when the fragment is constructed and only handed on to the power command in
     * CommonService.
     */
    private final Handler handler = new Handler();

    /**
     * Parent container from onCreateView, kept so onDestroyView can remove the same layout
     * listener it attached.
     */
    private ViewGroup container;
    private MaterialButton btnTitle;
    private MaterialCardView cvRemote;
    private MaterialCardView cvApps;

    private CommandReceiver commandReceiver;
    private AdapterMainChannels adapterMainChannels;

    private ConnectivityBroadcastReceiver connectivityBroadcastReceiver;
    /**
     * The Android TV help dialog while it is on screen; the dismiss listener sets it back to null
     * so a later command can show a new one.
     */
    private AlertDialog alertAndroidTv = null;
    /**
     * Whether the active network is Wi-Fi, rewritten by isConnectivityWifi; it starts false, so
     * the help dialog stays off until the first check in onResume.
     */
    private Boolean isWifiConnected = false;

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads arguments
     * back.
     */
    public static FragmentMainTablet newInstance() {
        Bundle args = new Bundle();
        FragmentMainTablet fragment = new FragmentMainTablet();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One receiver per fragment instance, reused by each register in onResume and unregister
        // in onPause.
        connectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        // The listener sits on the parent rather than on this fragment's own view, so margins and
        // banner follow size changes of the host area, such as a rotation.
        container.addOnLayoutChangeListener(layoutChange);
        return inflater.inflate(R.layout.fragment_main_tablet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean is_light = getResources().getBoolean(R.bool.is_light);
        //noinspection ConstantConditions
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true the attribute is followed to its final value, and typedValue.data
        // is then used as the color for both system bars.
        getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        int color = typedValue.data;
        UtilsSystem.setStatusBarColor(getActivity(), color, is_light);
        UtilsSystem.setNavigationBarColor(getActivity(), color, is_light);

        cvRemote = (MaterialCardView) view.findViewById(R.id.FRAME_REMOTE_CARD);
        cvApps = (MaterialCardView) view.findViewById(R.id.FRAME_APPS_CARD);
        btnTitle = (MaterialButton) view.findViewById(R.id.TOOLBAR_TITLE);
        MaterialButton btnPower = (MaterialButton) view.findViewById(R.id.TOOLBAR_POWER);
        MaterialButton btnMore = (MaterialButton) view.findViewById(R.id.TOOLBAR_MORE);
        MaterialButtonToggleGroup btg = (MaterialButtonToggleGroup) view.findViewById(R.id.CONTENT_TAB);

        btnTitle.setOnClickListener(v -> showDialogDevices());

        // Acts only while the host is alive; the casts require the host activity to be
        // ActivityMain, which supplies showAds and haptic.
        btnPower.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                CommonService.servicePower(getActivity(), handler);
                ((ActivityMain) getActivity()).showAds();
                ((ActivityMain) getActivity()).haptic();
            }
        });

        btnMore.setOnClickListener(this::showToolbarMore);

        // Both panes are replaced on every onViewCreated, so a recreated view gets fresh child
        // fragments, each placed on the child back stack under its tag.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.FRAME_REMOTE, FragmentMainRemote.newInstance(), "f_main_remote")
                .addToBackStack("f_main_remote").commitAllowingStateLoss();
        getChildFragmentManager().beginTransaction()
                .replace(R.id.FRAME_APPS, FragmentMainApps.newInstance(), "f_main_apps")
                .addToBackStack("f_main_apps").commitAllowingStateLoss();

        // Only the newly checked button acts; the unchecked event for the other button is ignored.
        // These replaces skip the back stack, so switching tabs is not undone by back.
        btg.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (checkedId == R.id.MAIN_APPS && isChecked) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.FRAME_APPS, FragmentMainApps.newInstance(), "f_main_apps")
                        .commitAllowingStateLoss();
            }
            if (checkedId == R.id.MAIN_CONTENT && isChecked) {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.FRAME_APPS, FragmentMainContent.newInstance(), "f_main_content")
                        .commitAllowingStateLoss();
            }
        });

        // Each of the four flags opens settings in MAIN_FRAME with its own argument (2, 0, 1 or
        // 3). The flag is removed after use so a later onViewCreated with the same intent, for
        // example after the view is recreated, does not open settings again. If several flags are
        // set, each commits a replace and the last one is what shows.
        if (getActivity().getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_PREMIUM, false)) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.MAIN_FRAME, FragmentSettingsTablet.newInstance(2), "f_settings")
                    .addToBackStack("f_settings").commitAllowingStateLoss();
            getActivity().getIntent().removeExtra(CommonParam.PARAM_OPEN_PREMIUM);
        }

        if (getActivity().getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_SETTINGS, false)) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.MAIN_FRAME, FragmentSettingsTablet.newInstance(0), "f_settings")
                    .addToBackStack("f_settings").commitAllowingStateLoss();
            getActivity().getIntent().removeExtra(CommonParam.PARAM_OPEN_SETTINGS);
        }

        if (getActivity().getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_DEVICES, false)) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.MAIN_FRAME, FragmentSettingsTablet.newInstance(1), "f_settings")
                    .addToBackStack("f_settings").commitAllowingStateLoss();
            getActivity().getIntent().removeExtra(CommonParam.PARAM_OPEN_DEVICES);
        }

        if (getActivity().getIntent().getBooleanExtra(CommonParam.PARAM_OPEN_DEBUG, false)) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.MAIN_FRAME, FragmentSettingsTablet.newInstance(3), "f_settings")
                    .addToBackStack("f_settings").commitAllowingStateLoss();
            getActivity().getIntent().removeExtra(CommonParam.PARAM_OPEN_DEBUG);
        }

        // Shows the saved device name at once, before any connect broadcast arrives.
        setTitleCurrent();
        commandReceiver = new CommandReceiver();
        IntentFilter commandFilter = new IntentFilter("action_connect");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app. The receiver
        // lives with the view: registered here, unregistered in onDestroyView.
        ContextCompat.registerReceiver(getActivity(), commandReceiver, commandFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Margins are reapplied on every resume as well as on layout changes.
        orientationConfig();
        // Back always finishes the activity instead of popping the child back stacks. The callback
        // is tied to this fragment's lifecycle, so the dispatcher drops it when the fragment is
        // destroyed.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().finish();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // Checks right away, since network changes during the pause were not seen while the
        // receiver was unregistered.
        isConnectivityWifi();
        getActivity().registerReceiver(connectivityBroadcastReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause() {
        // If unregistering throws, for example when the receiver was never registered, the
        // exception is dropped so the pause still completes.
        try {
            getActivity().unregisterReceiver(connectivityBroadcastReceiver);
        } catch (Exception ignore) {
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        try {
            getActivity().unregisterReceiver(commandReceiver);
        } catch (Exception ignore) {
        }
        // Detaching here stops configAds from calling getView() after the view is gone.
        container.removeOnLayoutChangeListener(layoutChange);
        super.onDestroyView();
    }

    // region Ads
    private void configAds() {
        // Premium users get the ad frame hidden and no AdView is built.
        FrameLayout flAds = getView().findViewById(R.id.MAIN_ADS);
        if (((AppTv) getActivity().getApplication()).getPreferences().getPremium()) {
            flAds.setVisibility(View.GONE);
            return;
        }
        Log.i(TAG, "config ads...");
        Utils utils = new Utils(getActivity());
        // The height stored by the previous loadBanner reserves room before the new banner has its
        // size, so the layout does not jump while it loads.
        int height = ((AppTv) getActivity().getApplication()).getPreferences().getAdsSizeHeight();
        flAds.getLayoutParams().height = (int) utils.dipToPixels(height);
        AdView adView = new AdView(getActivity());
        adView.setAdUnitId(CommonAds.ADMOB_BANNER);
        // a resize makes a new banner for the new width in place of the old one
        for (int i = 0; i < flAds.getChildCount(); i++) {
            if (flAds.getChildAt(i) instanceof AdView) ((AdView) flAds.getChildAt(i)).destroy();
        }
        flAds.removeAllViews();
        flAds.addView(adView);
        // configAds runs only from the layout listener, so a banner is built or rebuilt only when
        // the container's bounds change.
        loadBanner(adView, flAds);
    }

    private void loadBanner(AdView adView, FrameLayout flAds) {
        // Builds the request, fixes the banner size before loadAd, and stores the height that
        // configAds reserves next time.
        AdRequest.Builder builder = new AdRequest.Builder();
        int status = ((AppTv) getActivity().getApplication()).getPreferences().getConsentStatus();
        // Status UNKNOWN and REQUIRED request non-personalized ads by passing "npa" = "1" to the
        // AdMob adapter. Any other value sends a plain request.
        if (status == ConsentInformation.ConsentStatus.UNKNOWN || status == ConsentInformation.ConsentStatus.REQUIRED) {
            Log.i(TAG, "status: No personalized");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        } else {
            Log.i(TAG, "status: Personalized");
        }
        // An AdView must have its size set before loadAd is called.
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        ((AppTv) getActivity().getApplication()).getPreferences().setAdsSizeHeight(adSize.getHeight());
        Utils utils = new Utils(getActivity());
        // The chosen height is in dp and is converted to pixels for the frame.
        flAds.getLayoutParams().height = (int) utils.dipToPixels(adSize.getHeight());
        adView.loadAd(builder.build());
    }

    private AdSize getAdSize() {
        // Converts the window width to dp. For example, 1600 px at density 2.0 gives 800, and the
        // adaptive API returns a banner 800 dp wide with a height it picks for the current
        // orientation.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }
    // endregion

    // region setTitleCurrent
    private void setTitleCurrent() {
        // No saved device leaves the title empty; otherwise the device's custom name is shown.
        str_tv current_device = ((AppTv) getActivity().getApplication()).getPreferences().getCurrentDevice();
        if (current_device == null) {
            btnTitle.setText("");
        } else {
            btnTitle.setText(current_device.getNameCustom());
        }
    }
    // endregion

    private void showDialogDevices() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_main_devices, null);
        RecyclerView recycler_devices = view.findViewById(R.id.DIALOG_RECYCLER);
        recycler_devices.setLayoutManager(new LinearLayoutManager(getActivity()));
        AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity()).setView(view).create();
        // Only devices stored in the USER list are offered.
        List<str_tv> list = ((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.USER);
        AdapterConnectDevices adapter = new AdapterConnectDevices(getActivity(), list, AdapterConnectDevices.ListMode.LIST) {
            @Override
            public void onSelect(str_tv device) {
                // The connection runs through the service. The title updates later, when a
                // "cmd_connect" or "cmd_ready" broadcast reaches CommandReceiver.
                CommonService.serviceConnect(getActivity(), device.getDeviceListId());
                dialog.dismiss();
            }

            @Override
            public void onAdd() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                dialog.dismiss();
                // Premium users leave the main screen for ActivityConnect, which finishes this
                // activity. Everyone else gets settings with argument 2, the same page that the
                // premium flag and "cmd_premium_feature" open.
                if (((AppTv) getActivity().getApplication()).getPreferences().getPremium()) {
                    startActivity(new Intent(getActivity(), ActivityConnect.class));
                    getActivity().finish();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                                    android.R.animator.fade_in, android.R.animator.fade_out)
                            .replace(R.id.MAIN_FRAME, FragmentSettingsTablet.newInstance(2), "f_settings")
                            .addToBackStack("f_settings").commitAllowingStateLoss();
                }
            }
        };
        recycler_devices.setAdapter(adapter);
        dialog.show();
    }

    private void showToolbarMore(View v) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        popupMenu.setGravity(Gravity.END);
        // Each id doubles as the menu order, so the items appear as settings, feedback, help.
        final int ID_SETTINGS = 1;
        final int ID_FEEDBACK = 2;
        final int ID_HELP = 3;
        popupMenu.getMenu().add(Menu.NONE, ID_SETTINGS, ID_SETTINGS, R.string.main_menu_settings);
        popupMenu.getMenu().add(Menu.NONE, ID_FEEDBACK, ID_FEEDBACK, R.string.main_menu_feedback);
        popupMenu.getMenu().add(Menu.NONE, ID_HELP, ID_HELP, R.string.main_menu_help);
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case ID_SETTINGS:
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                                    android.R.animator.fade_in, android.R.animator.fade_out)
                            .replace(R.id.MAIN_FRAME, FragmentSettingsTablet.newInstance(0), "f_settings")
                            .addToBackStack("f_settings").commitAllowingStateLoss();
                    break;
                case ID_FEEDBACK:
                    try {
                        // If no app handles the market: scheme, startActivity throws
                        // ActivityNotFoundException and the catch opens the web store page
                        // instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                    }
                    break;
                case ID_HELP:
                    // Any failure to open the help page is dropped, and the menu simply closes.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.remote.example/hc/en-us/categories/13088706443665-Universal-Remote-Control")));
                    } catch (Exception ignore) {
                    }
            }
            // Every item returns false, so no click is reported as consumed.
            return false;
        });
        popupMenu.show();
    }

    private void orientationConfig() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Only screens that UtilsScreen.isTabletSq accepts get computed margins; others keep the
        // layout's own.
        boolean isTabletSq = UtilsScreen.isTabletSq(getActivity());
        if (!isTabletSq) {
            return;
        }
        Log.i(TAG, "orientation config");
        Utils utils = new Utils(getActivity());
        // Outer edges get twice marginLR and inner edges get marginLR, so the gap between the
        // cards equals each outer margin. For example, if dipToPixels(8) gives 16 and
        // dipToPixels(4) gives 8 in portrait, the remote card gets 16, 16, 8, 16 and the apps card
        // gets 8, 16, 16, 16 (left, top, right, bottom).
        int marginTB = ((int) utils.dipToPixels(8));
        int marginLR = (int) (((ActivityMain) getActivity()).getUtilsConfiguration().isPortrait() ? utils.dipToPixels(4) : utils.dipToPixels(12));
        // The cast requires both cards to sit directly in a LinearLayout.
        LinearLayout.LayoutParams layoutParamsRemote = ((LinearLayout.LayoutParams) cvRemote.getLayoutParams());
        layoutParamsRemote.setMargins(marginLR * 2, marginTB, marginLR, marginTB);
        cvRemote.requestLayout();
        LinearLayout.LayoutParams layoutParamsApps = ((LinearLayout.LayoutParams) cvApps.getLayoutParams());
        layoutParamsApps.setMargins(marginLR, marginTB, marginLR * 2, marginTB);
        cvApps.requestLayout();
    }

    /**
     * Handles the "cmd" extra of "action_connect" broadcasts on the main thread; each branch reads
     * preferences through the host activity.
     */
    public class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing extra makes the String switch throw a NullPointerException. The outer
                // catch handles it like any other failure, and that broadcast is dropped.
                String cmd = intent.getStringExtra("cmd");
                switch (cmd) {
                    case "cmd_ready":   // Ready
                    case "cmd_connect": // Connect
                        setTitleCurrent();
                        break;
                    case "cmd_lg_channels":
                        // Builds the channel dialog, shows it, then attaches the adapter and
                        // search box.
                        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_channels, null);
                        EditText text_search = view.findViewById(R.id.DIALOG_SEARCH);
                        RecyclerView recycler_channels = view.findViewById(R.id.DIALOG_RECYCLER);
                        recycler_channels.setLayoutManager(new LinearLayoutManager(getActivity()));
                        AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity()).setView(view).setCancelable(true).create();
                        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                        dialog.show();
                        // The field is cleared on dismiss, so "cmd_tv_channels_icon" refreshes
                        // icons only while a channel dialog is open. A second "cmd_lg_channels"
                        // while one is open points the field at the newer dialog's adapter.
                        dialog.setOnDismissListener(dialog1 -> adapterMainChannels = null);

                        // Channels are read for the device that preferences report as current.
                        adapterMainChannels = new AdapterMainChannels(getActivity(),
                                ((AppTv) getActivity().getApplication()).getPreferences().getLgChannels(
                                        ((AppTv) getActivity().getApplication()).getPreferences().getCurrent())) {
                            @Override
                            public void onSourceOpen(ChannelInfo channelInfo) {
                                try {
                                    // The channel is sent as JSON text; any failure to convert or
                                    // send it is dropped.
                                    CommonService.sendLgChannel(getActivity(), channelInfo.toJSONObject().toString());
                                } catch (Exception ignore) {
                                }
                            }
                        };
                        recycler_channels.setAdapter(adapterMainChannels);
                        text_search.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                // The channel list is reread from preferences on each keystroke
                                // and matched as a case-insensitive substring. For example, "ne"
                                // keeps "News 24" and drops "Sport". When nothing matches, the
                                // full list is shown instead of an empty one.
                                String search = charSequence.toString().trim();
                                List<ChannelInfo> channels = ((AppTv) getActivity().getApplication()).getPreferences()
                                        .getLgChannels(((AppTv) getActivity().getApplication()).getPreferences().getCurrent());
                                if (search.length() == 0 || search.equals(" ")) {
                                    adapterMainChannels.updateList(channels);
                                } else {
                                    List<ChannelInfo> search_list = new ArrayList<>();
                                    for (int i = 0; i < channels.size(); i++) {
                                        try {
                                            if (channels.get(i).getName().toLowerCase().contains(search.toLowerCase())) {
                                                search_list.add(channels.get(i));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (search_list.size() == 0) {
                                        adapterMainChannels.updateList(channels);
                                    } else {
                                        adapterMainChannels.updateList(search_list);
                                    }
                                }
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {
                            }
                        });
                        break;
                    case "cmd_tv_channels_icon":
                        // Skipped when no channel dialog is open, because dismiss clears the
                        // adapter.
                        if (adapterMainChannels != null) {
                            adapterMainChannels.refreshIcons();
                        }
                        break;
                    case "cmd_premium_feature":
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.MAIN_FRAME, FragmentSettingsTablet.newInstance(2), "f_settings")
                                .addToBackStack("f_settings").commitAllowingStateLoss();
                        break;
                    case "cmd_android_tv_2_help":
                        showAndroidTvHelp();
                        break;
                }
            } catch (Exception ignore) {
            }
        }
    }

    private void showAndroidTvHelp() {
        // Shown only on Wi-Fi, and never while one is already on screen.
        if (!isWifiConnected) {
            return;
        }
        if (this.alertAndroidTv != null && this.alertAndroidTv.isShowing()) {
            return;
        }
        str_tv current_device = ((AppTv) getActivity().getApplication()).getPreferences().getCurrentDevice();
        // The dialog title is the current device's name; the positive button opens the help
        // article in a custom tab.
        this.alertAndroidTv = new MaterialAlertDialogBuilder(getActivity())
                .setTitle(current_device.getName())
                .setMessage(R.string.android_tv_v2_error)
                .setPositiveButton(R.string.android_tv_v2_error_help, (dialog, which) -> {
                    new ChromeCustomTab(getActivity(),
                            "https://support.remote.example/hc/en-us/articles/13088898319249-Google-TV-the-app-is-not-responding").show();
                })
                .setNegativeButton(R.string.android_tv_v2_error_cancel, null)
                .setOnDismissListener((dialog) -> this.alertAndroidTv = null)
                .show();
    }

    // region Connectivity
    private class ConnectivityBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity broadcast re-evaluates the flag, and only while the fragment is
            // resumed.
            isConnectivityWifi();
        }
    }

    private void isConnectivityWifi() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // API 29 and later check the active network's transports; older versions check the
        // NetworkInfo type. A missing active network gives false on both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            if (nc != null) {
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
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
    // endregion

    // region OnLayoutChangeListener
    private final View.OnLayoutChangeListener layoutChange = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Relayouts with unchanged bounds are skipped. A rotation, for example from 1600×2560
            // to 2560×1600, changes right and bottom, so margins are reset and the banner is
            // rebuilt for the new width.
            if (left == oldLeft && right == oldRight && top == oldTop && bottom == oldBottom) {
                return;
            }
            Log.i(TAG, "left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom);
            orientationConfig();
            configAds();
        }
    };
    // endregion
}
