/*
 * Shows the phone's local images, videos or audio in a grid, first as a list of directories and
 * then as the contents of one opened directory, and sends a chosen item to the current TV as an
 * HTTP URL on this phone's Wi-Fi address and MediaServer.PORT. The fields mediaType, root and
 * folder decide what getContent loads; the tab listener resets them and the adapter's onFolder
 * callback changes them. getContent first checks the read permission for the current media type
 * and shows a permission panel if it is missing. Streaming is blocked by a lock overlay for
 * non-premium users. checkSupport hides the whole browser for some device types and runs again on
 * resume and on "action_connect" broadcasts.
 */
package com.elvitec.universalremote.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.connectsdk.str_tv;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.adapter.AdapterContent;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.struct.MediaType;
import com.elvitec.universalremote.struct.str_content;
import com.elvitec.universalremote.util.MediaServer;
import com.elvitec.universalremote.util.UtilsMedia;

import java.io.File;
import java.util.List;

public class FragmentMainContent extends Fragment {

    /**
     * Which media the list shows; it also picks the permission that getContent checks and that the
     * permission button requests.
     */
    private MediaType mediaType = MediaType.TYPE_IMAGE;
    /**
     * When true, getContent lists directories; when false, it lists the contents of folder, with a
     * "..." entry at the top.
     */
    private boolean root = true;
    /**
     * Data string of the opened directory entry; read only while root is false.
     */
    private String folder = null;

    private GridLayoutManager gridLayoutManager;
    private AdapterContent adapterContentImages;
    private RecyclerView rvList;
    private MaterialButtonToggleGroup tabContent;

    private LinearLayout llPermission, llNotSupport;
    private TextView tvPermission, tvNotSupport;

    /**
     * Registered at the end of onViewCreated and unregistered in onDestroyView, so it is live only
     * while the view exists.
     */
    private CommandReceiver commandReceiver;

    // Reloads the content once the requested media permission is granted
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                // On denial the permission panel stays visible and nothing is reloaded.
                if (isGranted) {
                    llPermission.setVisibility(View.GONE);
                    getContent();
                }
            });

    public static FragmentMainContent newInstance() {
        Bundle args = new Bundle();
        FragmentMainContent fragment = new FragmentMainContent();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are reset here because a fragment instance keeps its field values when only
        // its view is destroyed and rebuilt, for example after returning from the back stack.
        mediaType = MediaType.TYPE_IMAGE;
        root = true;
        folder = null;

        tabContent = view.findViewById(R.id.CONTENT_TAB);
        rvList = view.findViewById(R.id.CONTENT_LIST);
        // Three columns suit image and video thumbnails; the audio tab switches this to one
        // column.
        gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        rvList.setLayoutManager(gridLayoutManager);
        llPermission = view.findViewById(R.id.CONTENT_PERMISSION);
        tvPermission = view.findViewById(R.id.CONTENT_PERMISSION_TEXT);
        MaterialButton btnPermission = view.findViewById(R.id.CONTENT_PERMISSION_BUTTON);
        llNotSupport = view.findViewById(R.id.CONTENT_NOT_SUPPORT);
        tvNotSupport = view.findViewById(R.id.CONTENT_NOT_SUPPORT_MESSAGE);

        // One adapter serves all three tabs; the tab listener switches it with setMediaType
        // instead of creating a new adapter.
        adapterContentImages = new AdapterContent(getActivity(), null, true, MediaType.TYPE_IMAGE) {
            @Override
            public void onFolder(final str_content content) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // root flips on every call. A tap at the root level opens the chosen directory
                // (root true becomes false). A call made while a folder is open returns to the
                // directory list, and folder is then ignored because getContent reads it only when
                // root is false.
                root = !root;
                folder = content.getData();
                getContent();
            }

            @Override
            public void onStream(final str_content content) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // A non-premium user gets the lock overlay instead of playback.
                if (!((AppTv) getActivity().getApplication()).getPreferences().getPremium()) {
                    contentLock();
                    return;
                }

                // The TV fetches the file from this phone, so the URL uses the phone's Wi-Fi IPv4
                // address, formatted from the int that WifiManager returns.
                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                final String ip = Formatter.formatIpAddress(ipAddress);

                // The extension keeps its leading dot ("/a/b.mp4" gives ".mp4"). A path with no
                // dot gives a bare ".", which the media server strips again.
                String extension = content.getPath().lastIndexOf(".") < 0 ? "." : content.getPath().substring(content.getPath().lastIndexOf("."));
                String url = "http://" + ip + ":" + MediaServer.PORT + "/" + content.getData();
                final String mime = UtilsMedia.getMimeType(getActivity(), Uri.parse(content.getData()));

                if (getMediaType() == MediaType.TYPE_IMAGE) {
                    Bitmap bitmap = null;
                    // A photo with a non-zero orientation is copied to a temporary file and served
                    // through the "/file=" path instead. If that copy throws, the plain URL above
                    // is kept.
                    if (UtilsMedia.getCameraPhotoOrientation(getActivity(), Uri.parse(content.getData()), content.getPath()) != 0) {
                        try {
                            File file = UtilsMedia.createTmpFile(getActivity(), content.getPath());
                            url = "http://" + ip + ":" + MediaServer.PORT + "/file=" + file.getAbsolutePath();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // HEIC is decoded by Glide into a bitmap, saved as a temporary file and sent
                    // as JPEG. The return skips the generic call below, and showContent runs
                    // later, when the bitmap is ready.
                    if (content.getPath().toLowerCase().endsWith(".heic")) {
                        Glide.with(getActivity()).asBitmap().load(Uri.parse(content.getData())).into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                try {
                                    // For "/x/IMG_1.heic" this gives "IMG_1", so the served path
                                    // ends in "IMG_1.jpg" and the title gets ".jpg".
                                    String filename = new File(content.getPath()).getName().replace(".heic", "");
                                    File tmp = UtilsMedia.createTmpFile(getActivity(), filename, resource);

                                    // This local url shadows the outer one, so a rotated-copy URL
                                    // from above is not used for HEIC files.
                                    String url = "http://" + ip + ":" + MediaServer.PORT + "/file=" + new File(tmp.getParentFile(), filename).getAbsolutePath() + ".jpg";
                                    CommonService.showContent(getActivity(), url, "image/jpeg", content.getTitle() + ".jpg");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
                        return;
                    }
                }

                // For a video at "/a/b.mp4" titled "Clip", this sends base + data + ".mp4", the
                // MIME type from the data Uri, and the title "Clip.mp4".
                CommonService.showContent(getActivity(), url + extension, mime, content.getTitle() + extension);
            }
        };

        // Each branch runs only for the newly checked button, because the uncheck event of the
        // previous button has isChecked false. A tab change always starts again at the directory
        // list.
        tabContent.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (checkedId == R.id.CONTENT_IMAGES && isChecked) {
                root = true;
                folder = null;
                mediaType = MediaType.TYPE_IMAGE;
                gridLayoutManager.setSpanCount(3);
                adapterContentImages.setMediaType(MediaType.TYPE_IMAGE);
                getContent();
            }
            if (checkedId == R.id.CONTENT_VIDEO && isChecked) {
                root = true;
                folder = null;
                mediaType = MediaType.TYPE_VIDEO;
                gridLayoutManager.setSpanCount(3);
                adapterContentImages.setMediaType(MediaType.TYPE_VIDEO);
                getContent();
            }
            if (checkedId == R.id.CONTENT_AUDIO && isChecked) {
                root = true;
                folder = null;
                mediaType = MediaType.TYPE_AUDIO;
                gridLayoutManager.setSpanCount(1);
                adapterContentImages.setMediaType(MediaType.TYPE_AUDIO);
                getContent();
            }
        });

        btnPermission.setOnClickListener(v -> {
            // The permission requested here must match the one getContent checks: from API 33 it
            // is the media-type-specific permission, and below that it is the single storage
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                switch (mediaType) {
                    case TYPE_AUDIO:
                        requestPermissionLauncher.launch(android.Manifest.permission.READ_MEDIA_AUDIO);
                        break;
                    case TYPE_IMAGE:
                        requestPermissionLauncher.launch(android.Manifest.permission.READ_MEDIA_IMAGES);
                        break;
                    case TYPE_VIDEO:
                        requestPermissionLauncher.launch(android.Manifest.permission.READ_MEDIA_VIDEO);
                        break;
                }
            } else {
                requestPermissionLauncher.launch(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });

        // getContent runs before checkSupport so that, for an unsupported device, the list and
        // permission panel it may show are hidden again.
        getContent();
        checkSupport();

        commandReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter("action_connect");
        // The receiver is registered as exported, so "action_connect" broadcasts from outside the
        // app are also delivered.
        ContextCompat.registerReceiver(getActivity(), commandReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current device can change while this screen is hidden, so support is checked again
        // each time it resumes.
        checkSupport();
    }

    @Override
    public void onDestroyView() {
        // Any failure here is swallowed, such as an unregister for a receiver that is not
        // registered or a null activity.
        try {
            getActivity().unregisterReceiver(commandReceiver);
        } catch (Exception ex) {
            // Nothing
        }
        super.onDestroyView();
    }

    /**
     * Missing permission empties the adapter and shows the panel, then calls checkSupport, which
     * hides that panel again if the device is unsupported.
     */
    private void getContent() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            switch (mediaType) {
                case TYPE_AUDIO:
                    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        llPermission.setVisibility(View.VISIBLE);
                        tvPermission.setText(getString(R.string.content_permission_text, getString(R.string.content_audio)));
                        adapterContentImages.updateList(null, true);
                        checkSupport();
                        return;
                    }
                    llPermission.setVisibility(View.GONE);
                    break;
                case TYPE_IMAGE:
                    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                        llPermission.setVisibility(View.VISIBLE);
                        tvPermission.setText(getString(R.string.content_permission_text, getString(R.string.content_images)));
                        adapterContentImages.updateList(null, true);
                        checkSupport();
                        return;
                    }
                    llPermission.setVisibility(View.GONE);
                    break;
                case TYPE_VIDEO:
                    if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                        llPermission.setVisibility(View.VISIBLE);
                        tvPermission.setText(getString(R.string.content_permission_text, getString(R.string.content_video)));
                        adapterContentImages.updateList(null, true);
                        checkSupport();
                        return;
                    }
                    llPermission.setVisibility(View.GONE);
                    break;
            }
        } else {
            // Below API 33 the permission text is not set, so the panel keeps whatever text its
            // layout provides.
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                llPermission.setVisibility(View.VISIBLE);
                adapterContentImages.updateList(null, true);
                checkSupport();
                return;
            }
            llPermission.setVisibility(View.GONE);
        }

        List<str_content> listContent;
        if (root) {
            listContent = UtilsMedia.getLocalDirectories(getActivity(), mediaType);
        } else {
            listContent = UtilsMedia.getContentFolders(getActivity(), mediaType, folder);
            // The list returned for a folder must accept add, because the "..." entry with empty
            // fields is inserted at index 0.
            listContent.add(0, new str_content("...", "", "", "", "", ""));
        }

        adapterContentImages.updateList(listContent, root);
        // The adapter is attached again on every load; the first load attaches it for the first
        // time.
        rvList.setAdapter(adapterContentImages);
    }

    /**
     * Shows the lock overlay over the content and wires its upgrade button; the overlay stays
     * visible once shown.
     */
    private void contentLock() {
        LinearLayout lock = getView().findViewById(R.id.CONTENT_LOCK);
        MaterialButton premium = getView().findViewById(R.id.CONTENT_PREMIUM);

        lock.setVisibility(View.VISIBLE);
        // The empty listener makes the overlay take taps, so items underneath cannot be pressed
        // through it.
        lock.setOnClickListener(v -> {
        });
        premium.setOnClickListener(v -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Tablets open the settings screen with argument 2, and phones open the premium
            // screen. Both replace MAIN_FRAME and can be undone with Back.
            if (getResources().getBoolean(R.bool.is_tablet)) {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                android.R.animator.fade_in,
                                android.R.animator.fade_out,
                                android.R.animator.fade_in,
                                android.R.animator.fade_out
                        )
                        .replace(R.id.MAIN_FRAME, FragmentSettingsTablet.newInstance(2), "f_settings")
                        .addToBackStack("f_settings").commitAllowingStateLoss();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                android.R.animator.fade_in,
                                android.R.animator.fade_out,
                                android.R.animator.fade_in,
                                android.R.animator.fade_out
                        )
                        .replace(R.id.MAIN_FRAME, FragmentPremium.newInstance(), "f_premium")
                        .addToBackStack("f_premium").commitAllowingStateLoss();
            }
        });

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.content_background, typedValue, true);
        int color = typedValue.data;

        // The gradient runs from the theme colour at alpha 76 (255 × 0.3 = 76.5, truncated) to the
        // full colour. The centre at 0.6 of the height keeps the lower part opaque.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ColorUtils.setAlphaComponent(color, (int) (255 * 0.3f)),
                        color, color
                });
        gradient.setCornerRadius(0f);
        gradient.setGradientCenter(0.5f, 0.6f);
        lock.setBackground(gradient);
    }

    /**
     * Support is true by default. Only a missing device or one of the listed types turns it off,
     * so any type not listed counts as supported.
     */
    private void checkSupport() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        boolean support = true;
        str_tv tv = ((AppTv) getActivity().getApplication()).getPreferences().getCurrentDevice();
        if (tv == null) {
            support = false;
        } else {
            switch (tv.getType()) {
                case TYPE_ANDROID_TV:
                case TYPE_DLNA:
                case TYPE_ROKU:
                case TYPE_TIZEN_OLD:
                case TYPE_UNKNOWN:
                case TYPE_WAIT:
                    support = false;
                    break;
            }
        }

        if (support) {
            tabContent.setVisibility(View.VISIBLE);
            rvList.setVisibility(View.VISIBLE);
            llNotSupport.setVisibility(View.GONE);
        } else {
            // The permission panel is hidden here as well, so an unsupported device shows only the
            // not-supported message with the device's custom name.
            llPermission.setVisibility(View.GONE);
            tabContent.setVisibility(View.GONE);
            rvList.setVisibility(View.GONE);
            llNotSupport.setVisibility(View.VISIBLE);
            if (tv != null) {
                tvNotSupport.setText(tv.getNameCustom());
            } else {
                tvNotSupport.setText("");
            }
        }
    }

    public class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String cmd = intent.getStringExtra("cmd");
                // A missing "cmd" extra makes this switch throw on null, which the catch below
                // swallows; only "cmd_ready" and "cmd_connect" trigger a support check.
                switch (cmd) {
                    case "cmd_ready":
                    case "cmd_connect":
                        checkSupport();
                        break;
                }
            } catch (Exception ex) {
                // Nothing
            }
        }
    }
}
