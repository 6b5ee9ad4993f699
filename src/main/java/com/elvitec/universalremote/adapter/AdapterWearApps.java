/*
 * Feeds a RecyclerView with a grid of TV apps, drawing each as a card whose icon depends on the
 * platform type of the entry. The constructor and updateList both read the current device and a
 * cached app catalogue from Preferences; genItems then copies the given list and, when the device
 * is of a NETCAST or WEBOS type, writes catalogue icon paths into matching entries. Binding sends
 * each entry to one per-platform icon method. That method loads a remote image with Glide, decodes
 * a Base64 bitmap, picks a bundled mipmap, or falls back to a text tile coloured by name length. A
 * tap on a card calls the abstract onOpen, so the subclass decides what opening an app means.
 */
package com.elvitec.universalremote.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.connectsdk.core.AppInfo;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.str_tv;
import com.google.android.material.card.MaterialCardView;
import com.hisensetv.PreferencesHisense;
import com.elvitec.AppUniversal;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.struct.samsung.str_api_app;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterWearApps extends RecyclerView.Adapter<AdapterWearApps.ViewHolder> {

    /**
     * Last list handed in by the caller; used only as the source for genItems and may be null.
     */
    private List<AppUniversal> list;
    /**
     * Rows actually shown. It is rebuilt in place by genItems, so getItemCount and
     * onBindViewHolder read this list and never the caller's one.
     */
    private final List<AppUniversal> items;
    /**
     * Catalogue loaded under the WEBOS type. When it is null, genItems adds no icons and the
     * fixed-name lookups for HISENSE entries find nothing.
     */
    private str_api_apps appsIcon;
    /**
     * Device selected in preferences. Its type decides whether catalogue icons are merged, and its
     * connect IP builds the ROKU icon URLs.
     */
    private str_tv tvCurrent;
    private final Preferences preferences;
    /**
     * Holds stored Base64 icons for HISENSE entries, looked up by app ID.
     */
    private final PreferencesHisense preferencesHisense;

    /**
     * Called from each card's click listener with the entry bound to that card.
     */
    public abstract void onOpen(AppUniversal item);

    /**
     * Reads the device and the catalogue once and builds items at once, so the adapter has rows
     * before its first layout; the activity serves only as context for the two preference stores.
     */
    public AdapterWearApps(Activity activity, List<AppUniversal> list) {
        this.list = list;
        this.items = new ArrayList<>();
        this.preferences = new Preferences(activity);
        this.preferencesHisense = new PreferencesHisense(activity);
        this.tvCurrent = preferences.getCurrentDevice();
        this.appsIcon = preferences.getServerApps(str_tv.DeviceType.TYPE_WEBOS, false);
        genItems();
    }

    /**
     * Re-reads the device and the catalogue before rebuilding. A device switched since
     * construction therefore changes which entries get catalogue icons and which host ROKU URLs
     * use. notifyDataSetChanged redraws every row because no per-item diff is computed.
     */
    public void updateList(List<AppUniversal> list) {
        this.tvCurrent = preferences.getCurrentDevice();
        this.appsIcon = preferences.getServerApps(str_tv.DeviceType.TYPE_WEBOS, false);
        this.list = list;
        genItems();
        notifyDataSetChanged();
    }

    /**
     * A null list leaves the adapter empty. items holds the same AppUniversal objects as the
     * caller's list, so setImage changes those objects as well.
     */
    private void genItems() {
        items.clear();
        if(list != null) {
            items.addAll(list);
        }

        if(appsIcon != null) {
            // The check reads the type of the current device, not of each entry. Under any other
            // device type, entries keep whatever image their AppInfo already has.
            if(tvCurrent.getType() == str_tv.DeviceType.TYPE_NETCAST || tvCurrent.getType() == str_tv.DeviceType.TYPE_WEBOS) {
                // Cost grows as items times catalogue size. Matching uses exact equality of the
                // AppInfo ID and the catalogue app ID, and the break keeps the first match. For
                // example, an entry whose ID equals data[3]'s app ID takes data[3]'s icon5x, which
                // may be null, so lgIcon then shows the text tile.
                for (int i = 0; i < items.size(); i++) {
                    for (int j = 0; j < appsIcon.getData().size(); j++) {
                        if (items.get(i).getAppInfo().getId().equals(appsIcon.getData().get(j).getAppId())) {
                            @Nullable String icon5x = appsIcon.getData().get(j).getIcon5x();
                            items.get(i).getAppInfo().setImage(icon5x);

                            break;
                        }
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, since RecyclerView attaches the row itself; every row uses
        // this layout because viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_app_item, parent, false);
        return new ViewHolderItem(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterWearApps.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ViewHolderItem.
        final ViewHolderItem viewHolder = (ViewHolderItem) holder;
        viewHolder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Base holder used as the adapter's generic parameter; it carries no state of its own.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Non-static so the bind helpers can read tvCurrent, appsIcon and preferencesHisense and call
     * onOpen.
     */
    public class ViewHolderItem extends ViewHolder {

        private final MaterialCardView llLayout;
        private final ImageView ivImage;
        private final TextView tvTitle;

        /**
         * Views are looked up once per holder and reused each time the holder is rebound.
         */
        public ViewHolderItem(View itemView) {
            super(itemView);
            this.llLayout = itemView.findViewById(R.id.ITEM_LAYOUT);
            this.ivImage = itemView.findViewById(R.id.ITEM_IMAGE);
            this.tvTitle = itemView.findViewById(R.id.ITEM_TITLE_LOGO);
        }

        /**
         * Types with no case below change neither image nor title; for them only the click
         * listener is set.
         */
        public void bind(AppUniversal item) {
            switch (item.getType()) {
                case TYPE_TIZEN_OLD:
                case TYPE_TIZEN_HJ:
                case TYPE_TIZEN_NEW:
                    // The title is hidden first because samsungIcon never shows text.
                    tvTitle.setVisibility(View.GONE);
                    samsungIcon(item.getAppSamsung());
                    break;
                case TYPE_NETCAST:
                case TYPE_WEBOS:
                    lgIcon(item.getAppInfo());
                    break;
                case TYPE_ROKU:
                    tvTitle.setVisibility(View.GONE);
                    rokuIcon(item.getAppInfo());
                    break;
                case TYPE_AMAZON_ADB:
                    amazonIcon(item.getAppInfo());
                    break;
                case TYPE_HISENSE:
                    hisenseVidaaIcon(item.getAppInfo());
                    break;
                case TYPE_ANDROID_TV:
                    androidIcon(item.getAppInfo());
                    break;
            }

            // The listener is replaced on every bind, so a rebound card opens the entry bound to
            // it last.
            llLayout.setOnClickListener(view -> onOpen(item));
        }

        /**
         * Four fixed app IDs map to bundled mipmap icons. Any other ID tries the entry's Base64
         * icon first, then a URL path appended to a fixed icon host, and clears the image when
         * neither exists.
         */
        private void samsungIcon(str_app_data_item app) {
            switch (app.getAppId()) {
                case "11101200001":
                    ivImage.setImageResource(R.mipmap.ic_app_samsung_netflix);
                    break;
                case "3201807016597":
                    ivImage.setImageResource(R.mipmap.ic_app_samsung_appletv);
                    break;
                case "3201512006785":
                    ivImage.setImageResource(R.mipmap.ic_app_samsung_prime);
                    break;
                case "3201901017640":
                    ivImage.setImageResource(R.mipmap.ic_app_samsung_disney);
                    break;
                default:
                    String base64 = app.getBaseIcon();
                    if (base64 != null) {
                        try {
                            // Malformed Base64 throws IllegalArgumentException, which is caught
                            // below and leaves the current image in place. Bytes that are not an
                            // image make decodeByteArray return null, which clears the view.
                            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            ivImage.setImageBitmap(decodedByte);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    } else if(app.getUrlIcon() != null) {
                        // The URL path is appended with no separator added, and centerCrop fills
                        // the view, trimming the edges of the icon.
                        Glide.with(itemView.getContext()).load("https://icons.example" + app.getUrlIcon()).apply(RequestOptions.centerCropTransform()).into(ivImage);
                    } else {
                        // Clearing keeps a rebound holder from showing the icon of the row it last
                        // displayed.
                        ivImage.setImageDrawable(null);
                    }
            }
        }

        /**
         * Uses the icon path that genItems copied from the catalogue when there is one; otherwise
         * it draws a text tile with the app name. In the image case the title is hidden and the
         * background set transparent, so a tile colour from an earlier bind does not show around
         * the icon.
         */
        private void lgIcon(AppInfo app) {
            if (app.getImage() != null) {
                Glide.with(itemView.getContext()).load("https://icons.example" + app.getImage()).into(ivImage);
                tvTitle.setVisibility(View.GONE);
                ivImage.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // Resource ID 0 clears the image, leaving only the coloured background and the
                // title.
                ivImage.setImageResource(0);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(app.getName());
                // Autosize is switched off and the size reset to 14sp first, so each bind starts
                // from a known size. post queues the re-enable until after this bind returns, and
                // the text then shrinks from 14 down to 9 in 1sp steps to fit.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(tvTitle, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvTitle.post(() -> {
                    try {
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitle, 9, 14, 1, TypedValue.COMPLEX_UNIT_SP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // Name length modulo 10 picks one of ten colours, so a given name always gets the
                // same colour. For example, a 7-character name gets app_background_7 and a
                // 12-character name gets app_background_2. getName must not be null here.
                switch (app.getName().length() % 10) {
                    case 0:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_0));
                        break;
                    case 1:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_1));
                        break;
                    case 2:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_2));
                        break;
                    case 3:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_3));
                        break;
                    case 4:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_4));
                        break;
                    case 5:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_5));
                        break;
                    case 6:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_6));
                        break;
                    case 7:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_7));
                        break;
                    case 8:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_8));
                        break;
                    case 9:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_9));
                        break;
                }
            }
        }

        /**
         * A null AppInfo leaves the row untouched. Otherwise the icon is fetched over plain HTTP
         * from the TV itself, using the connect IP of tvCurrent as last refreshed by the
         * constructor or updateList, with the app ID in the path.
         */
        private void rokuIcon(AppInfo app) {
            if (app == null) {
                return;
            }
            String url = String.format("http://%1$s:8060/query/icon/%2$s", tvCurrent.getIpConnect(), app.getId());
            Glide.with(itemView.getContext()).load(url).into(ivImage);
        }

        /**
         * Loads getImage exactly as stored, with no host prefix unlike lgIcon and androidIcon, so
         * the entry must already hold a full loadable address.
         */
        private void amazonIcon(AppInfo app) {
            Glide.with(itemView.getContext()).load(app.getImage()).into(ivImage);
            tvTitle.setVisibility(View.GONE);
            ivImage.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Same image-or-text-tile rule as lgIcon. The image path here normally comes from the
         * entry itself, because genItems only fills icons while the current device is NETCAST or
         * WEBOS.
         */
        private void androidIcon(AppInfo app) {
            if (app.getImage() != null) {
                Glide.with(itemView.getContext()).load("https://icons.example" + app.getImage()).into(ivImage);
                tvTitle.setVisibility(View.GONE);
                ivImage.setBackgroundColor(Color.TRANSPARENT);
            } else {
                ivImage.setImageResource(0);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(app.getName());
                TextViewCompat.setAutoSizeTextTypeWithDefaults(tvTitle, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tvTitle.post(() -> {
                    try {
                        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitle, 9, 14, 1, TypedValue.COMPLEX_UNIT_SP);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                // Same length-modulo-10 colour choice as lgIcon, so one name gets the same tile
                // colour on both platforms.
                switch (app.getName().length() % 10) {
                    case 0:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_0));
                        break;
                    case 1:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_1));
                        break;
                    case 2:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_2));
                        break;
                    case 3:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_3));
                        break;
                    case 4:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_4));
                        break;
                    case 5:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_5));
                        break;
                    case 6:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_6));
                        break;
                    case 7:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_7));
                        break;
                    case 8:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_8));
                        break;
                    case 9:
                        ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_9));
                        break;
                }
            }
        }

        /**
         * A stored icon for the app ID wins. Otherwise a few fixed app names are checked against
         * catalogue entries with fixed IDs, and any other name gets the text tile.
         */
        private void hisenseVidaaIcon(AppInfo app) {
            String base64 = preferencesHisense.getIcon(app.getId());
            if(base64 != null) {
                try {
                    // Strip the data-URL prefix before decoding
                    String base64icon = base64.substring(base64.indexOf("base64,") + 7);
                    byte[] decodedString = Base64.decode(base64icon, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    ivImage.setImageBitmap(decodedByte);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // These run even when decoding threw, so a bad stored icon gives an empty
                // transparent card instead of the text tile.
                tvTitle.setVisibility(View.GONE);
                ivImage.setBackgroundColor(Color.TRANSPARENT);
            } else {
                switch (app.getName()) {
                    case "YouTube":
                        // The null check sits in the loop condition, so a missing catalogue skips
                        // the loop. When no catalogue entry has the fixed ID, nothing on the row
                        // is changed.
                        for(int i = 0; appsIcon != null && i < appsIcon.getData().size(); i++) {
                            if(appsIcon.getData().get(i).getAppId().equals("111299001912")) {
                                // Reads getIcon here, not the getIcon5x that genItems copies.
                                Glide.with(itemView.getContext()).load("https://icons.example" + appsIcon.getData().get(i).getIcon()).into(ivImage);
                                tvTitle.setVisibility(View.GONE);
                                ivImage.setBackgroundColor(Color.TRANSPARENT);
                                break;
                            }
                        }
                        break;
                    case "Netflix":
                        for(int i = 0; appsIcon != null && i < appsIcon.getData().size(); i++) {
                            // Either of two catalogue IDs counts as a match. The image drawn is a
                            // bundled mipmap, so the catalogue only confirms that such an entry
                            // exists.
                            if(appsIcon.getData().get(i).getAppId().equals("3201907018807") || appsIcon.getData().get(i).getAppId().equals("11101200001")) {
                                ivImage.setImageResource(R.mipmap.ic_app_samsung_netflix);
                                tvTitle.setVisibility(View.GONE);
                                ivImage.setBackgroundColor(Color.TRANSPARENT);
                                break;
                            }
                        }
                        break;
                    case "Prime Video":
                        for(int i = 0; appsIcon != null && i < appsIcon.getData().size(); i++) {
                            if(appsIcon.getData().get(i).getAppId().equals("3201512006785") || appsIcon.getData().get(i).getAppId().equals("3201910019365")) {
                                ivImage.setImageResource(R.mipmap.ic_app_samsung_prime);
                                tvTitle.setVisibility(View.GONE);
                                ivImage.setBackgroundColor(Color.TRANSPARENT);
                                break;
                            }
                        }
                        break;
                    case "Apple TV+":
                        for(int i = 0; appsIcon != null && i < appsIcon.getData().size(); i++) {
                            if(appsIcon.getData().get(i).getAppId().equals("3201807016597")) {
                                ivImage.setImageResource(R.mipmap.ic_app_samsung_appletv);
                                tvTitle.setVisibility(View.GONE);
                                ivImage.setBackgroundColor(Color.TRANSPARENT);
                                break;
                            }
                        }
                        break;
                    // Any other name gets the same text tile and autosize steps as lgIcon.
                    default:
                        ivImage.setImageResource(0);
                        tvTitle.setVisibility(View.VISIBLE);
                        tvTitle.setText(app.getName());
                        TextViewCompat.setAutoSizeTextTypeWithDefaults(tvTitle, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        tvTitle.post(() -> {
                            try {
                                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvTitle, 9, 14, 1, TypedValue.COMPLEX_UNIT_SP);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        // Same length-modulo-10 colour rule as the other text tiles.
                        switch (app.getName().length() % 10) {
                            case 0:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_0));
                                break;
                            case 1:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_1));
                                break;
                            case 2:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_2));
                                break;
                            case 3:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_3));
                                break;
                            case 4:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_4));
                                break;
                            case 5:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_5));
                                break;
                            case 6:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_6));
                                break;
                            case 7:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_7));
                                break;
                            case 8:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_8));
                                break;
                            case 9:
                                ivImage.setBackgroundColor(ContextCompat.getColor(ivImage.getContext(), R.color.app_background_9));
                                break;
                        }
                        break;
                }
            }
        }

    }
}
