/*
 * Connect-flow page that lets the user advance only once notifications may be posted. On a tap of
 * CONNECT_NEXT, devices below API 33 or with the permission already granted go straight to
 * nextPage(). Otherwise, when the system says a rationale should be shown, a dialog offers to open
 * this app's settings page without advancing; in the other case the permission is requested
 * through the launcher, whose callback advances only on a grant. A denial or a trip to settings
 * leaves the user on this page until they tap again.
 */
package com.elvitec.universalremote.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityConnect;

public class FragmentConnect2 extends Fragment {

    public static FragmentConnect2 newInstance() {
        Bundle args = new Bundle();

        FragmentConnect2 fragment = new FragmentConnect2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connect_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialButton CONNECT_NEXT = (MaterialButton) view.findViewById(R.id.CONNECT_NEXT);

        CONNECT_NEXT.setOnClickListener(v -> {
            if(getActivity() != null && !getActivity().isFinishing()) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so the
                // SDK check comes first and older devices always advance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // Display a dialog with rationale.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.POST_NOTIFICATIONS)) {
                        new MaterialAlertDialogBuilder(getActivity())
                                .setTitle(R.string.connect_notification_permission_title)
                                .setMessage(R.string.connect_notification_permission_message)
                                .setPositiveButton(R.string.connect_notification_permission_ok, (dialog, which) -> {
                                    Intent intent = new Intent();
                                    // Uri.fromParts with scheme "package" yields "package:<this
                                    // app's package name>", which the details-settings action uses
                                    // to open this app's own settings page.
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(uri);
                                    startActivity(intent);
                                })
                                .setNegativeButton(R.string.connect_notification_permission_cancel, null)
                                .show();
                    }
                    else {
                        // Used when no rationale is needed; the result arrives in the callback of
                        // requestPermissionLauncher.
                        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
                else {
                    ((ActivityConnect) getActivity()).nextPage();
                }
            }
        });
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment reaches STARTED; registering later throws IllegalStateException.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        // On denial nothing happens and the page stays as it is.
                        if (isGranted) {
                            ((ActivityConnect) getActivity()).nextPage();
                        }
                    });
}
