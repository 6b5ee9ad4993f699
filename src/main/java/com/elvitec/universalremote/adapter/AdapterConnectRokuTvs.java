/*
 * Lists TVs as RecyclerView rows: a fixed header, every given TV except an optional hidden one, a
 * row for controlling the TV directly through its API, and a final search row. genItems rebuilds
 * this list from tvs and tvHide, and both updateList and setHide call it and then refresh the
 * whole view. Device rows and the direct-API row share one item layout. Tapping one calls onSelect
 * with the TV, or with null for the direct-API row.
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
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.struct.str_device;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterConnectRokuTvs extends RecyclerView.Adapter<AdapterConnectRokuTvs.ViewHolder> {

    private final int TYPE_ITEM    = 1;
    private final int TYPE_SEARCH  = 2;
    private final int TYPE_HEADER  = 3;
    private final List<str_device>             items;
    private Activity            activity;
    private List<str_tv>        tvs;
    /**
     * TV to leave out of the list, matched by getUuid; null shows every TV.
     */
    private str_tv              tvHide;


    public AdapterConnectRokuTvs(Activity activity, List<str_tv> tvs ) {
        this.activity   = activity;
        this.items      = new ArrayList<>();
        this.tvs        = tvs;

        genItems();
    }


    public void updateList(List<str_tv> tvs) {
        this.tvs = tvs;
        genItems();
        notifyDataSetChanged();
    }
    
    
    public void setHide(str_tv tv) {
        tvHide = tv;
        genItems();
        notifyDataSetChanged();
    }



    /**
     * The order is always header, visible TVs, direct API, search; for example, three TVs with one
     * hidden give five items, with the header at position 0 and the search row last.
     */
    private void genItems() {
        items.clear();
        items.add( new str_device( str_device.Type.TYPE_HEADER ));

        // Añadimos todos los TVs salvo el que hay que ocultar
        for ( int i=0; tvs != null && i<tvs.size(); i++ ) {
            // Matching by uuid rather than by reference means a different str_tv object for the
            // same TV is still hidden.
            if ( tvHide != null && tvHide.getUuid().equals( tvs.get(i).getUuid() )) continue;
            items.add( new str_device( tvs.get(i) ) );
        }
        // Opcion para controlar mediante la API directamente al TV
        items.add( new str_device( str_device.Type.TYPE_DIRECT_API ));
        // Buscador
        items.add( new str_device() );
    }


    @Override
    public int getItemViewType(int position) {
        // Direct-API entries also map to the item view type and are told apart in
        // ViewHolderItem.bind by having no TV.
        switch ( items.get(position).getType() ) {
            case TYPE_HEADER:
                return TYPE_HEADER;
            case TYPE_DEVICE:
            case TYPE_DIRECT_API:
                return TYPE_ITEM;
            default:
                return TYPE_SEARCH;
        }
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType ) {
        switch ( viewType ) {
            case TYPE_ITEM:
                View view_item = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_connect_device_item, parent, false);
                return new ViewHolderItem(view_item);
            case TYPE_HEADER:
                // The header reuses the search layout and only sets its ITEM_TITLE text in bind.
                View view_header = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_connect_device_search, parent, false);
                return new ViewHolderHeader(view_header);
            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_connect_device_search, parent, false);
                return new ViewHolderSearch(view);
        }
    }



    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position ) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_ITEM:
                ((ViewHolderItem) holder).bind( items.get( position ) );
                break;
            case TYPE_HEADER:
                ((ViewHolderHeader) holder).bind();
                break;
            case TYPE_SEARCH:
                ((ViewHolderSearch) holder).bind();
                break;
        }
    }


    @Override
    public int getItemCount(){
        return items.size();
    }

    /**
     * Receives the chosen TV, or null for direct API control.
     */
    public abstract void onSelect(str_tv tv );




    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView ) {
            super( itemView );
        }
    }



    public static class ViewHolderSearch extends ViewHolder {
        public ViewHolderSearch(@NonNull View itemView ) {
            super( itemView );
        }
        private void bind(){}
    }



    public static class ViewHolderHeader extends ViewHolder {
        public final TextView tvTitle;

        public ViewHolderHeader(@NonNull View itemView ) {
            super( itemView );
            tvTitle = itemView.findViewById( R.id.ITEM_TITLE );
        }

        /**
         * The title is fixed, so the header entry's own data is never read.
         */
        private void bind() {
            tvTitle.setText(R.string.connect_roku_tv);
        }
    }



    public class ViewHolderItem extends ViewHolder {
        private final LinearLayout  llContent;
        private final TextView      tvTitle;
        private final TextView      tvSubtitle;
        private final MaterialButton     btnMore;


        public ViewHolderItem(@NonNull View itemView ) {
            super( itemView );
            llContent  = itemView.findViewById( R.id.ITEM_LAYOUT );
            tvTitle    = itemView.findViewById( R.id.ITEM_TITLE );
            tvSubtitle = itemView.findViewById( R.id.ITEM_SUBTITLE );
            btnMore    = itemView.findViewById( R.id.ITEM_MORE );
        }


        private void bind( str_device item ) {
            // An entry without a TV is the direct-API row; its click passes null to onSelect,
            // which the subclass must accept.
            if ( item.getTv() == null ) {
                tvTitle.setText( R.string.settings_devices_edit_tv_assign_direct );
                llContent.setOnClickListener( view -> onSelect(null) );
            } else {
                tvTitle.setText( item.getTv().getName() );
                llContent.setOnClickListener( view -> onSelect(item.getTv()) );
            }

            // Subtitle and more button are hidden on every bind, as this list never marks a
            // current device or offers per-row actions.
            tvSubtitle.setVisibility( View.GONE );
            btnMore.setVisibility( View.GONE );
        }
    }
}
