/*
 * Shows the settings screen: it inflates a layout with a collapsing app bar and a list, tints the
 * system bars on phones, and turns taps on list rows into navigation, external links, a support
 * email draft or a full data reset. On tablets (the is_tablet resource) a detail screen replaces
 * the previous one in the parent fragment's child frame and gets no back stack entry. On phones a
 * detail screen replaces the activity's main frame and is pushed onto the back stack, so back
 * returns here. The offset listener and the adapter callbacks are anonymous classes that read the
 * colours and isLight resolved in onViewCreated, while isTablet is a field because onResume reads
 * it too.
 */
package com.elvitec.universalremote.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Utils;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.str_tv;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.activity.ActivitySplash;
import com.elvitec.universalremote.adapter.AdapterSettings;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.struct.str_settings;
import com.elvitec.universalremote.util.UtilsSystem;

import java.util.ArrayList;
import java.util.List;

public class FragmentSettings extends Fragment {

    /**
     * Set from resources in onViewCreated and read again in onResume, which in the fragment
     * lifecycle runs after the view is created.
     */
    private boolean isTablet;

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads arguments
     * back.
     */
    public static FragmentSettings newInstance() {
        Bundle b = new Bundle();
        FragmentSettings fragment = new FragmentSettings();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.is_tablet);
        boolean isLight = getResources().getBoolean(R.bool.is_light);

        TypedValue typedValue = new TypedValue();

        // Both colours are resolved into the same TypedValue, so each data value is copied into an
        // int before the next resolveAttribute overwrites it; with resolveRefs true a reference is
        // followed to its final value.
        getActivity().getTheme().resolveAttribute(R.attr.content_background, typedValue, true);
        int cBackground = typedValue.data;

        getActivity().getTheme().resolveAttribute(R.attr.settings_toolbar_background, typedValue, true);
        int cSecondaryContainer = typedValue.data;

        // On phones the status and navigation bars start in the page background colour; tablets
        // leave the system bars as they are.
        if (!isTablet) {
            UtilsSystem.setStatusBarColor(getActivity(), cBackground, isLight);
            UtilsSystem.setNavigationBarColor(getActivity(), cBackground, isLight);
        }

        AppBarLayout appBarLayout = view.findViewById(R.id.SETTINGS_APPBAR);
        CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.SETTINGS_COLLAPSING_TOOLBAR_LAYOUT);
        MaterialToolbar toolbar = view.findViewById(R.id.SETTINGS_TOOLBAR);
        RecyclerView recyclerView = view.findViewById(R.id.SETTINGS_RECYCLER);

        toolbar.setTitle(R.string.settings_title);
        collapsingToolbarLayout.setTitleCollapseMode(CollapsingToolbarLayout.TITLE_COLLAPSE_MODE_SCALE);

        // State lives inside the listener: scrollRange is cached on the first call (-1 means not
        // yet known), isShow tracks whether the bar is fully collapsed, and isShowStatus whether
        // the status bar was last set to the toolbar colour.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = true;
            boolean isShowStatus = true;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // Offset callbacks can arrive while the activity is finishing or after the
                // fragment is detached, when getActivity is null and getString would throw.
                if (getActivity() == null || getActivity().isFinishing()) return;

                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // scrollRange + verticalOffset is the expanded height still showing. It reaches 0
                // only when the bar is fully collapsed, e.g. range 300 with offset -300, and the
                // collapsing layout then gets the same title as the toolbar.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(getString(R.string.settings_title));
                    isShow = true;
                } else if (isShow) {
                    isShow = false;
                }

                // The title logic runs on every device, but status bar tinting runs only on
                // phones, matching the setup above.
                if (isTablet) return;
                // tint the status bar once the toolbar is mostly collapsed
                if (scrollRange + verticalOffset < (int) (scrollRange * 0.545F)) {
                    // Example: a range of 200 gives a threshold of (int)(200 × 0.545) = 109.
                    // Offset -100 leaves 100 showing, which is below 109, so the toolbar colour
                    // applies on every such frame. Offset -80 leaves 120, so the branch below
                    // restores the background colour.
                    UtilsSystem.setStatusBarColor(getActivity(), cSecondaryContainer, isLight);
                    isShowStatus = true;
                } else if (isShowStatus) {
                    // The isShowStatus guard makes the background colour reset run only on the
                    // first offset after crossing back above the threshold, not on every later
                    // frame.
                    UtilsSystem.setStatusBarColor(getActivity(), cBackground, isLight);
                    isShowStatus = false;
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
        // The back icon hands navigation to the activity's back(), which requires the host to be
        // an ActivityMain.
        toolbar.setNavigationOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) return;
            ((ActivityMain) getActivity()).back();
        });

        // On tablets the bar stays collapsed behind a transparent scrim. Nested scrolling on the
        // list is turned off, so scrolling it does not expand or collapse the app bar.
        if (isTablet) {
            collapsingToolbarLayout.setContentScrimColor(Color.TRANSPARENT);
            appBarLayout.setExpanded(false);
            recyclerView.setNestedScrollingEnabled(false);
        }

        // The adapter reports a row tap through onOpen with the row's str_settings and the config
        // action through onConfig. Both check the activity first because a tap can arrive while it
        // is finishing.
        recyclerView.setAdapter(new AdapterSettings(getActivity()) {
            @Override
            public void onOpen(str_settings settings) {

                if (getActivity() == null || getActivity().isFinishing()) return;

                switch (settings.getId()) {
                    case ID_PREMIUM:
                        // Tablet path: a parent fragment is required. Any entry in its child back
                        // stack is popped immediately, then FRAME_SETTINGS_DETAIL is replaced
                        // without addToBackStack, so the detail pane holds one screen at a time.
                        if (isTablet) {

                            if (getParentFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
                                getParentFragment().getChildFragmentManager().popBackStackImmediate();
                            }

                            getParentFragment().getChildFragmentManager().beginTransaction()
                                .setCustomAnimations(
                                    android.R.animator.fade_in, android.R.animator.fade_out,
                                    android.R.animator.fade_in, android.R.animator.fade_out
                                )
                                .replace(
                                    R.id.FRAME_SETTINGS_DETAIL,
                                    FragmentPremium.newInstance(),
                                    "f_premium"
                                )
                                .commitAllowingStateLoss();
                        } else {
                            // Phone path: the premium screen replaces the whole MAIN_FRAME and is
                            // added to the back stack under its tag, so back pops to this list.
                            // commitAllowingStateLoss lets the commit run even after the activity
                            // has saved its state.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(
                                    android.R.animator.fade_in, android.R.animator.fade_out,
                                    android.R.animator.fade_in, android.R.animator.fade_out
                                )
                                .replace(
                                    R.id.MAIN_FRAME,
                                    FragmentPremium.newInstance(),
                                    "f_premium"
                                )
                                .addToBackStack("f_premium")
                                .commitAllowingStateLoss();
                        }
                        break;

                    // Same tablet and phone split as the premium row, opening the devices screen;
                    // onConfig below opens the same screen the same way.
                    case ID_DEVICE:
                        if (isTablet) {

                            if (getParentFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
                                getParentFragment().getChildFragmentManager().popBackStackImmediate();
                            }

                            getParentFragment().getChildFragmentManager().beginTransaction()
                                .setCustomAnimations(
                                    android.R.animator.fade_in, android.R.animator.fade_out,
                                    android.R.animator.fade_in, android.R.animator.fade_out
                                )
                                .replace(
                                    R.id.FRAME_SETTINGS_DETAIL,
                                    FragmentSettingsDevices.newInstance(),
                                    "f_settings_devices"
                                )
                                .commitAllowingStateLoss();
                        } else {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(
                                    android.R.animator.fade_in, android.R.animator.fade_out,
                                    android.R.animator.fade_in, android.R.animator.fade_out
                                )
                                .replace(
                                    R.id.MAIN_FRAME,
                                    FragmentSettingsDevices.newInstance(),
                                    "f_settings_devices"
                                )
                                .addToBackStack("f_settings_devices")
                                .commitAllowingStateLoss();
                        }
                        break;

                    // If no app handles the view intent, the exception is swallowed and the tap
                    // does nothing.
                    case ID_FOLLOW:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/remoteappdev?lang=en")));
                        } catch (Exception ex) {
                            // ignored
                        }
                        break;

                    case ID_CONTACT:

                        // Gathers diagnostics for a support email from the app preferences: the
                        // premium flag, the current device, and the model names of the user's
                        // other devices.
                        boolean premium = ((AppTv) getActivity().getApplication()).getPreferences().getPremium();
                        str_tv cd = ((AppTv) getActivity().getApplication()).getPreferences().getCurrentDevice();
                        StringBuilder str = new StringBuilder();
                        List<str_tv> devices = ((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.USER);
                        // A device whose list id matches the current device is skipped. When there
                        // is no current device, every entry is skipped and the others list stays
                        // empty.
                        for (int a = 0; a < devices.size(); a++) {
                            if (cd == null || cd.getDeviceListId() == devices.get(a).getDeviceListId()) {
                                continue;
                            }
                            str.append(devices.get(a).getDevice().getModelName()).append(", ");
                        }
                        // Removes the trailing ", " separator, e.g. "A, B, " becomes "A, B"; an
                        // empty builder is left as it is.
                        if (str.length() > 0) {
                            str = new StringBuilder(str.substring(0, str.length() - 2));
                        }
                        // ins collects flags for the Inside line: with premium the line reads YES
                        // [premium], otherwise NO.
                        List<String> ins = new ArrayList<>();
                        if (premium) {
                            ins.add("premium");
                        }

                        // The footer starts with blank lines and a divider, so it sits below
                        // whatever the user types. Its Tv others line appears only when at least
                        // one other device name was collected.
                        String footer = "\n\n\n----------" +
                            "\n" + getString(R.string.app_name) + "  (-1)" +
                            "\nOS: Android " + Build.VERSION.RELEASE + " (api" + android.os.Build.VERSION.SDK_INT + ")" +
                            "\nDevice: " + Utils.getDeviceName() +
                            "\n" + (cd == null ? "TV default is null" + "\n" : "Tv default: " + cd.getDevice().getModelName() + "\n") +
                            (str.length() == 0 ? "" : "Tv others: " + str.toString() + "\n") +
                            "Inside: " + (ins.size() > 0 ? "YES " + ins.toString() : "NO");

                        // ACTION_SENDTO with a bare mailto: URI limits the targets to email apps.
                        // The recipient, subject and footer go in as extras, and the chooser lets
                        // the user pick an app.
                        Intent i = new Intent(Intent.ACTION_SENDTO);
                        i.setData(Uri.parse("mailto:"));
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@remote-app.example"});
                        i.putExtra(Intent.EXTRA_SUBJECT, "Support Remote TVS Android");
                        i.putExtra(Intent.EXTRA_TEXT, footer);
                        startActivity(Intent.createChooser(i, getString(R.string.settings_contact)));
                        break;

                    case ID_SUPPORT:
                        // Same handling as the follow link: a missing handler is ignored.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.remote-app.example/hc/en-us/categories/13088706443665-Universal-Remote-Control")));
                        } catch (Exception ex) {
                            // ignored
                        }
                        break;

                    case ID_TS:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.remote-app.example/hc/en-us/articles/115004519909-Privacy-Policy")));
                        } catch (Exception ex) {
                            // ignored
                        }
                        break;

                    // The reset asks for confirmation first; the negative button has no listener,
                    // so cancel only dismisses the dialog.
                    case ID_RESET:
                        new MaterialAlertDialogBuilder(getActivity())
                            .setTitle(R.string.settings_reset_title)
                            .setMessage(R.string.settings_reset_text)
                            .setPositiveButton(R.string.settings_reset_ok, (dialog, which) -> {

                                // The dialog can outlive the activity, so the activity is checked
                                // again when the button is clicked.
                                if (getActivity() == null || getActivity().isFinishing()) return;

                                ((AppTv) getActivity().getApplication()).getPreferences().reset();
                                // atualizar connectsdk
                                DiscoveryManager.getInstance().getAllDevices().clear();
                                // After the preferences are reset, both discovery device lists are
                                // emptied and the service is disconnected, so no device found
                                // before the reset remains. The app then starts again from
                                // ActivitySplash and this activity finishes.
                                DiscoveryManager.getInstance().getCompatibleDevices().clear();
                                CommonService.serviceDisconnect(getActivity());
                                startActivity(new Intent(getActivity(), ActivitySplash.class));
                                getActivity().finish();
                            }).setNegativeButton(R.string.settings_reset_cancel, null)
                            .show();
                        break;

                    case ID_DEBUG:
                        // Same tablet and phone split as the other detail rows, opening the debug
                        // screen.
                        if (isTablet) {

                            if (getParentFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
                                getParentFragment().getChildFragmentManager().popBackStackImmediate();
                            }

                            getParentFragment().getChildFragmentManager().beginTransaction()
                                .setCustomAnimations(
                                    android.R.animator.fade_in, android.R.animator.fade_out,
                                    android.R.animator.fade_in, android.R.animator.fade_out
                                )
                                .replace(
                                    R.id.FRAME_SETTINGS_DETAIL,
                                    FragmentSettingsDebug.newInstance(),
                                    "f_settings_debug"
                                )
                                .commitAllowingStateLoss();
                        } else {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(
                                    android.R.animator.fade_in, android.R.animator.fade_out,
                                    android.R.animator.fade_in, android.R.animator.fade_out
                                )
                                .replace(
                                    R.id.MAIN_FRAME,
                                    FragmentSettingsDebug.newInstance(),
                                    "f_settings_debug"
                                )
                                .addToBackStack("f_settings_debug")
                                .commitAllowingStateLoss();
                        }
                        break;
                }
            }

            // Always opens the devices screen, with the same handling as the ID_DEVICE row.
            @Override
            public void onConfig() {

                if (getActivity() == null || getActivity().isFinishing()) return;

                if (isTablet) {

                    if (getParentFragment().getChildFragmentManager().getBackStackEntryCount() > 0) {
                        getParentFragment().getChildFragmentManager().popBackStackImmediate();
                    }

                    getParentFragment().getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(
                            android.R.animator.fade_in, android.R.animator.fade_out,
                            android.R.animator.fade_in, android.R.animator.fade_out
                        )
                        .replace(
                            R.id.FRAME_SETTINGS_DETAIL,
                            FragmentSettingsDevices.newInstance(),
                            "f_settings_devices"
                        )
                        .commitAllowingStateLoss();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                            android.R.animator.fade_in, android.R.animator.fade_out,
                            android.R.animator.fade_in, android.R.animator.fade_out
                        )
                        .replace(
                            R.id.MAIN_FRAME,
                            FragmentSettingsDevices.newInstance(),
                            "f_settings_devices"
                        )
                        .addToBackStack("f_settings_devices")
                        .commitAllowingStateLoss();
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // On phones, system back is routed to the activity's back(). Passing this fragment as
        // lifecycle owner lets the dispatcher use the callback only while the fragment is started
        // and drop it when the fragment is destroyed.
        if (!isTablet) {
            OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    ((ActivityMain) getActivity()).back();
                }
            };
            requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        }
    }
}
