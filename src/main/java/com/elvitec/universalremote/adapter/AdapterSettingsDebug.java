/*
 * Builds a fixed RecyclerView list of four debug settings rows and passes each row tap to the
 * subclass through onOpen. genList fills the list once, in the constructor. getItemViewType maps
 * each entry's id to a view type. onCreateViewHolder uses that type to pick a layout and holder
 * class, and onBindViewHolder uses it again to cast the holder and bind the entry at that
 * position. The enable row shows a switch loaded from the application's preferences, while the
 * other rows show a title only.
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

import com.google.android.material.materialswitch.MaterialSwitch;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.struct.str_debug;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterSettingsDebug extends RecyclerView.Adapter<AdapterSettingsDebug.ViewHolder> {
    /**
     * View type codes. TYPE_DIVIDER is the fallback for any id not listed in getItemViewType, so
     * none of the four entries built by genList produce it.
     */
    private final int TYPE_DIVIDER = 0;
    private final int TYPE_ITEM    = 1;
    private final int TYPE_ENABLE  = 2;

    private final Activity activity;
    private final List<str_debug> items;

    public AdapterSettingsDebug(Activity activity) {
        this.activity = activity;
        this.items = new ArrayList<>();
        this.genList();
    }

    // populate a list
    private void genList() {
        // Clearing first means a second call rebuilds the list instead of doubling it. The order
        // of the adds below sets the row order: enable, then send, clear and clear cert.
        this.items.clear();

        this.items.add(
            new str_debug(
                str_debug.id_debug.ID_ENABLE
            )
        );

        this.items.add(
            new str_debug(
                str_debug.id_debug.ID_SEND
            )
        );

        this.items.add(
            new str_debug(
                str_debug.id_debug.ID_CLEAR
            )
        );

        this.items.add(
            new str_debug(
                str_debug.id_debug.ID_CLEAR_CERT
            )
        );
    }

    @Override
    public int getItemViewType(int position) {
        // ID_ENABLE maps to TYPE_ENABLE (2), and the three action ids map to TYPE_ITEM (1). Any
        // other id falls out of the switch and becomes TYPE_DIVIDER (0).
        switch (this.items.get(position).getId()) {
            case ID_ENABLE: return this.TYPE_ENABLE;
            case ID_SEND:
            case ID_CLEAR:
            case ID_CLEAR_CERT: return this.TYPE_ITEM;
        }

        return this.TYPE_DIVIDER;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // These int fields are final and initialised with literals, so Java treats them as
        // constants and accepts them as case labels.
        switch (viewType) {
            case TYPE_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_settings_item, parent, false);
                return new ViewHolderItem(view);
            case TYPE_ENABLE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_settings_debug, parent, false);
                return new ViewHolderEnable(view);
        }

        // Every other view type, including TYPE_DIVIDER, gets the plain holder, which has nothing
        // to bind.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_settings_divider, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The view type is worked out again from the position, so each cast matches the holder
        // class that onCreateViewHolder made for that type. Divider rows fall through and are not
        // bound.
        switch (this.getItemViewType(position)) {
            case TYPE_ITEM:   ((ViewHolderItem) holder).bind(this.items.get(position)); break;
            case TYPE_ENABLE: ((ViewHolderEnable) holder).bind(this.items.get(position)); break;
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * This holder is an inner, non-static class so that its click handler can reach the enclosing
     * adapter's onOpen.
     */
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

        private void bind(str_debug item) {
            this.tvTitle.setText(item.getTitle());
            // Debug rows carry only a title, so the shared item layout's subtitle is hidden.
            this.tvSubtitle.setVisibility(View.GONE);
            // The listener is replaced on every bind, so a recycled holder reports the entry it
            // now shows, not an earlier one.
            this.llContent.setOnClickListener(view -> AdapterSettingsDebug.this.onOpen(item));
        }
    }

    public class ViewHolderEnable extends ViewHolder {
        private final LinearLayout llContent;
        private final MaterialSwitch swEnable;

        public ViewHolderEnable(@NonNull View itemView) {
            super(itemView);
            llContent = itemView.findViewById(R.id.ITEM_LAYOUT);
            swEnable = itemView.findViewById(R.id.ITEM_SWITCH);
        }

        private void bind(str_debug data) {
            // The stored debug flag is read on each bind. This cast needs the activity's
            // Application to be AppTv. No listener is attached to the switch here, so row taps go
            // to onOpen and the switch reflects any change the next time it is bound.
            boolean enable = ((AppTv)AdapterSettingsDebug.this.activity.getApplication()).getPreferences().getDebug();
            swEnable.setChecked(enable);
            llContent.setOnClickListener(v -> {
                AdapterSettingsDebug.this.onOpen(data);
            });
        }
    }

    /**
     * Receives the tapped entry from a row click listener, so it runs on the main thread. The
     * subclass decides what each id does.
     */
    public abstract void onOpen(str_debug data);
}
