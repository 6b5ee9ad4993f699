/*
 * Builds the two-pane settings screen from child fragments. On first creation it puts the list in
 * FRAME_SETTINGS and, depending on the page argument, an initial detail page. On recreation the
 * child fragment manager restores both panes itself, so onViewCreated adds nothing; adding again
 * would stack duplicates. Each detail page replaces whatever FRAME_SETTINGS_DETAIL held, and
 * showPremium lets a child switch that pane to the premium page.
 */
package com.elvitec.universalremote.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.elvitec.universalremote.R;

/**
 * Tablet settings: the settings list (FRAME_SETTINGS) beside the page it opens
 * (FRAME_SETTINGS_DETAIL). The list and its pages reach this fragment as their parent and put
 * their pages into its child FRAME_SETTINGS_DETAIL.
 */
public class FragmentSettingsTablet extends Fragment {

    private static final String PARAM_PAGE = "p_page";

    /**
     * page: 0 settings, 1 devices, 2 premium, 3 debug.
     */
    public static FragmentSettingsTablet newInstance(int page) {
        Bundle b = new Bundle();
        b.putInt(PARAM_PAGE, page);
        FragmentSettingsTablet fragment = new FragmentSettingsTablet();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_tablet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.FRAME_SETTINGS, FragmentSettings.newInstance(), "f_settings_list")
                .commitAllowingStateLoss();
        // Page 0, or any value outside 1 to 3, leaves the detail pane empty, so only the list
        // shows.
        switch (getArguments().getInt(PARAM_PAGE)) {
            case 1:
                showDetail(FragmentSettingsDevices.newInstance(), "f_settings_devices");
                break;
            case 2:
                showPremium();
                break;
            case 3:
                showDetail(FragmentSettingsDebug.newInstance(), "f_settings_debug");
                break;
        }
    }

    public void showPremium() {
        showDetail(FragmentPremium.newInstance(), "f_premium");
    }

    /**
     * commitAllowingStateLoss lets a page open even after the state has been saved; that change
     * can be lost if the fragment is then recreated.
     */
    private void showDetail(Fragment fragment, String tag) {
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out,
                        android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.FRAME_SETTINGS_DETAIL, fragment, tag)
                .commitAllowingStateLoss();
    }
}
