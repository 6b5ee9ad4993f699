/*
 * Shows a browsable list of media folders or files of one media kind (video, image or audio) in a
 * RecyclerView, and leaves navigation to a subclass through onFolder and onStream. The adapter
 * keeps the current list, a folder flag and the media kind. getItemViewType combines the kind with
 * the flag to pick one of six row types, onCreateViewHolder inflates the matching layout and
 * holder, and onBindViewHolder casts back to that holder. In file mode the first row is drawn as a
 * folder-style entry with a back icon and "..." instead of a file. The holders are inner classes,
 * so they read isFolder at bind time and call the adapter's abstract callbacks.
 */
package com.elvitec.universalremote.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.card.MaterialCardView;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.struct.MediaType;
import com.elvitec.universalremote.struct.str_content;

import java.util.List;

public abstract class AdapterContent extends RecyclerView.Adapter<AdapterContent.ViewHolder> {

    /**
     * Row type ids returned by getItemViewType and switched on by both onCreateViewHolder and
     * onBindViewHolder, so all three must stay in step. Folder-style types are 0 to 2 and file
     * types are 3 to 5.
     */
    private final int TYPE_FOLDER_VIDEO = 0;
    private final int TYPE_FOLDER_IMAGE = 1;
    private final int TYPE_FOLDER_AUDIO = 2;
    private final int TYPE_ITEM_VIDEO = 3;
    private final int TYPE_ITEM_IMAGE = 4;
    private final int TYPE_ITEM_AUDIO = 5;

    /**
     * Current rows; null is allowed and counts as an empty list.
     */
    private List<str_content> items;
    /**
     * True when the rows are folders; false when they are the files of one folder, with position 0
     * drawn as the way back.
     */
    private boolean isFolder;
    private MediaType mediaType;

    public AdapterContent(Activity activity, List<str_content> items, boolean isFolder, MediaType mediaType) {
        this.items = items;
        this.isFolder = isFolder;
        this.mediaType = mediaType;
    }

    /**
     * Replaces the list and the mode together and redraws every row, because a mode change can
     * switch the view type of any position.
     */
    public void updateList(List<str_content> items, boolean isFolder) {
        this.items = items;
        this.isFolder = isFolder;
        notifyDataSetChanged();
    }

    /**
     * Redraws all rows because the view type of each position depends on the media kind.
     */
    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with IMAGE and isFolder false, position 0 gets type 1 (an image folder row,
        // drawn as the back entry) and position 3 gets type 4 (an image file); with isFolder true
        // every position is type 1. Any other media kind falls back to the video folder type.
        switch (mediaType) {
            case TYPE_VIDEO:
                return (isFolder || position == 0) ? TYPE_FOLDER_VIDEO : TYPE_ITEM_VIDEO;
            case TYPE_IMAGE:
                return (isFolder || position == 0) ? TYPE_FOLDER_IMAGE : TYPE_ITEM_IMAGE;
            case TYPE_AUDIO:
                return (isFolder || position == 0) ? TYPE_FOLDER_AUDIO : TYPE_ITEM_AUDIO;
            default:
                return TYPE_FOLDER_VIDEO;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Recomputes the view type from the current state so the cast lines up with the holder
        // that onCreateViewHolder built for the same type; the default branch mirrors
        // getItemViewType's fallback.
        switch (getItemViewType(position)) {
            default:
            case TYPE_FOLDER_VIDEO:
                ((ViewHolderFolderVideo) holder).bind(items.get(position));
                break;
            case TYPE_FOLDER_IMAGE:
                ((ViewHolderFolderImage) holder).bind(items.get(position));
                break;
            case TYPE_FOLDER_AUDIO:
                ((ViewHolderFolderAudio) holder).bind(items.get(position));
                break;
            case TYPE_ITEM_VIDEO:
                ((ViewHolderItemVideo) holder).bind(items.get(position));
                break;
            case TYPE_ITEM_IMAGE:
                ((ViewHolderItemImage) holder).bind(items.get(position));
                break;
            case TYPE_ITEM_AUDIO:
                ((ViewHolderItemAudio) holder).bind(items.get(position));
                break;
        }
    }

    @NonNull
    @Override
    public AdapterContent.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Video and image rows share layouts and differ only in their holder class, while audio
        // has its own folder and item layouts; unknown types get the video folder holder.
        switch (viewType) {
            default:
            case TYPE_FOLDER_VIDEO: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_content_image_folder, parent, false);
                return new ViewHolderFolderVideo(view);
            }
            case TYPE_FOLDER_IMAGE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_content_image_folder, parent, false);
                return new ViewHolderFolderImage(view);
            }
            case TYPE_FOLDER_AUDIO: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_content_audio_folder, parent, false);
                return new ViewHolderFolderAudio(view);
            }
            case TYPE_ITEM_VIDEO: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_content_image_item, parent, false);
                return new ViewHolderItemVideo(view);
            }
            case TYPE_ITEM_IMAGE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_content_image_item, parent, false);
                return new ViewHolderItemImage(view);
            }
            case TYPE_ITEM_AUDIO: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_content_audio_item, parent, false);
                return new ViewHolderItemAudio(view);
            }
        }
    }

    /**
     * Called when a folder-style row is tapped, including the back entry at position 0 in file
     * mode.
     */
    public abstract void onFolder(str_content item);

    /**
     * Called when a file row of any media kind is tapped.
     */
    public abstract void onStream(str_content item);

    public MediaType getMediaType() {
        return mediaType;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * File row for a video: the card shows a preview that Glide loads from the item's data string,
     * and tapping it streams the item.
     */
    class ViewHolderItemVideo extends ViewHolder {

        private final MaterialCardView layout;
        private final ImageView icon;

        private ViewHolderItemVideo(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            icon = itemView.findViewById(R.id.ITEM_IMAGE);
            // Crops the preview to fill the card; this is set once because every row of this
            // holder uses it.
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        private void bind(str_content item) {
            // Loading into the same ImageView on each bind lets Glide replace the request left
            // over from the recycled row.
            Glide.with(icon).load(Uri.parse(item.getData())).into(icon);
            layout.setOnClickListener(v -> onStream(item));
        }

    }

    /**
     * File row for an image; it works like the video holder and loads the image itself as the
     * preview.
     */
    class ViewHolderItemImage extends ViewHolder {

        private final MaterialCardView layout;
        private final ImageView icon;

        private ViewHolderItemImage(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            icon = itemView.findViewById(R.id.ITEM_IMAGE);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        private void bind(str_content item) {
            Glide.with(icon).load(Uri.parse(item.getData())).into(icon);
            layout.setOnClickListener(v -> onStream(item));
        }

    }

    /**
     * File row for audio: no preview is loaded, and the icon is a fixed audio drawable set once in
     * the constructor.
     */
    class ViewHolderItemAudio extends ViewHolder {

        private final MaterialCardView layout;
        private final ImageView icon;
        private final TextView title;

        private ViewHolderItemAudio(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            icon = itemView.findViewById(R.id.ITEM_IMAGE);
            title = itemView.findViewById(R.id.ITEM_TITLE);
            icon.setImageResource(R.drawable.ic_content_audio_48dp);
        }

        private void bind(str_content item) {
            layout.setOnClickListener(v -> onStream(item));
            // Two lines, title above artist; for example "Song" and "Band" give "Song\nBand".
            title.setText(item.getTitle() + "\n" + item.getArtist());
        }

    }

    /**
     * Folder-style row for video; in file mode it stands for the way back to the folder list.
     */
    class ViewHolderFolderVideo extends ViewHolder {

        private final MaterialCardView layout;
        private final ImageView icon;
        private final TextView title;

        private ViewHolderFolderVideo(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            icon = itemView.findViewById(R.id.ITEM_IMAGE);
            title = itemView.findViewById(R.id.ITEM_TITLE);
        }

        private void bind(str_content item) {
            // Both branches set the icon, so a recycled holder never keeps the icon of the other
            // mode.
            if (!isFolder) {
                icon.setImageResource(R.drawable.ic_content_back_48dp);
            } else {
                icon.setImageResource(R.drawable.ic_content_folder_video_48dp);
            }
            // In folder mode the title is the folder name, prefixed with "[SD] " when the data
            // path does not start with "/storage/emulated/0"; in file mode it is "...". Example: a
            // folder DCIM whose path starts "/storage/1A2B/" shows "[SD] DCIM".
            title.setText(isFolder ? ((item.getData().startsWith("/storage/emulated/0")) ? "" : "[SD] ") + item.getTitle() : "...");
            // Tapping either a folder or the back entry calls onFolder with the bound item.
            layout.setOnClickListener(v -> onFolder(item));
        }

    }

    /**
     * Folder-style row for images; it follows the same rules as the video folder holder but uses
     * an image folder icon.
     */
    class ViewHolderFolderImage extends ViewHolder {

        private final MaterialCardView layout;
        private final ImageView icon;
        private final TextView title;

        private ViewHolderFolderImage(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            icon = itemView.findViewById(R.id.ITEM_IMAGE);
            title = itemView.findViewById(R.id.ITEM_TITLE);
        }

        private void bind(str_content item) {
            if (!isFolder) {
                icon.setImageResource(R.drawable.ic_content_back_48dp);
            } else {
                icon.setImageResource(R.drawable.ic_content_folder_images_48dp);
            }
            title.setText(isFolder ? ((item.getData().startsWith("/storage/emulated/0")) ? "" : "[SD] ") + item.getTitle() : "...");
            layout.setOnClickListener(v -> onFolder(item));
        }

    }

    /**
     * Folder-style row for audio, built from the audio folder layout, with the same title and
     * back-entry rules as the other folder holders.
     */
    class ViewHolderFolderAudio extends ViewHolder {

        private final MaterialCardView layout;
        private final ImageView icon;
        private final TextView title;

        private ViewHolderFolderAudio(@NonNull View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ITEM_LAYOUT);
            icon = itemView.findViewById(R.id.ITEM_IMAGE);
            title = itemView.findViewById(R.id.ITEM_TITLE);
        }

        private void bind(str_content item) {
            if (!isFolder) {
                icon.setImageResource(R.drawable.ic_content_back_48dp);
            } else {
                icon.setImageResource(R.drawable.ic_content_folder_audio_48dp);
            }
            title.setText(isFolder ? ((item.getData().startsWith("/storage/emulated/0")) ? "" : "[SD] ") + item.getTitle() : "...");
            layout.setOnClickListener(v -> onFolder(item));
        }

    }

}
