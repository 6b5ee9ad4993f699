/*
 * Feeds a RecyclerView with the apps of the TV that is currently selected, and draws each app's
 * icon according to the device type stored on the item. The constructor and updateList copy the
 * caller's list into items, optionally adding a placeholder entry whose type is TYPE_UNKNOWN.
 * getItemViewType maps that placeholder to the loading layout and every other entry to the item
 * layout. ViewHolderItem.bind sends each item to one icon routine, which shows a bundled resource,
 * a Base64 bitmap, an image loaded by Glide or a coloured tile with the name, and wires a click on
 * the tile to the abstract onOpen. tvCurrent and appsIcon are read from the application
 * preferences and shared by all holders through the outer instance.
 */
package com.elvitec.universalremote.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.connectsdk.core.AppInfo;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.str_tv;
import com.google.android.material.card.MaterialCardView;
import com.hisensetv.PreferencesHisense;
import com.elvitec.AppUniversal;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.struct.samsung.str_api_apps;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply onOpen, which receives the AppUniversal whose tile was tapped.
 */
public abstract class AdapterApps extends RecyclerView.Adapter<AdapterApps.ViewHolder> {

    private final Activity activity;
    /**
     * The caller's list as last passed in; it is kept by reference and only read here, never
     * changed, being copied into items by genItems.
     */
    private List<AppUniversal> list;
    /**
     * What the RecyclerView actually shows: the entries of list plus, when isLoading was true at
     * the last genItems call, one trailing placeholder. Positions and getItemCount both come from
     * this list.
     */
    private final List<AppUniversal> items;
    private final PreferencesHisense preferencesHisense;
    /**
     * Device read from preferences in the constructor and again in updateList; rokuIcon builds its
     * icon URL from this device's connect address.
     */
    private str_tv tvCurrent;
    /**
     * App catalogue read only in updateList; until then it is null, and every lookup loop in
     * hisenseVidaaIcon runs zero times.
     */
    private str_api_apps appsIcon;

    /**
     * Read by genItems to decide whether the placeholder row is added.
     */
    private boolean isLoading;
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder; they only
     * need to differ from each other.
     */
    private final int TYPE_ITEM = 1;
    private final int TYPE_LOADING = 2;

    public AdapterApps(Activity activity, List<AppUniversal> lists) {
        this.activity = activity;
        this.list = lists;
        this.isLoading = false;
        this.items = new ArrayList<>();
        this.preferencesHisense = new PreferencesHisense(activity);
        // Read here as well as in updateList, so rows bound before the first updateList still have
        // a device to build URLs from.
        tvCurrent = ((AppTv) activity.getApplication()).getPreferences().getCurrentDevice();
        // isLoading is still false at this point, so the first items list is an exact copy of
        // lists.
        genItems();
    }

    /**
     * Both shared values are refreshed before the rebuild, so rows redrawn by notifyDataSetChanged
     * see the new device and catalogue.
     */
    public void updateList(List<AppUniversal> lists) {
        tvCurrent = ((AppTv) activity.getApplication()).getPreferences().getCurrentDevice();

        // The catalogue is fetched with the TYPE_TIZEN_NEW type whatever device is current;
        // hisenseVidaaIcon is its only reader.
        appsIcon = ((AppTv) activity.getApplication()).getPreferences().getServerApps(str_tv.DeviceType.TYPE_TIZEN_NEW, false);

        this.list = lists;
        genItems();
        // A full refresh is used because items is rebuilt from scratch, so no per-position change
        // events are available.
        notifyDataSetChanged();
    }

    /**
     * Stores the flag and redraws; the placeholder row itself is added or dropped only when
     * genItems next runs, which happens in the constructor and in updateList.
     */
    public void setLoading(boolean value) {
        this.isLoading = value;
        notifyDataSetChanged();
    }

    /**
     * Refills items in place, since the field is final. A null list gives no app rows. For
     * example, three apps with isLoading true yield four rows, the last being the placeholder.
     */
    private void genItems() {
        items.clear();

        if (this.list != null) {
            items.addAll(this.list);
        }

        if (isLoading) {
            // The placeholder is recognised only by its TYPE_UNKNOWN type, so any entry of that
            // type renders as the loading row.
            items.add(new AppUniversal(str_tv.DeviceType.TYPE_UNKNOWN));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every type other than TYPE_UNKNOWN, including types that bind has no case for, yields
        // TYPE_ITEM.
        return items.get(position).getType() == str_tv.DeviceType.TYPE_UNKNOWN ? TYPE_LOADING : TYPE_ITEM;
    }

    @NonNull
    @Override
    public AdapterApps.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any code other than TYPE_ITEM gets the loading layout, matching the two codes
        // getItemViewType can return.
        if (viewType != TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_app_loading, parent, false);
            return new ViewHolderLoading(v);
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_app_item, parent, false);
        return new ViewHolderItem(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterApps.ViewHolder holder, int position) {
        // default falls through to TYPE_ITEM, and the casts hold because onCreateViewHolder built
        // the matching holder class for the same view type.
        switch (getItemViewType(position)) {
            default:
            case TYPE_ITEM:
                ((ViewHolderItem) holder).bind(items.get(position));
                break;
            case TYPE_LOADING:
                ((ViewHolderLoading) holder).bind();
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the placeholder row too when it is present.
        return items.size();
    }

    public abstract void onOpen(AppUniversal app);

    /**
     * Common base so the adapter can hand back either holder class from one method.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Not static, so its icon routines can read the outer adapter's preferencesHisense, tvCurrent
     * and appsIcon.
     */
    public class ViewHolderItem extends ViewHolder {
        private final MaterialCardView llLayout;
        private final ImageView ivImage;
        private final TextView tvTitle;

        public ViewHolderItem(View itemView) {
            super(itemView);
            llLayout = itemView.findViewById(R.id.ITEM_LAYOUT);
            ivImage  = itemView.findViewById(R.id.ITEM_IMAGE);
            tvTitle = itemView.findViewById(R.id.ITEM_TITLE_LOGO);
        }

        /**
         * Holders are recycled, so each branch sets the views it needs; whatever a branch leaves
         * untouched keeps the state from an earlier bind. Types with no case draw nothing new but
         * still get the click listener.
         */
        public void bind(AppUniversal item) {

            switch (item.getType()) {
                case TYPE_HISENSE:
                    hisenseVidaaIcon(item.getAppInfo());
                    break;
                case TYPE_TIZEN_HJ:
                case TYPE_TIZEN_NEW:
                case TYPE_TIZEN_OLD:
                    // The title is hidden here because samsungIcon never touches tvTitle.
                    tvTitle.setVisibility(View.GONE);
                    samsungIcon(item.getAppSamsung());
                    break;
                case TYPE_WEBOS:
                case TYPE_NETCAST:
                    lgIcon(item.getAppInfo());
                    break;
                case TYPE_ROKU:
                    rokuIcon(item.getAppInfo());
                    tvTitle.setVisibility(View.GONE);
                    break;
                case TYPE_ANDROID_TV:
                    androidIcon(item.getAppInfo());
                    break;
                case TYPE_AMAZON_ADB:
                    amazonIcon(item.getAppInfo());
                    break;
            }

            // The listener is replaced on every bind, so a recycled tile always opens the item it
            // now shows.
            llLayout.setOnClickListener(view -> onOpen(item));
        }

        /**
         * Tries in order: a bundled mipmap for four fixed app IDs, then a Base64 icon, then an
         * icon path on the fixed icon host, and otherwise clears the image.
         */
        private void samsungIcon(str_app_data_item app) {

            switch (app.getAppId()) {
                case "11101200001":
                    ivImage.setImageResource(R.mipmap.ic_app_samsung_netflix);
                    break;
                case "3201512006785":
                    ivImage.setImageResource(R.mipmap.ic_app_samsung_prime);
                    break;
                case "3201807016597":
                    ivImage.setImageResource(R.mipmap.ic_app_samsung_appletv);
                    break;
                case "3201901017640":
                    ivImage.setImageResource(R.mipmap.ic_app_samsung_disney);

                    break;
                default:
                    // A Base64 icon wins over the URL; the return after it skips both the URL load
                    // and the final clear.
                    String iconBase = app.getBaseIcon();
                    if (iconBase != null) {
                        try {
                            byte[] decodedString = Base64.decode(iconBase, Base64.DEFAULT);
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            ivImage.setImageBitmap(decodedByte);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            ivImage.setImageBitmap(null);
                        }
                        return;
                    }

                    if (app.getUrlIcon() != null) {
                        // getUrlIcon is appended straight to the host string, so it has to be a
                        // path that continues the host part of the URL.
                        Glide.with(itemView.getContext())
                                .load("https://app-icons.example" + app.getUrlIcon())
                                .apply(RequestOptions.centerCropTransform())
                                .into(ivImage);
                        return;
                    }

                    // Nothing usable was supplied, so any icon left from a recycled row is
                    // removed.
                    ivImage.setImageDrawable(null);
                    break;
            }
        }

        /**
         * With an image path, loads it from the icon host and hides the title; otherwise shows the
         * app name on a coloured tile.
         */
        private void lgIcon(AppInfo app) {

            if (app.getImage() != null) {
                Glide.with(itemView.getContext())
                        .load("https://app-icons.example" + app.getImage())
                        .into(ivImage);
                tvTitle.setVisibility(View.GONE);
                ivImage.setBackgroundColor(Color.TRANSPARENT);
                return;
            }

            // Resource 0 removes any icon left from a recycled row, so the background colour shows
            // through.
            ivImage.setImageResource(0);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(app.getName());
            // The tile colour is the name length modulo 10: a name of 12 characters gives 2, so
            // app_background_2. Each remainder 0 to 9 has a case, so the background is always set;
            // getName must be non-null.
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

        /**
         * Asks the device itself for the icon over HTTP. The URL is formatted from tvCurrent's
         * connect address, port 8060 and the app ID, using positional arguments. A null app leaves
         * the view as it was.
         */
        private void rokuIcon(AppInfo app) {
            if (app == null) {
                return;
            }

            String iconUrl = String.format("http://%1$s:8060/query/icon/%2$s", tvCurrent.getIpConnect(), app.getId());
            Glide.with(itemView.getContext())
                    .load(iconUrl)
                    .into(ivImage);
        }

        /**
         * getImage is loaded as given, with no host prefix, so it must already be something Glide
         * can load on its own.
         */
        private void amazonIcon(AppInfo app) {
            Glide.with(itemView.getContext())
                    .load(app.getImage())
                    .into(ivImage);
            tvTitle.setVisibility(View.GONE);
            ivImage.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Same two outcomes as lgIcon: a remote icon under the fixed host, or the name on a
         * coloured tile.
         */
        private void androidIcon(AppInfo app) {
            if (app.getImage() != null) {
                Glide.with(itemView.getContext())
                        .load("https://app-icons.example" + app.getImage())
                        .into(ivImage);
                tvTitle.setVisibility(View.GONE);
                ivImage.setBackgroundColor(Color.TRANSPARENT);
                return;
            }

            ivImage.setImageResource(0);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(app.getName());
            // For example, a name of 8 characters gives 8, so the tile uses app_background_8.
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

        /**
         * Three stages: an icon cached in preferencesHisense under the app ID; else, for four
         * fixed names, an icon chosen by matching IDs in the appsIcon catalogue; else the name on
         * a coloured tile.
         */
        private void hisenseVidaaIcon(AppInfo app) {
            String iconBase = AdapterApps.this.preferencesHisense.getIcon(app.getId());
            if (iconBase != null) {
                // The 7 added to indexOf is the length of "base64,", so the substring starts at
                // the first encoded character.
                try {
                    // Drop the data URI prefix before decoding
                    iconBase = iconBase.substring(iconBase.indexOf("base64,") + 7);
                    byte[] decodedString = Base64.decode(iconBase, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    ivImage.setImageBitmap(decodedByte);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                tvTitle.setVisibility(View.GONE);
                ivImage.setBackgroundColor(Color.TRANSPARENT);

                return;
            }

            // For the four fixed names, a match in the catalogue swaps in an icon and hides the
            // title. If appsIcon is null or has no matching ID, nothing is set, and the row keeps
            // whatever an earlier bind drew.
            switch (app.getName()) {
                case "Prime Video":

                    // The null check sits in the loop condition, so a null catalogue just gives
                    // zero passes. Either of the two IDs counts as a match, and the first match
                    // ends the search.
                    for (int i = 0; AdapterApps.this.appsIcon != null && i < AdapterApps.this.appsIcon.getData().size(); i++) {
                        if (AdapterApps.this.appsIcon.getData().get(i).getAppId().equals("3201512006785") || AdapterApps.this.appsIcon.getData().get(i).getAppId().equals("3201910019365")) {
                            ivImage.setImageResource(R.mipmap.ic_app_samsung_prime);

                            tvTitle.setVisibility(View.GONE);
                            ivImage.setBackgroundColor(Color.TRANSPARENT);

                            // This break only leaves the for loop; the case's own break follows
                            // it.
                            break;
                        }
                    }

                    break;
                case "Netflix":

                    for (int i = 0; AdapterApps.this.appsIcon != null && i < AdapterApps.this.appsIcon.getData().size(); i++) {
                        if (AdapterApps.this.appsIcon.getData().get(i).getAppId().equals("11101200001") || AdapterApps.this.appsIcon.getData().get(i).getAppId().equals("3201907018807")) {
                            ivImage.setImageResource(R.mipmap.ic_app_samsung_netflix);

                            tvTitle.setVisibility(View.GONE);
                            ivImage.setBackgroundColor(Color.TRANSPARENT);

                            break;
                        }
                    }

                    break;
                case "Apple TV+":

                    for (int i = 0; AdapterApps.this.appsIcon != null && i < AdapterApps.this.appsIcon.getData().size(); i++) {
                        if (AdapterApps.this.appsIcon.getData().get(i).getAppId().equals("3201807016597")) {
                            ivImage.setImageResource(R.mipmap.ic_app_samsung_appletv);

                            tvTitle.setVisibility(View.GONE);
                            ivImage.setBackgroundColor(Color.TRANSPARENT);

                            break;
                        }
                    }

                    break;
                case "YouTube":

                    for (int i = 0; AdapterApps.this.appsIcon != null && i < AdapterApps.this.appsIcon.getData().size(); i++) {
                        if (AdapterApps.this.appsIcon.getData().get(i).getAppId().equals("111299001912")) {
                            // Unlike the other three names, this icon comes from the matched
                            // catalogue entry's own icon path on the fixed host.
                            Glide.with(itemView.getContext())
                                    .load("https://app-icons.example" + AdapterApps.this.appsIcon.getData().get(i).getIcon())
                                    .into(ivImage);

                            tvTitle.setVisibility(View.GONE);
                            ivImage.setBackgroundColor(Color.TRANSPARENT);

                            break;
                        }
                    }

                    break;
                // Names not listed above get the coloured tile, as in lgIcon; for example, a
                // 5-character name gets app_background_5.
                default:

                    ivImage.setImageResource(0);
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(app.getName());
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

    /**
     * Placeholder holder: its bind sets nothing, so the loading layout shows exactly as inflated.
     */
    public static class ViewHolderLoading extends ViewHolder {

        public ViewHolderLoading(View itemView) {
            super(itemView);
        }

        public void bind() {

        }

    }

    /**
     * Returns the flag last stored by the constructor or setLoading, which may differ from whether
     * items currently holds a placeholder.
     */
    public boolean isLoading() {
        return isLoading;
    }

}
