/*
 * Shows the user's saved devices on a settings screen with a collapsing toolbar, and lets the user
 * select, add, edit or delete them. onViewCreated resolves theme colours, sets up the app bar and
 * back navigation differently for phone and tablet layouts, and fills the RecyclerView with an
 * AdapterConnectDevices subclass whose callbacks drive everything else. Selecting a device makes
 * it current in the app preferences, asks CommonService to connect to it, calls
 * CommonWear.sendTvList and reloads the list. The per-row menu leads to delete and edit flows that
 * write back through the same preferences object and refresh the adapter, and the edit dialog
 * shares the assignTvCur field with its own listeners.
 */
package com.elvitec.universalremote.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.str_tv;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityConnect;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.adapter.AdapterConnectDevices;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.common.CommonWear;
import com.elvitec.universalremote.util.Utils;
import com.elvitec.universalremote.util.UtilsSystem;

import java.util.ArrayList;
import java.util.List;

public class FragmentSettingsDevices extends Fragment {

    /**
     * Read from a resource in onViewCreated and checked again in onResume, so it decides status
     * bar colouring, toolbar setup and back handling for the whole lifetime of the view.
     */
    private boolean isTablet;
    /**
     * Set only in onViewCreated, so the delete and edit flows that call updateList on it depend on
     * the view having been created first.
     */
    private AdapterConnectDevices adapterConnectDevices;
    /**
     * Index into the assignDevices list that showDialogEdit builds, with -1 meaning nothing is
     * chosen yet. It is reset each time the dialog opens and read by the dialog's save handler.
     */
    private int assignTvCur;


    public static FragmentSettingsDevices newInstance() {
        Bundle args = new Bundle();
        FragmentSettingsDevices fragment = new FragmentSettingsDevices();
        fragment.setArguments(args);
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
        // One TypedValue is reused for both lookups, so each colour is copied into a final local
        // at once, before the second resolveAttribute overwrites data.
        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.content_background, typedValue, true);
        final int cBackground = typedValue.data;
        getActivity().getTheme().resolveAttribute(R.attr.settings_toolbar_background, typedValue, true);
        final int cSecondaryContainer = typedValue.data;
        // On phones both system bars take the content background. On tablets they are left as they
        // are.
        if (!isTablet) {
            UtilsSystem.setStatusBarColor(getActivity(), cBackground, isLight);
            UtilsSystem.setNavigationBarColor(getActivity(), cBackground, isLight);
        }
        AppBarLayout appBarLayout = view.findViewById(R.id.SETTINGS_APPBAR);
        CollapsingToolbarLayout collapsingToolbarLayout = view.findViewById(R.id.SETTINGS_COLLAPSING_TOOLBAR_LAYOUT);
        MaterialToolbar toolbar = view.findViewById(R.id.SETTINGS_TOOLBAR);
        RecyclerView rvDevices = view.findViewById(R.id.SETTINGS_RECYCLER);
        toolbar.setTitle(R.string.settings_devices_title);
        collapsingToolbarLayout.setTitleCollapseMode(CollapsingToolbarLayout.TITLE_COLLAPSE_MODE_SCALE);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            // These fields live in the anonymous listener, so they keep their values across offset
            // callbacks for as long as the app bar exists.
            boolean isShow = true;
            boolean isShowStatus = true;
            // -1 is a sentinel: the total scroll range is read and cached on the first callback
            // and then reused.
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset is 0 when fully expanded and -scrollRange when fully collapsed,
                // so a sum of 0 means the bar is collapsed and the title is set.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbarLayout.setTitle(getString(R.string.settings_devices_title));
                    isShow = true;
                } else if (isShow) {
                    isShow = false;
                }
                if (isTablet) return;
                // The status bar switches to the toolbar colour once the remaining expansion drops
                // below 54.5% of the range. For example, with scrollRange 400 the threshold is
                // 218: an offset of -200 leaves 200 and selects the toolbar colour, while -100
                // leaves 300 and restores the background. The restore runs only once per
                // transition because of isShowStatus.
                if ((scrollRange + verticalOffset) < (int) (((float) scrollRange) * 0.545f)) {
                    UtilsSystem.setStatusBarColor(getActivity(), cSecondaryContainer, isLight);
                    isShowStatus = true;
                } else if (isShowStatus) {
                    UtilsSystem.setStatusBarColor(getActivity(), cBackground, isLight);
                    isShowStatus = false;
                }
            }
        });

        rvDevices.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Phones get a back arrow that calls ActivityMain.back(), which requires the host to be
        // ActivityMain. Tablets show a transparent scrim, a centred collapsed title and a
        // pre-collapsed bar, and turn off nested scrolling so that scrolling the list does not
        // move the app bar.
        if (!isTablet) {
            toolbar.setNavigationIcon(R.drawable.ic_toolbar_back);
            toolbar.setNavigationOnClickListener((View v) -> {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((ActivityMain)getActivity()).back();
                }
            });
        }else {
            collapsingToolbarLayout.setContentScrimColor(Color.TRANSPARENT);
            collapsingToolbarLayout.setCollapsedTitleGravity(Gravity.CENTER);
            appBarLayout.setExpanded(false);
            rvDevices.setNestedScrollingEnabled(false);
        }

        // Only USER devices are listed. The application object is cast to AppTv to reach the
        // shared preferences.
        List<str_tv> devices = ((AppTv)getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.USER);
        // The anonymous subclass is also stored in adapterConnectDevices so that later dialogs can
        // refresh it.
        rvDevices.setAdapter(adapterConnectDevices = new AdapterConnectDevices(getActivity(), devices, AdapterConnectDevices.ListMode.SETTINGS) {
            @Override
            public void onSelect(str_tv device) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((AppTv)getActivity().getApplication()).getPreferences().setCurrent(device.getDeviceListId(), false);
                    CommonService.serviceConnect(getActivity(), device.getDeviceListId());
                    CommonWear.sendTvList(getActivity());
                    // After the current device changes, the list is read again from preferences
                    // rather than reusing the one passed to the adapter.
                    updateList(((AppTv)getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.USER));
                }
            }
            @Override
            public void onAdd() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Non-premium users are sent to the premium screen instead of the connect
                    // flow. On tablets this goes through the parent FragmentSettingsTablet. On
                    // phones FragmentPremium replaces MAIN_FRAME and is pushed on the back stack
                    // as "f_premium".
                    if (!((AppTv)getActivity().getApplication()).getPreferences().getPremium()) {
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            ((FragmentSettingsTablet)getParentFragment()).showPremium();
                        }else {
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                                    .replace(R.id.MAIN_FRAME, FragmentPremium.newInstance(), "f_premium").addToBackStack("f_premium").commitAllowingStateLoss();
                        }
                    } else {
                        // Premium users start ActivityConnect marked as coming from settings, and
                        // the host activity is finished.
                        startActivity(new Intent(getActivity(), ActivityConnect.class).putExtra(CommonParam.PARAM_FROM_SETTINGS, true));
                        getActivity().finish();
                    }
                }
            }
            @Override
            public void onMore(str_tv device, View menuView) {
                showDeviceMore(device, menuView);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isTablet) {
            // The callback is registered with this fragment as lifecycle owner, so it is removed
            // when the fragment is destroyed. On tablets none is added, so back presses go to
            // whatever other handlers are registered.
            OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        ((ActivityMain)getActivity()).back();
                    }
                }
            };
            requireActivity().getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        }
    }

    private void showDeviceMore(str_tv device,View view) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // The item ids 1 and 2 given to add are the values the click switch below checks for
            // edit and delete.
            final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
            popupMenu.setGravity(Gravity.END);
            popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.settings_devices_edit);
            popupMenu.getMenu().add(Menu.NONE, 2, 2, R.string.settings_devices_delete);
            popupMenu.setOnMenuItemClickListener((@NonNull MenuItem item) -> {
                switch (item.getItemId()) {
                    case 1: {
                        showDialogEdit(device);
                        break;
                    }
                    case 2: {
                        // Delete asks for confirmation first. The negative button has a null
                        // listener, so it only closes the dialog.
                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(R.string.settings_devices_delete_title)
                                .setMessage(getString(R.string.settings_devices_delete_text, device.getName()))
                                .setPositiveButton(R.string.settings_devices_delete_ok, (DialogInterface dialogInterface, int which) -> {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        com.elvitec.universalremote.util.Preferences preferences = ((AppTv) getActivity().getApplication()).getPreferences();
                                        preferences.deviceDelete(device.getDeviceListId());
                                        // After deviceDelete, updateDevice returns the USER list
                                        // that is shown and used from here on.
                                        List<str_tv> devices = ((AppTv) getActivity().getApplication()).getPreferences().updateDevice(device, PreferencesDevices.PrefDevices.USER);
                                        if (devices.size() > 0) {
                                            // If the deleted device was the current one, the first
                                            // remaining device becomes current and is connected.
                                            if (device.getDeviceListId() == ((AppTv) getActivity().getApplication()).getPreferences().getCurrent()) {
                                                preferences.setCurrent(devices.get(0).getDeviceListId(), false);
                                                CommonService.serviceConnect(getActivity(), devices.get(0).getDeviceListId());
                                            }
                                            CommonWear.sendTvList(getActivity());
                                            adapterConnectDevices.updateList(devices);
                                        } else {
                                            CommonWear.sendTvList(getActivity());
                                            startActivity(new Intent(getActivity(), ActivityConnect.class).putExtra(CommonParam.PARAM_TUTORIAL, true));
                                            getActivity().finish();
                                        }
                                    }
                                }).setNegativeButton(R.string.settings_devices_delete_cancel, null).show();
                        break;
                    }
                }
                return false;
            });
            popupMenu.show();
        }
    }

    private void showDialogEdit(str_tv device) {
        if (getActivity() != null && !getActivity().isFinishing()) {

            View modifyDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_device_edit, null);
            TextInputLayout llName = modifyDialogView.findViewById(R.id.DIALOG_NAME_LAYOUT);
            TextInputLayout llIp = modifyDialogView.findViewById(R.id.DIALOG_IP_LAYOUT);
            TextInputLayout assignLayout = modifyDialogView.findViewById(R.id.DIALOG_TV_ASSING_LAYOUT);
            AutoCompleteTextView assignView = modifyDialogView.findViewById(R.id.DIALOG_TV_ASSING);
            // Reset on every opening, so a choice made in an earlier dialog cannot carry over.
            assignTvCur = -1;
            final List<str_tv> assignDevices = new ArrayList<>();
            // The TV assignment picker is set up only for Roku sticks, Android TV and Amazon ADB
            // devices. For other types assignTvCur stays -1, so saving never changes their
            // assignment.
            if ((device.getType() == str_tv.DeviceType.TYPE_ROKU && device.getRokuInfo().isStick()) || device.getType() == str_tv.DeviceType.TYPE_ANDROID_TV || device.getType() == str_tv.DeviceType.TYPE_AMAZON_ADB) {
                assignLayout.setVisibility(View.VISIBLE);
                List<str_tv> dlnaDevices = ((AppTv) getActivity().getApplication()).getPreferences().getDevices(PreferencesDevices.PrefDevices.DLNA);
                final List<String> items = new ArrayList<>();
                // items holds display names and assignDevices holds the matching objects, at the
                // same indexes, so a dropdown position indexes both. The current assignment is
                // found by comparing UUIDs.
                for (int i = 0; i < dlnaDevices.size(); i++) {
                    items.add(dlnaDevices.get(i).getName());
                    assignDevices.add(dlnaDevices.get(i));
                    if (device.getAssignTv() != null && dlnaDevices.get(i).getUuid().equals(device.getAssignTv().getUuid())) {
                        assignTvCur = i;
                    }
                }
                // An assigned TV that is no longer among the DLNA devices is appended so that it
                // can still be shown and kept. With three non-matching DLNA devices it goes to
                // index 3, and the direct entry goes to index 4.
                if (assignTvCur == -1 && device.getAssignTv() != null) {
                    items.add(device.getAssignTv().getName());
                    assignDevices.add(device.getAssignTv());
                    assignTvCur = items.size() - 1;
                }
                // The last entry always stands for the direct option, and its null in
                // assignDevices is what saving stores as the assignment.
                items.add(getString(R.string.settings_devices_edit_tv_assign_direct));
                assignDevices.add(null);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items);
                assignView.setAdapter(adapter);
                // With no current assignment the direct label is shown, but assignTvCur stays -1,
                // so saving without picking anything leaves the device's assignment unchanged.
                if (assignTvCur != -1) {
                    assignView.setText(items.get(assignTvCur), false);
                }else {
                    assignView.setText(items.get(items.size() - 1), false);
                }
                // The clicked position indexes both parallel lists, so it is stored directly as
                // assignTvCur.
                assignView.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                    assignTvCur = position;
                    if (assignDevices.get(position) == null) {
                        Log.i("DeviceEdit", "assignTv: Direct API");
                    }else {
                        Log.i("DeviceEdit", assignDevices.get(position).getName());
                    }
                });
            }
            TextInputEditText name = modifyDialogView.findViewById(R.id.DIALOG_NAME);
            AutoCompleteTextView type = modifyDialogView.findViewById(R.id.DIALOG_TYPE);
            TextInputEditText ip = modifyDialogView.findViewById(R.id.DIALOG_IP);

            name.setText(device.getNameCustom());

            name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit to the name clears its error, because the only check on save is
                    // that the name is not empty.
                    llName.setErrorEnabled(false);
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            ip.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The IP error is cleared only once the typed text passes Utils.validateIp, so
                    // it stays visible while the address is partial.
                    if (Utils.validateIp(s.toString())) {
                        llIp.setErrorEnabled(false);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Position 0 locks the field and shows the device's current IP. Position 1 unlocks it
            // and shows the stored static IP, or the current IP when no static IP is stored.
            type.setOnItemClickListener((AdapterView<?> adapterView, View view, int i, long l) -> {
                switch (i) {
                    case 0: {
                        llIp.setEnabled(false);
                        ip.setText(device.getIp());
                        break;
                    }
                    case 1: {
                        llIp.setEnabled(true);
                        if (device.getStaticIp() == null || device.getStaticIp().length() == 0) {
                            ip.setText(device.getIp());
                        } else {
                            ip.setText(device.getStaticIp());
                        }
                        break;
                    }
                }
            });
            // The dropdown text set here must equal the static label string, because saving
            // decides the mode by comparing against that text.
            if (device.isStatic()) {
                llIp.setEnabled(true);
                type.setText(getString(R.string.settings_devices_edit_ip_type_static), false);
            } else {
                llIp.setEnabled(false);
                type.setText(getString(R.string.settings_devices_edit_ip_type_dhcp), false);
            }
            // The field prefers the stored static IP even in DHCP mode, and falls back to the
            // device's IP when the static one is null or empty.
            if (device.getStaticIp() == null || device.getStaticIp().length() == 0) {
                ip.setText(device.getIp());
            } else {
                ip.setText(device.getStaticIp());
            }
            // Returning "" drops the edit and returning null accepts it. Only insertions are
            // checked (end > start), so deletions always pass.
            ip.setFilters(new InputFilter[]
                    {
                            new InputFilter() {
                                @Override
                                public CharSequence filter(CharSequence charSequence, int start, int end, Spanned destination, int dStart, int dEnd) {
                                    // Reject any edit that would not leave a (partial) IPv4 address
                                    // whose octets are all at most 255.
                                    if (end > start) {
                                        String destTxt = destination.toString();
                                        String resultingTxt = destTxt.substring(0, dStart) + charSequence.subSequence(start, end) + destTxt.substring(dEnd);
                                        if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                                            return "";
                                        } else {
                                            // The regex guarantees every group is one to three
                                            // digits, so parseInt cannot fail. A trailing dot, as
                                            // in 192., yields no empty group because split drops
                                            // trailing empty strings.
                                            String[] splits = resultingTxt.split("\\.");
                                            for (int i = 0; i < splits.length; i++) {
                                                if (Integer.parseInt(splits[i]) > 255) {
                                                    return "";
                                                }
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }
                    });

            // The positive button gets an empty listener here, and the real handler is attached
            // after show(), because getButton returns null before the dialog is shown. Replacing
            // the button's click listener also stops the dialog from closing automatically, so a
            // failed check keeps it open.
            AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(R.string.settings_devices_edit_title)
                    .setView(modifyDialogView)
                    .setPositiveButton(R.string.settings_devices_edit_ok, (DialogInterface di, int i) -> {
                    })
                    .setNegativeButton(R.string.settings_devices_edit_cancel, null)
                    .create();

            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                String strName = name.getText().toString();
                // Static mode is derived by comparing the dropdown text with the localized static
                // label.
                boolean isStatic = type.getText().toString().equals(getString(R.string.settings_devices_edit_ip_type_static));
                String strIp = ip.getText().toString();
                // Each failed check shows its error and returns without dismissing, so the user
                // can correct the field.
                if (strName.length() == 0) {
                    llName.setError(getString(R.string.settings_devices_edit_name_error));
                    llName.setErrorEnabled(true);
                    return;
                }
                if (!Utils.validateIp(strIp)) {
                    llIp.setError(getString(R.string.settings_devices_edit_ip_error));
                    llIp.setErrorEnabled(true);
                    return;
                }
                device.setNameCustom(strName);
                device.setStatic(isStatic);
                // The static IP is written only in static mode. Choosing DHCP keeps any earlier
                // static IP stored on the device.
                if (isStatic) {
                    device.setStaticIp(strIp);
                }
                // The assignment changes only when a dropdown entry was picked or the existing one
                // was matched. The value may be null for the direct option.
                if (assignTvCur != -1) {
                    device.setAssignTv(assignDevices.get(assignTvCur));
                }
                // The edited device is saved into the USER list, the adapter is refreshed with the
                // returned list, and if the device is current it is reconnected through the
                // overload that takes true.
                List<str_tv> devices = ((AppTv) getActivity().getApplication()).getPreferences().updateDevice(device, PreferencesDevices.PrefDevices.USER);
                adapterConnectDevices.updateList(devices);
                dialog.dismiss();
                if (((AppTv) getActivity().getApplication()).getPreferences().getCurrent() == device.getDeviceListId()) {
                    CommonService.serviceConnect(getActivity(), device.getDeviceListId(), true);
                }
            });
        }
    }
}
