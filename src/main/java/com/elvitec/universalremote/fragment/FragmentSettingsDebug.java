/*
 * Shows the debug settings screen, reusing the settings layout, app bar colours and offset
 * listener rules of the main settings screen. Row taps toggle debug mode and restart the activity,
 * clear or send logs, or clear a key store. On tablets the screen gets no back icon but a
 * transparent scrim and a centred collapsed title. onResume keeps at most one back callback at a
 * time in the callback field.
 */
package com.elvitec.universalremote.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brimevo.KeyStoreManager;
import com.brimevo.support.core.KeyStoreLoadTask;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.adapter.AdapterSettingsDebug;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.struct.str_debug;
import com.elvitec.universalremote.util.Logs;
import com.elvitec.universalremote.util.UtilsSystem;

public class FragmentSettingsDebug extends Fragment {

    private boolean isTablet;
    /**
     * Holds the back callback registered by the latest onResume, so the next resume can remove it
     * before adding a new one.
     */
    private OnBackPressedCallback callback;

    /**
     * Creates the fragment with an empty arguments bundle, which nothing here reads.
     */
    public static FragmentSettingsDebug newInstance() {
        Bundle b = new Bundle();
        FragmentSettingsDebug fragment = new FragmentSettingsDebug();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.is_tablet);
        boolean isLight = getResources().getBoolean(R.bool.is_light);

        TypedValue typedValue = new TypedValue();

        // Each resolved colour is copied out before the shared TypedValue is reused.
        getActivity().getTheme().resolveAttribute(R.attr.content_background, typedValue, true);
        int cBackground = typedValue.data;

        getActivity().getTheme().resolveAttribute(R.attr.settings_toolbar_background, typedValue, true);
        int cSecondaryContainer = typedValue.data;

        if (!isTablet) {
            UtilsSystem.setStatusBarColor(getActivity(), cBackground, isLight);
            UtilsSystem.setNavigationBarColor(getActivity(), cBackground, isLight);
        }

        AppBarLayout appBarLayout = view.findViewById(R.id.SETTINGS_APPBAR);
        CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.SETTINGS_COLLAPSING_TOOLBAR_LAYOUT);
        MaterialToolbar toolbar = view.findViewById(R.id.SETTINGS_TOOLBAR);
        RecyclerView recyclerView = view.findViewById(R.id.SETTINGS_RECYCLER);

        toolbar.setTitle(R.string.settings_debug);
        collapsingToolbarLayout.setTitleCollapseMode(CollapsingToolbarLayout.TITLE_COLLAPSE_MODE_SCALE);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = true;
            boolean isShowStatus = true;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                // The scroll range is read once on the first offset and cached; -1 marks it as not
                // yet known.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // A zero remainder means the bar is fully collapsed, and the collapsing layout
                // then shows the debug title.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(getString(R.string.settings_debug));
                    isShow = true;
                } else if (isShow) {
                    isShow = false;
                }

                // As in the main settings screen, tablets skip status bar tinting.
                if (isTablet) return;
                // tint the status bar once the toolbar is mostly collapsed
                if (scrollRange + verticalOffset < (int) (scrollRange * 0.545F)) {
                    // With a range of 200 the threshold is 109, so any remaining height under 109
                    // applies the toolbar colour.
                    UtilsSystem.setStatusBarColor(getActivity(), cSecondaryContainer, isLight);
                    isShowStatus = true;
                } else if (isShowStatus) {
                    UtilsSystem.setStatusBarColor(getActivity(), cBackground, isLight);
                    isShowStatus = false;
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Phones get a back icon that calls the activity's back(). Tablets instead get a
        // transparent scrim, a centred collapsed title, a collapsed bar and no nested scrolling
        // from the list.
        if (!isTablet) {
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
            toolbar.setNavigationOnClickListener(v -> {
                if (getActivity() == null || getActivity().isFinishing()) return;
                ((ActivityMain) getActivity()).back();
            });
        } else {
            collapsingToolbarLayout.setContentScrimColor(Color.TRANSPARENT);
            collapsingToolbarLayout.setCollapsedTitleGravity(Gravity.CENTER);
            appBarLayout.setExpanded(false);
            recyclerView.setNestedScrollingEnabled(false);
        }

        recyclerView.setAdapter(new AdapterSettingsDebug(getActivity()) {
            @Override
            public void onOpen(str_debug settings) {

                if (getActivity() == null || getActivity().isFinishing()) return;

                switch (settings.getId()) {
                    // Flips the stored debug flag, then starts a fresh ActivityMain with no
                    // animation and PARAM_OPEN_DEBUG set, and finishes the current one.
                    case ID_ENABLE:
                        ((AppTv) getActivity().getApplication()).getPreferences().setDebug(!((AppTv) getActivity().getApplication()).getPreferences().getDebug());
                        // reiniciar
                        startActivity(new Intent(getContext(), ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra(CommonParam.PARAM_OPEN_DEBUG, true));
                        // Zero enter and exit animations keep the finish from showing a
                        // transition.
                        getActivity().overridePendingTransition(0, 0);
                        getActivity().finish();
                        break;

                    case ID_CLEAR:
                        // Both log actions go to Logs with the current activity as context.
                        Logs.clearLogs(getActivity());
                        break;

                    case ID_SEND:
                        Logs.sendLogs(getActivity());
                        break;

                    case ID_CLEAR_CERT:
                        // Runs the key store clear below.
                        clearAndroidTv();
                        break;
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();

        // Only phones register a callback, and it is bound to this fragment's lifecycle.
        if (!isTablet) {
            // the callback of an earlier resume is replaced, not kept beside this one
            if (callback != null) callback.remove();
            callback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    ((ActivityMain) getActivity()).back();
                }
            };
            requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
        }
    }


    /**
     * Loads a KeyStoreManager through KeyStoreLoadTask with the current activity as its parameter.
     * In onPostExecute it clears the manager unless the task was cancelled.
     */
    private void clearAndroidTv() {
        new KeyStoreLoadTask() {
            @Override
            public void onPostExecute(KeyStoreManager keyStoreManager) {
                if (this.isCancelled()) {
                    return;
                }
                keyStoreManager.clear();
            }
        }.execute(getActivity());
    }
}
