/*
 * Builds the RecyclerView rows for a list of TV devices passed in by the caller, laid out
 * according to a ListMode fixed at construction. genItems turns that list into str_device entries
 * and reads the current device from the app preferences. Depending on the mode, it also adds an
 * add row, a search row or section headers. updateList reruns genItems and refreshes the whole
 * view. getItemViewType maps each entry's type to one of four view types, and onCreateViewHolder
 * and onBindViewHolder pick the matching holder. Taps on rows go back to the subclass through
 * onSelect, onMore and onAdd.
 */
package com.elvitec.universalremote.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.str_tv;
import com.google.android.material.button.MaterialButton;
import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.struct.str_device;
import com.elvitec.universalremote.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class AdapterConnectDevices extends RecyclerView.Adapter<AdapterConnectDevices.ViewHolder> {
    
    public enum ListMode {
        LIST,
        SEARCH,
        SETTINGS
    }
    
    /**
     * Integer view types handed to RecyclerView; their names mirror str_device.Type constants, but
     * they are separate int values.
     */
    private final int TYPE_ITEM    = 1;
    private final int TYPE_SEARCH  = 2;
    private final int TYPE_HEADER  = 3;
    private final int TYPE_ADD     = 4;
    private final Activity                     activity;
    private final ListMode                     listMode;
    private final List<str_device>             items;
    /**
     * Row heights in pixels, converted once in the constructor through Utils.dipToPixels and
     * reused by every holder.
     */
    private final int                          dp54;
    private final int                          dp72;
    
    /**
     * Device currently selected in the preferences, refreshed on every genItems call; rows
     * matching its getDeviceListId are marked, and in SETTINGS mode it gets its own section at the
     * top.
     */
    private str_tv           current;
    private List<str_tv>     tvs;
    /**
     * Saved user devices, loaded only in LIST and SEARCH modes; SEARCH rows compare IPs against
     * this list to mark devices already added.
     */
    private List<str_tv>     devices;
    
    
    public AdapterConnectDevices(Activity activity, List<str_tv> tvs, ListMode listMode ) {
        this.activity = activity;
        this.listMode = listMode;
        this.items    = new ArrayList<>();
        this.tvs      = tvs;
        
        Utils utils = new Utils(activity);
        dp54 = (int) utils.dipToPixels(54);
        dp72 = (int) utils.dipToPixels(72);
        
        // Items must exist before the adapter is attached, since getItemCount reads the list
        // directly.
        genItems();
    }
    
    
    public void updateList(List<str_tv> tvs) {
        this.tvs = tvs;
        genItems();
        // The whole list is rebuilt, so only a full data-set change notification matches it.
        notifyDataSetChanged();
    }
    
    
    private void genItems() {
        items.clear();
        current = ((AppTv) activity.getApplication()).getPreferences().getCurrentDevice();
        
        
        // LIST and SEARCH show the given TVs in order, and a null tvs just yields no device rows;
        // for example, three TVs in SEARCH mode give four items, the last being the search row.
        if ( this.listMode != AdapterConnectDevices.ListMode.SETTINGS ) {
            // Modo lista / buscador (mostrar todos los dispositivos recibidos)
            for ( int i=0; tvs != null && i<tvs.size(); i++ ) {
                items.add( new str_device( tvs.get(i) ) );
            }
            // Buscador
            if ( this.listMode == AdapterConnectDevices.ListMode.SEARCH ) {
                items.add( new str_device() );
            }
            // Item de agregar mas dispositivos
            if ( this.listMode == AdapterConnectDevices.ListMode.LIST ) {
                // LIST ends with an add row instead of the search row, so exactly one of the two
                // is appended.
                items.add( new str_device( str_device.Type.TYPE_ADD ));
            }
            // Generamos lista con dispositivos del usuario
            devices = ((AppTv) activity.getApplication()).getPreferences()
                    .getDevices( PreferencesDevices.PrefDevices.USER );
        } else {
            // Modo edicion de dispositivos
            if ( current != null ) {
                items.add( new str_device( activity.getString(R.string.settings_device_header_connected) ) );
                items.add( new str_device( current ) );
            }
            items.add( new str_device( str_device.Type.TYPE_ADD ) );
            
            // The devices header is added only if at least one row will follow it. With current
            // set, the matching entry is skipped below, so more than one TV is required. For
            // example, three TVs including current give header, current, add row, header and two
            // devices: six items.
            if ( tvs != null && ((current != null && tvs.size() > 1) || (current == null && tvs.size() > 0)) ) {
                items.add( new str_device( activity.getString(R.string.settings_device_header_devices) ) );
                for ( int i=0; tvs != null && i<tvs.size(); i++ ) {
                    // Current already sits under the connected header, so its entry is left out
                    // here, matched by getDeviceListId.
                    if ( current != null && tvs.get(i).getDeviceListId() == current.getDeviceListId() ) {
                        continue;
                    }
                    items.add( new str_device( tvs.get(i) ) );
                }
            }
        }
    }
    

    @Override
    public int getItemViewType(int position) {
        // The case labels are str_device.Type constants while the returns are the adapter's int
        // codes; any type other than header, device or add falls to the search row.
        switch ( items.get(position).getType() ) {
            case TYPE_HEADER:
                return TYPE_HEADER;
            case TYPE_DEVICE:
                return TYPE_ITEM;
            case TYPE_ADD:
                return TYPE_ADD;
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
                View view_header = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_settings_header, parent, false);
                return new ViewHolderHeader(view_header);
            case TYPE_ADD:
                View view_add = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_settings_device_add, parent, false);
                return new ViewHolderAdd(view_add);
            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_connect_device_search, parent, false);
                return new ViewHolderSearch(view);
        }
    }



    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position ) {
        // Recomputes the view type from the item, so each cast matches the holder that
        // onCreateViewHolder built for that type.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case TYPE_ITEM:
                ((ViewHolderItem) holder).bind( items.get( position ) );
                break;
            case TYPE_HEADER:
                ((ViewHolderHeader) holder).bind( items.get( position ) );
                break;
            case TYPE_SEARCH:
                ((ViewHolderSearch) holder).bind();
                break;
            case TYPE_ADD:
                ((ViewHolderAdd) holder).bind();
                break;
        }
    }
    

    @Override
    public int getItemCount(){
        return items.size();
    }

    /**
     * Called with the row's str_tv when a device row is tapped; subclasses must implement it,
     * while onMore and onAdd default to doing nothing.
     */
    public abstract void onSelect(str_tv tv );

    public void onMore(str_tv tv, View more ) {}

    public void onAdd() {}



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
    
    
    
    public class ViewHolderItem extends ViewHolder {
        private final LinearLayout  llContent;
        private final TextView      tvTitle;
        private final TextView      tvSubtitle;
        private final MaterialButton btnMore;
        
        public ViewHolderItem(@NonNull View itemView ) {
            super( itemView );
            llContent  = itemView.findViewById( R.id.ITEM_LAYOUT );
            tvTitle    = itemView.findViewById( R.id.ITEM_TITLE );
            tvSubtitle = itemView.findViewById( R.id.ITEM_SUBTITLE );
            btnMore    = itemView.findViewById( R.id.ITEM_MORE );
            
            // Height and the more button depend only on listMode, which never changes for the
            // adapter, so they are set once per holder rather than on each bind; only SETTINGS
            // shows the more button.
            switch ( listMode ) {
                case LIST:
                    llContent.getLayoutParams().height = dp54;
                    btnMore.setVisibility(View.GONE);
                    break;
                    
                case SEARCH:
                    llContent.getLayoutParams().height = dp72;
                    btnMore.setVisibility(View.GONE);
                    break;
                    
                case SETTINGS:
                    llContent.getLayoutParams().height = dp72;
                    btnMore.setVisibility(View.VISIBLE);
                    break;
            }
            // The height was changed on the existing layout params, which need a new layout pass
            // to take effect.
            llContent.requestLayout();
        }
        
        
        private void bind( str_device item ) {
            tvTitle.setText( item.getTv().getNameCustom() );
            // Listeners are reset on every bind because holders are recycled; this also restores
            // the click that the SEARCH branch may have removed for an earlier item.
            llContent.setOnClickListener( view -> onSelect(item.getTv()) );
            btnMore.setOnClickListener( view -> onMore(item.getTv(), view) );
            
            if ( listMode == ListMode.SEARCH ) {
                // Comprobamos si ya tenemos el dispositivo agregado
                boolean deviceExist = false;
                // A device counts as already saved when its IP equals that of any saved user
                // device.
                for ( int i=0; i<devices.size(); i++ ) {
                    if ( devices.get(i).getIp().equals(item.getTv().getIp()) ) {
                        deviceExist = true;
                        break;
                    }
                }
                tvSubtitle.setText(R.string.connect_text_added);
                if ( deviceExist ) {
                    tvSubtitle.setVisibility( View.VISIBLE );
                    // Already-saved devices show the added label and cannot be selected again.
                    llContent.setOnClickListener( null );
                } else {
                    tvSubtitle.setVisibility( View.GONE );
                }
            } else {
                // Comprobamos si hay que mostrar el dispositivo seleccionado
                if ( current != null && current.getDeviceListId() == item.getTv().getDeviceListId() ) {
                    tvSubtitle.setVisibility( View.VISIBLE );
                } else {
                    tvSubtitle.setVisibility( View.GONE );
                }
            }
        }
    }
    
    
    
    /**
     * Row for adding devices; only LIST sets its title text, while the other modes keep the
     * layout's own text.
     */
    public class ViewHolderAdd extends ViewHolder {
        private final ImageView ivIcon;
        private final LinearLayout llContent;
        
        public ViewHolderAdd( @NonNull View itemView ) {
            super(itemView);
            llContent = itemView.findViewById( R.id.ITEM_LAYOUT );
            ivIcon    = itemView.findViewById( R.id.ITEM_ICON );
            TextView tvTitle = itemView.findViewById( R.id.ITEM_TITLE );
    
            switch ( listMode ) {
                case LIST:
                    llContent.getLayoutParams().height = dp54;
                    tvTitle.setText(R.string.main_devices_add);
                    break;
        
                case SEARCH:
                    llContent.getLayoutParams().height = dp72;
                    break;
        
                case SETTINGS:
                    llContent.getLayoutParams().height = dp72;
                    break;
            }
        }
    
        /**
         * The icon reflects whether the preferences report premium, but a tap always reaches
         * onAdd, so any premium check on the action itself lies with onAdd.
         */
        private void bind() {
            // Comprobamos si el usuario es premium
            if (((AppTv) activity.getApplication()).getPreferences().getPremium()) {
                // El usuario tiene acceso a agregar mas dispositivos
                ivIcon.setImageResource( R.drawable.ic_device_add );
            } else {
                // El usuario no tiene acceso a agregar mas dispositivos
                ivIcon.setImageResource( R.drawable.ic_premium_lock );
            }
    
            llContent.setOnClickListener( view -> onAdd() );
        }
    }
    
    
    
    /**
     * Section title row whose text comes from the str_device built with a title string.
     */
    public static class ViewHolderHeader extends ViewHolder {
        private final TextView tvTitle;
        
        public ViewHolderHeader(@NonNull View itemView ) {
            super( itemView );
            tvTitle = itemView.findViewById( R.id.ITEM_TITLE );
        }
        
        private void bind( str_device item ) {
            tvTitle.setText( item.getTitle() );
        }
    }
}
