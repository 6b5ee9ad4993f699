/*
 * Shows a fixed settings list in a RecyclerView: a device row on top followed by plain item rows,
 * with taps handed to the subclass through onOpen and onConfig. genList builds the entries once in
 * the constructor. getItemViewType maps each entry's str_settings.Type to an int view type, and
 * onCreateViewHolder and onBindViewHolder pick the holder from that int. The device row reads the
 * current device and power state from the application's preferences each time it is bound.
 */
package com.elvitec.universalremote.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.str_tv;
import com.google.android.material.button.MaterialButton;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.struct.str_settings;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterSettings extends RecyclerView.Adapter<AdapterSettings.ViewHolder> {

    /**
     * Int view types; the cases with the same names in getItemViewType are str_settings.Type
     * constants, mapped here one to one.
     */
    private final int TYPE_DIVIDER = 0;
    private final int TYPE_ITEM = 1;
    private final int TYPE_DEVICE = 2;

    private final List<str_settings> items;
    /**
     * Used to reach the application's preferences when binding the device row.
     */
    private final Activity activity;

    public AdapterSettings(Activity activity) {
        this.activity = activity;
        items = new ArrayList<>();
        genList();
    }

    /**
     * The order of additions is the order on screen: the device row first, then seven item rows;
     * no divider entry is added.
     */
    private void genList() {
        items.clear();
        items.add(new str_settings(str_settings.id_settings.ID_DEVICE, str_settings.Type.TYPE_DEVICE));
        items.add(new str_settings(str_settings.id_settings.ID_PREMIUM, str_settings.Type.TYPE_ITEM));
        items.add(new str_settings(str_settings.id_settings.ID_RESET, str_settings.Type.TYPE_ITEM));
        items.add(new str_settings(str_settings.id_settings.ID_CONTACT, str_settings.Type.TYPE_ITEM));
        items.add(new str_settings(str_settings.id_settings.ID_SUPPORT, str_settings.Type.TYPE_ITEM));
        items.add(new str_settings(str_settings.id_settings.ID_FOLLOW, str_settings.Type.TYPE_ITEM));
        items.add(new str_settings(str_settings.id_settings.ID_TS, str_settings.Type.TYPE_ITEM));
        items.add(new str_settings(str_settings.id_settings.ID_DEBUG, str_settings.Type.TYPE_ITEM));
    }

    @Override
    public int getItemViewType(int position) {
        switch (items.get(position).getType()) {
            default:
                // The default RecyclerView view type is 0, the same value as TYPE_DIVIDER, so an
                // unlisted type gets the divider layout.
                return super.getItemViewType(position);
            case TYPE_DIVIDER:
                return TYPE_DIVIDER;
            case TYPE_ITEM:
                return TYPE_ITEM;
            case TYPE_DEVICE:
                return TYPE_DEVICE;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            default:
            // Divider rows use the base holder and have no bind step.
            case TYPE_DIVIDER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_settings_divider, parent, false);
                return new ViewHolder(view);
            }
            case TYPE_ITEM: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_settings_item, parent, false);
                return new ViewHolderItem(view);
            }
            case TYPE_DEVICE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_settings_device, parent, false);
                return new ViewHolderDevice(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Divider rows fall through with nothing to bind.
        switch (getItemViewType(position)) {
            case TYPE_DEVICE:
                ((ViewHolderDevice) holder).bind(items.get(position));
                break;
            case TYPE_ITEM:
                ((ViewHolderItem) holder).bind(items.get(position));
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public abstract void onOpen(str_settings item);

    public abstract void onConfig();

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    public class ViewHolderItem extends ViewHolder {

        private final LinearLayout llContent;
        private final TextView tvTitle;
        private final TextView tvSubtitle;

        public ViewHolderItem(@NonNull View itemView) {
            super(itemView);
            llContent = itemView.findViewById(R.id.ITEM_LAYOUT);
            tvTitle = itemView.findViewById(R.id.ITEM_TITLE);
            tvSubtitle = itemView.findViewById(R.id.ITEM_SUBTITLE);
        }

        /**
         * The subtitle visibility is set in both branches, so a recycled holder never keeps the
         * premium subtitle on another row.
         */
        private void bind(str_settings item) {
            tvTitle.setText(item.getTitle());
            llContent.setOnClickListener(v -> onOpen(item));

            switch (item.getId()) {
                case ID_PREMIUM:
                    tvSubtitle.setVisibility(View.VISIBLE);
                    tvSubtitle.setText(R.string.settings_premium_subtitle);
                    break;
                default:
                    tvSubtitle.setVisibility(View.GONE);
                    break;
            }
        }

    }

    /**
     * Top row showing the current device; a tap on the row goes to onOpen and a tap on the config
     * button goes to onConfig.
     */
    public class ViewHolderDevice extends ViewHolder {

        private final LinearLayout llContent;
        private final TextView tvTitle;
        private final TextView tvSubtitle;
        private final MaterialButton btnConfig;

        public ViewHolderDevice(@NonNull View itemView) {
            super(itemView);
            llContent = itemView.findViewById(R.id.ITEM_LAYOUT);
            tvTitle = itemView.findViewById(R.id.ITEM_TITLE);
            tvSubtitle = itemView.findViewById(R.id.ITEM_SUBTITLE);
            btnConfig = itemView.findViewById(R.id.TOOLBAR_MORE);
        }

        private void bind(str_settings item) {
            // Read on each bind, so the row shows a new device or power state only after the
            // adapter is told to rebind.
            str_tv currentDevice = ((AppTv) activity.getApplication()).getPreferences().getCurrentDevice();
            // With no current device, both texts are blanked but the subtitle's visibility is left
            // as it was.
            if (currentDevice == null) {
                tvTitle.setText("");
                tvSubtitle.setText("");
            } else {
                tvTitle.setText(currentDevice.getNameCustom());
                // The connected subtitle appears only while the app power flag from preferences is
                // true.
                if (((AppTv) activity.getApplication()).getPreferences().getAppPower()) {
                    tvSubtitle.setText(R.string.main_devices_connected);
                    tvSubtitle.setVisibility(View.VISIBLE);
                } else {
                    tvSubtitle.setVisibility(View.GONE);
                }
            }
            llContent.setOnClickListener(v -> onOpen(item));
            btnConfig.setOnClickListener(v -> onConfig());
        }

    }

}
