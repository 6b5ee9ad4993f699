/*
 * Lists TV channels as tappable rows, each with a title and either a logo or initials, and passes
 * taps to the subclass through onSourceOpen. Before display, refreshIcons fills in missing logos
 * from an icon cache held in the application's preferences; the constructor and updateList both
 * run it, and rows are then redrawn. Each bind loads SVG logos through a PictureDrawable request
 * and other logos through a plain Glide load. When a channel has no logo, the row falls back to
 * initials taken from the channel name.
 */
package com.elvitec.universalremote.adapter;

import android.app.Activity;
import android.graphics.drawable.PictureDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.connectsdk.core.ChannelInfo;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.struct.samsung.str_api_channel_icon;
import com.elvitec.universalremote.util.SvgSoftwareLayerSetter;
import com.elvitec.universalremote.util.Utils;

import java.util.List;

public abstract class AdapterMainChannels extends RecyclerView.Adapter<AdapterMainChannels.ViewHolder> {

    /**
     * Used only to reach the application and its preferences for the icon cache.
     */
    private final Activity activity;

    private List<ChannelInfo> items;

    public AdapterMainChannels(Activity activity, List<ChannelInfo> items) {
        this.activity = activity;
        this.items = items;
        refreshIcons();
    }

    public void updateList(List<ChannelInfo> items) {
        this.items = items;
        refreshIcons();
        notifyDataSetChanged();
    }

    /**
     * Channels that already have an icon are skipped and do not count. A cached exact match wins
     * over a broad match, and only the first entry of either list is used. The counter resets to
     * 100 on a hit, but a broad hit still falls through to the decrement and leaves it at 99.
     * Example: 100 uncached channels in a row stop the scan, and the channels after them get no
     * icon until the next call.
     */
    public void refreshIcons() {
        // Gives up after 100 channels in a row without a matching cached icon
        int fetch = 100;
        if (items == null) {
            return;
        }
        boolean changed = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getIcon() == null) {
                // Names pass through Utils.convertCyrillic before the lookup, so the cache is
                // keyed by the converted name.
                String name = Utils.convertCyrillic(items.get(i).getName());
                str_api_channel_icon cache = ((AppTv) activity.getApplication()).getPreferences().getChannelIconCache(name);
                if (cache != null && cache.getIcons() != null && cache.getIcons().getMatch().size() > 0) {
                    items.get(i).setIcon(cache.getIcons().getMatch().get(0));
                    changed = true;
                    fetch = 100;
                } else {
                    if (cache != null && cache.getIcons() != null && cache.getIcons().getBroad().size() > 0) {
                        items.get(i).setIcon(cache.getIcons().getBroad().get(0));
                        changed = true;
                        fetch = 100;
                    }
                    if (--fetch == 0) {
                        break;
                    }
                }
            }
        }
        // Redraws only when an icon was added; updateList redraws anyway after this call.
        if (changed) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_source_item, parent, false);
        return new ViewHolder(view);
    }

    public abstract void onSourceOpen(ChannelInfo item);

    class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout content;
        private final TextView tvTitle;
        private final TextView tvIcon;
        private final ImageView ivIcon;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            content = itemView.findViewById(R.id.ITEM_LAYOUT);
            tvTitle = itemView.findViewById(R.id.ITEM_TITLE);
            tvIcon = itemView.findViewById(R.id.ITEM_ICON_TEXT);
            ivIcon = itemView.findViewById(R.id.ITEM_ICON);
        }

        private void bind(ChannelInfo item) {
            tvTitle.setText(item.getName());

            String iconUrl = item.getIcon();
            // The background is set on every bind, whether a logo or initials follow.
            ivIcon.setBackgroundResource(R.drawable.drawable_channel_background_icon);
            if (iconUrl != null) {
                // Clears any initials a recycled row may still show.
                tvIcon.setText("");
                // The extension test ignores case, so ".SVG" also takes the SVG path with the
                // SvgSoftwareLayerSetter listener.
                if (iconUrl.toLowerCase().endsWith(".svg")) {
                    Glide.with(itemView.getContext())
                            .applyDefaultRequestOptions(RequestOptions.centerInsideTransform())
                            .as(PictureDrawable.class)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .listener(new SvgSoftwareLayerSetter())
                            .load(iconUrl)
                            .into(ivIcon);
                } else {
                    Glide.with(itemView.getContext()).applyDefaultRequestOptions(RequestOptions.centerInsideTransform()).load(iconUrl).into(ivIcon);
                }
            } else {
                try {
                    // Splits before each uppercase letter and keeps the first letter of the first
                    // two parts: "BbcNews" gives "BN", "BBC" gives "BB", and "sport" gives "s".
                    String[] parts = item.getName().split("(?=\\p{Upper})");
                    if (parts.length > 0) {
                        if (parts.length == 1) {
                            tvIcon.setText("" + parts[0].charAt(0));
                        } else {
                            tvIcon.setText("" + parts[0].charAt(0) + parts[1].charAt(0));
                        }
                    }
                } catch (Exception e) {
                    // An empty name throws on charAt and lands here; the error is only printed.
                    e.printStackTrace();
                }
                // Cancels a recycled row's icon load and removes its old image so only the initials
                // show.
                Glide.with(itemView.getContext()).clear(ivIcon);
                ivIcon.setImageDrawable(null);
            }

            // The listener is reset on each bind so that a recycled row reports its current
            // channel.
            content.setOnClickListener(v -> onSourceOpen(item));
        }

    }

}
