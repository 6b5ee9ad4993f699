/*
 * Shows the current device's apps in a three-column grid; tapping an app sends an open command
 * through CommonService only for premium users, otherwise a lock panel with a gradient background
 * and a button to the premium screen is shown. The list comes from stored preferences: when the
 * device's apps are flagged as loading, the two listed device types get "hot" apps merged in, and
 * otherwise the stored list is shown with loading off. The list is refreshed on each onResume and
 * whenever an "action_connect" broadcast with command "cmd_tv_apps" arrives. The receiver for that
 * broadcast is registered in onResume and unregistered in onPause.
 */
package com.elvitec.universalremote.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.str_tv;
import com.google.android.material.button.MaterialButton;
import com.elvitec.AppUniversal;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.adapter.AdapterApps;
import com.elvitec.universalremote.common.CommonService;

import java.util.List;
import java.util.Objects;

public class FragmentMainApps extends Fragment {

    private final String TAG = FragmentMainApps.class.getSimpleName();
    /**
     * Replaced with a new instance on each onResume so register and unregister always pair with
     * the same object.
     */
    private CommandReceiver commandReceiver;
    /**
     * Set in onViewCreated; updateApps and setHotApps assume it is already assigned.
     */
    private AdapterApps adapterApps;


    public static FragmentMainApps newInstance() {
        Bundle args = new Bundle();

        FragmentMainApps fragment = new FragmentMainApps();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.APP_RECYCLER);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        // Starts with a null list; the real list is filled by updateApps in onResume.
        recyclerView.setAdapter(adapterApps = new AdapterApps(getActivity(), null) {
            @Override
            public void onOpen(AppUniversal app) {
                if (FragmentMainApps.this.getActivity() != null && !FragmentMainApps.this.getActivity().isFinishing()) {
                    // Non-premium users get the lock panel, and the return stops the open command
                    // from being sent.
                    if (!((AppTv) FragmentMainApps.this.getActivity().getApplication()).getPreferences().getPremium()) {
                        contentLock();
                        return;
                    }
                    CommonService.sendOpen(FragmentMainApps.this.getActivity(), app);
                    ((ActivityMain) FragmentMainApps.this.getActivity()).haptic();
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is refreshed before the receiver is registered, so a broadcast sent between the
        // two calls is not seen by this fragment.
        updateApps();
        commandReceiver = new CommandReceiver();
        IntentFilter commandReceiverFilter = new IntentFilter("action_connect");
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching this receiver.
        ContextCompat.registerReceiver(getActivity(), commandReceiver, commandReceiverFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        try {
            // Exceptions here, such as unregistering a receiver that was never registered, are
            // ignored so onPause always reaches super.
            getActivity().unregisterReceiver(commandReceiver);
        } catch (Exception ie) {}
        super.onPause();
    }

    /**
     * Makes the lock panel visible and wires its button; on tablets it opens
     * FragmentSettingsTablet with argument 2, on phones FragmentPremium, both into MAIN_FRAME with
     * a back-stack entry so Back returns here.
     */
    private void contentLock() {
        LinearLayout APP_LOCK = (LinearLayout) getView().findViewById(R.id.APP_LOCK);
        MaterialButton APP_PREMIUM = (MaterialButton) getView().findViewById(R.id.APP_PREMIUM);

        APP_LOCK.setVisibility(View.VISIBLE);

        APP_PREMIUM.setOnClickListener(v -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (getResources().getBoolean(R.bool.is_tablet)) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                            .replace(R.id.MAIN_FRAME, FragmentSettingsTablet.newInstance(2), "f_settings")
                            .addToBackStack("f_settings")
                            .commitAllowingStateLoss();
                } else {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                            .replace(R.id.MAIN_FRAME, FragmentPremium.newInstance(), "f_premium")
                            .addToBackStack("f_premium")
                            .commitAllowingStateLoss();
                }
            }
        });

        TypedValue colorContent = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.content_background, colorContent, true);

        @ColorInt int color = colorContent.data;
        @ColorInt int[] colors = new int[3];
        // Alpha 76 out of 255 is about 30% opacity at the top; the middle and bottom stops are
        // fully opaque.
        colors[0] = ColorUtils.setAlphaComponent(color, 76);
        colors[1] = color;
        colors[2] = color;
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setCornerRadius(0f);
        // Moving the middle stop to 60% of the height makes the panel fade from about 30% to full
        // opacity over the top 60%, then stay solid to the bottom.
        gradientDrawable.setGradientCenter(0.5f, 0.6f);
        APP_LOCK.setBackground(gradientDrawable);
    }

    private void updateApps() {
        str_tv device = ((AppTv) getActivity().getApplication()).getPreferences().getCurrentDevice();

        // With no current device the adapter is left unchanged, so it keeps whatever it showed
        // before.
        if (device == null)
            return;

        // When the loading flag is set, only the hot-app merge runs; for other device types
        // setHotApps does nothing, so the grid keeps its previous contents.
        if (((AppTv) getActivity().getApplication()).getPreferences().getAppsLoading(device.getDeviceListId())) {
            setHotApps(device);
        }
        else {
            adapterApps.updateList(((AppTv) getActivity().getApplication()).getPreferences().getApps(device.getDeviceListId()));
            adapterApps.setLoading(false);
        }
    }

    private void setHotApps(str_tv device) {
        // Only the two listed types are handled; every other type falls to default and leaves the
        // list alone.
        switch (device.getType()) {
            case TYPE_TIZEN_NEW:
            case TYPE_TIZEN_HJ:
                Log.i(TAG, "Update apps with hots");
                List<AppUniversal> appUniversals = ((AppTv) getActivity().getApplication()).getPreferences().getApps(device.getDeviceListId());
                List<AppUniversal> appHots = ((AppTv) getActivity().getApplication()).getPreferences().getAppsHots(device.getDeviceListId());
                boolean add;
                // Append hot apps that are not already in the installed list
                for (int i = 0; i < appHots.size(); i++) {
                    add = true;
                    // The add flag also ends the inner loop at the first matching app id; e.g.
                    // installed [A, B] and hot [B, C] yield [A, B, C].
                    for (int x = 0; add && x < appUniversals.size(); x++) {
                        if (appHots.get(i).getAppSamsung().getAppId().equals(appUniversals.get(x).getAppSamsung().getAppId())) {
                            add = false;
                        }
                    }
                    if (add) {
                        appUniversals.add(appHots.get(i));
                    }
                }
                adapterApps.updateList(appUniversals);
                // The loading state shown comes from the separate user-loading flag, not from the
                // flag that chose this path.
                adapterApps.setLoading(((AppTv) getActivity().getApplication()).getPreferences().getAppsLoadingUser(device.getDeviceListId()));
                break;
            default:
                break;
        }
    }

    /**
     * An inner, non-static class so onReceive can call the fragment's updateApps directly.
     */
    public class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing COMMAND extra makes requireNonNull throw, and the empty catch drops
                // that broadcast; only "cmd_tv_apps" causes a refresh.
                switch (Objects.requireNonNull(intent.getStringExtra(CommonService.COMMAND))) {
                    case "cmd_tv_apps":
                        updateApps();
                        break;
                }
            }
            catch (Exception ignore) {}
        }
    }
}
