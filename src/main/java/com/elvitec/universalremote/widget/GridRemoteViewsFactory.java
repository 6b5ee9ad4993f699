/*
 * Supplies the cells of a home-screen grid widget, each showing one saved app of the current TV as
 * a circular icon, or as one or two initial letters over a background when no icon is found.
 * getItems runs on onCreate and onDataSetChanged and reads stored preferences: up to max apps of
 * the current device, the device itself, and two server app lists. One list patches LG icon paths
 * and the other provides Hisense fallbacks. getViewAt picks an icon routine by the app's device
 * type. Each routine loads its image through Glide and waits for it with get(), so building a cell
 * blocks on disk or network. Each cell's icon carries the whole app, serialized as JSON under
 * "p_app", as a click fill-in intent.
 */
package com.elvitec.universalremote.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.connectsdk.core.AppInfo;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.str_tv;
import com.google.gson.Gson;
import com.hisensetv.PreferencesHisense;
import com.elvitec.AppUniversal;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.struct.samsung.str_api_app;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.util.Preferences;

import java.util.ArrayList;
import java.util.List;

public class GridRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final Context mContext;
    private final PreferencesHisense preferencesHisense;
    private final List<AppUniversal> mWidgetItems;
    private final int mAppWidgetId;
    /**
     * Upper bound on the number of cells, read from the "LIMIT" extra and defaulting to 2.
     */
    private final int max;

    /**
     * Server app list for new Tizen devices, used only by hisenseVidaaIcon to find icons for
     * Hisense apps by display name.
     */
    private str_api_apps appsIcon;
    /**
     * Current device, whose type decides whether LG icons are patched and whose connect address
     * builds Roku icon URLs.
     */
    private str_tv cDevice;

    public GridRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        max = intent.getIntExtra("LIMIT", 2);
        mWidgetItems = new ArrayList<>();
        preferencesHisense = new PreferencesHisense(mContext);
    }

    @Override
    public void onCreate() {
        getItems();
    }

    @Override
    public void onDataSetChanged() {
        getItems();
    }

    /**
     * Refills the final mWidgetItems list in place, so getCount and getViewAt see the new data
     * after each refresh.
     */
    private void getItems(){
        Preferences mPrefs = new Preferences(mContext);
        this.appsIcon = mPrefs.getServerApps(str_tv.DeviceType.TYPE_TIZEN_NEW, false);
        this.cDevice = mPrefs.getCurrentDevice();

        List<AppUniversal> mItems = mPrefs.getApps(mPrefs.getCurrent());
        this.mWidgetItems.clear();
        // The cap is checked after each add: with max 2 and five saved apps, the loop stops right
        // after the second app.
        for(int i=0; i < mItems.size(); i++) {
            mWidgetItems.add( mItems.get(i) );
            if(mWidgetItems.size() == this.max) break;
        }

        str_api_apps serverApps = mPrefs.getServerApps(str_tv.DeviceType.TYPE_WEBOS, false);
        // For Netcast and webOS devices, each kept app takes the icon5x path of the first webOS
        // server entry whose appId equals its id. Apps with no match keep their stored image.
        if(serverApps != null && (cDevice.getType() == str_tv.DeviceType.TYPE_NETCAST || cDevice.getType() == str_tv.DeviceType.TYPE_WEBOS)){
            for(int i=0; i < mWidgetItems.size(); i++) {
                for(int a=0; a < serverApps.getData().size(); a++){
                    if(mWidgetItems.get(i).getAppInfo().getId().equals(serverApps.getData().get(a).getAppId())){
                        String icon5x = serverApps.getData().get(a).getIcon5x();
                        mWidgetItems.get(i).getAppInfo().setImage(icon5x);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if(this.mWidgetItems != null) this.mWidgetItems.clear();
    }

    @Override
    public int getCount() {
        // Returns 0 if the list were ever null, so the grid shows no cells instead of failing.
        return (this.mWidgetItems == null) ? 0 : this.mWidgetItems.size();
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        RemoteViews rv = new RemoteViews(this.mContext.getPackageName(), R.layout.widget_list_item);

        switch (this.mWidgetItems.get(position).getType()){
            case TYPE_ROKU:
                rokuIcon(rv, this.mWidgetItems.get(position).getAppInfo());
                break;
            case TYPE_NETCAST:
            case TYPE_WEBOS:
                lgIcon(rv, this.mWidgetItems.get(position).getAppInfo());
                break;
            case TYPE_AMAZON_ADB:
                amazonIcon(rv, this.mWidgetItems.get(position).getAppInfo());
                break;
            case TYPE_ANDROID_TV:
                androidIcon(rv, this.mWidgetItems.get(position).getAppInfo());
                break;
            case TYPE_TIZEN_OLD:
            case TYPE_TIZEN_NEW:
            case TYPE_TIZEN_HJ:
                samsungIcon(rv, this.mWidgetItems.get(position).getAppSamsung());
                break;
            case TYPE_HISENSE:
                hisenseVidaaIcon(rv, this.mWidgetItems.get(position).getAppInfo(), preferencesHisense);
                break;


        }

        Gson json = new Gson();
        Intent fillInIntent = new Intent();
        // The whole item is serialized, so the click handler can rebuild it from JSON. The
        // framework merges this fill-in intent into the pending intent template set for the
        // collection, and it is attached to the icon view only.
        fillInIntent.putExtra("p_app", json.toJson(this.mWidgetItems.get(position)));
        rv.setOnClickFillInIntent(R.id.ITEM_ICON, fillInIntent);

        return rv;
    }

    /**
     * Four fixed app ids map to bundled circular mipmap icons. For any other app it tries an
     * embedded base64 icon first, then a server icon path, and shows a transparent icon if neither
     * exists. The title is hidden in every case.
     */
    private void samsungIcon(RemoteViews rv, str_app_data_item app) {
        rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);

        switch(app.getAppId()){
            case "11101200001":
                FutureTarget<Bitmap> p = Glide.with(mContext).asBitmap()
                        .apply(RequestOptions.circleCropTransform())
                        .load(R.mipmap.ic_app_samsung_netflix).submit();
                try {
                    rv.setImageViewBitmap(R.id.ITEM_ICON, p.get());
                }catch (Exception e1){
                    e1.printStackTrace();
                }
                break;
            case "3201512006785":
                FutureTarget<Bitmap> b2 = Glide.with(mContext).asBitmap()
                        .apply(RequestOptions.circleCropTransform())
                        .load(R.mipmap.ic_app_samsung_prime).submit();
                try {
                    rv.setImageViewBitmap(R.id.ITEM_ICON, b2.get());
                }catch (Exception e1){
                    e1.printStackTrace();
                }
                break;
            case "3201807016597":
                FutureTarget<Bitmap> b3 = Glide.with(mContext).asBitmap()
                        .apply(RequestOptions.circleCropTransform())
                        .load(R.mipmap.ic_app_samsung_appletv).submit();
                try {
                    rv.setImageViewBitmap(R.id.ITEM_ICON, b3.get());
                }catch (Exception e1){
                    e1.printStackTrace();
                }
                break;
            case "3201901017640":
                FutureTarget<Bitmap> b4 = Glide.with(mContext).asBitmap()
                        .apply(RequestOptions.circleCropTransform())
                        .load(R.mipmap.ic_app_samsung_disney).submit();
                try {
                    rv.setImageViewBitmap(R.id.ITEM_ICON, b4.get());
                }catch (Exception e1){
                    e1.printStackTrace();
                }
                break;
            default:
                String iconBase = app.getBaseIcon();
                if(iconBase != null){
                    try {
                        // Base64.decode throws IllegalArgumentException on malformed text, which
                        // the outer catch handles. In that case the icon view keeps whatever the
                        // layout had.
                        byte[] imageAsBytes = Base64.decode(iconBase, Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                        FutureTarget<Bitmap> b = Glide.with(mContext).asBitmap()
                                .apply(RequestOptions.circleCropTransform())
                                .load(bitmap).submit();
                        try {
                            rv.setImageViewBitmap(R.id.ITEM_ICON, b.get());
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }catch (IllegalArgumentException eI){
                        eI.printStackTrace();
                    }
                }else if(app.getUrlIcon() != null){
                    // The server's relative icon path is appended directly to the fixed icon host.
                    String url = "https://icons.example"+app.getUrlIcon();
                    FutureTarget<Bitmap> b5 = Glide.with(mContext).asBitmap()
                            .apply(RequestOptions.circleCropTransform())
                            .load(url).submit();
                    try {
                        rv.setImageViewBitmap(R.id.ITEM_ICON, b5.get());
                    }catch (Exception e1){
                        e1.printStackTrace();
                    }
                }else{
                    // Sets an empty icon so that an app with no image at all shows a blank cell.
                    rv.setImageViewResource(R.id.ITEM_ICON, android.R.color.transparent);
                }
                break;
        }
    }

    private void rokuIcon(RemoteViews rv, AppInfo appInfo) {
        rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);
        String connectURL = String.format("http://%1$s:8060/query/icon/%2$s",
                this.cDevice.getIpConnect(),
                appInfo.getId());
        FutureTarget<Bitmap> p1 = Glide.with(mContext).asBitmap()
                .apply(RequestOptions.circleCropTransform())
                .load(connectURL).submit();
        try {
            rv.setImageViewBitmap(R.id.ITEM_ICON, p1.get());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads whatever getImage returns as Glide's model, with no initials fallback, so an app
     * without an image gets a hidden title and no loaded bitmap.
     */
    private void amazonIcon(RemoteViews rv, AppInfo appInfo) {
        rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);
        FutureTarget<Bitmap> p = Glide.with(mContext).asBitmap()
                .apply(RequestOptions.circleCropTransform())
                .load(appInfo.getImage()).submit();
        try {
            rv.setImageViewBitmap(R.id.ITEM_ICON, p.get());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With an image path it loads the icon from the fixed icon host. Otherwise it shows initials
     * over app_background: the name is split before each uppercase letter, and the first letters
     * of the first two parts are used. "YouTube" splits into "You" and "Tube" and gives "YT",
     * while "netflix" gives "n". The name must be non-empty for charAt(0).
     */
    private void androidIcon(RemoteViews rv, AppInfo appInfo) {
        if(appInfo.getImage() != null){
            rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);
            String connectURL = "https://icons.example" + appInfo.getImage();
            FutureTarget<Bitmap> p1 = Glide.with(mContext).asBitmap()
                    .apply(RequestOptions.circleCropTransform())
                    .load(connectURL).submit();
            try {
                rv.setImageViewBitmap(R.id.ITEM_ICON, p1.get());
            }catch (Exception e){
                e.printStackTrace();
            }
        }else {
            rv.setViewVisibility(R.id.ITEM_TITLE, View.VISIBLE);
            String[] parts = appInfo.getName().split("(?=\\p{Upper})");
            if(parts.length == 1){
                rv.setTextViewText(R.id.ITEM_TITLE,String.valueOf(parts[0].charAt(0)));
            }else{
                rv.setTextViewText(R.id.ITEM_TITLE,
                        String.valueOf(parts[0].charAt(0)) + parts[1].charAt(0));
            }
            rv.setImageViewResource(R.id.ITEM_ICON, R.drawable.app_background);
        }
    }

    /**
     * Prefers an icon stored in PreferencesHisense under the app id, expected as a data URI such
     * as "data:image/png;base64,...", from which only the text after "base64," is decoded. Without
     * a stored icon it falls back by display name to the Samsung server list, and then to
     * initials.
     */
    private void hisenseVidaaIcon(RemoteViews rv, AppInfo app, PreferencesHisense preferencesHisense) {
        String iconBase = preferencesHisense.getIcon(app.getId());
        if(iconBase != null){
            rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);
            // The offset 7 is the length of "base64,", so the substring starts at the first
            // character of the encoded data.
            String base64Image = iconBase.substring(iconBase.indexOf("base64,") + 7);
            try {
                byte[] imageAsBytes = Base64.decode(base64Image, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

                FutureTarget<Bitmap> b2 = Glide.with(mContext).asBitmap()
                        .apply(RequestOptions.circleCropTransform())
                        .load(bitmap).submit();
                try {
                    rv.setImageViewBitmap(R.id.ITEM_ICON, b2.get());
                }catch (Exception e1){
                    e1.printStackTrace();
                }
            }catch (IllegalArgumentException eI){
                eI.printStackTrace();
            }
        }else{
            // For the four named apps, an icon is set only if the Samsung server list contains one
            // of the matching ids. If no entry matches, neither the title nor the icon is changed
            // for that cell.
            switch(app.getName()){
                case "Netflix":
                    // The null check sits in the loop condition, so a missing server list simply
                    // skips the search.
                    for(int i=0; this.appsIcon != null && i < this.appsIcon.getData().size(); i++){
                        if(this.appsIcon.getData().get(i).getAppId().equals("11101200001") ||
                           this.appsIcon.getData().get(i).getAppId().equals("3201907018807")){
                            rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);
                            FutureTarget<Bitmap> b2 = Glide.with(mContext).asBitmap()
                                    .apply(RequestOptions.circleCropTransform())
                                    .load(R.mipmap.ic_app_samsung_netflix).submit();
                            try {
                                rv.setImageViewBitmap(R.id.ITEM_ICON, b2.get());
                            }catch (Exception e1){
                                e1.printStackTrace();
                            }
                            break;
                        }
                    }
                    break;
                case "YouTube":
                    for(int i=0; this.appsIcon != null && i < this.appsIcon.getData().size(); i++){
                        if(this.appsIcon.getData().get(i).getAppId().equals("111299001912")){
                            rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);
                            // YouTube is the one case that loads the server-provided icon path
                            // instead of a bundled mipmap.
                            String url = "https://icons.example" + this.appsIcon.getData().get(i).getIcon();
                            FutureTarget<Bitmap> p1 = Glide.with(mContext).asBitmap()
                                    .apply(RequestOptions.circleCropTransform())
                                    .load(url).submit();
                            try {
                                rv.setImageViewBitmap(R.id.ITEM_ICON, p1.get());
                            }catch (Exception e1){
                                e1.printStackTrace();
                            }
                            break;
                        }
                    }
                    break;
                case "Prime Video":
                    for(int i=0; this.appsIcon != null && i < this.appsIcon.getData().size(); i++){
                        if(this.appsIcon.getData().get(i).getAppId().equals("3201512006785") ||
                           this.appsIcon.getData().get(i).getAppId().equals("3201910019365")){
                            rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);
                            FutureTarget<Bitmap> b = Glide.with(mContext).asBitmap()
                                    .apply(RequestOptions.circleCropTransform())
                                    .load(R.mipmap.ic_app_samsung_prime).submit();
                            try {
                                rv.setImageViewBitmap(R.id.ITEM_ICON, b.get());
                            }catch (Exception e1){
                                e1.printStackTrace();
                            }
                            break;
                        }
                    }
                    break;
                case "Apple TV+":
                    for(int i=0; this.appsIcon != null && i < this.appsIcon.getData().size(); i++){
                        if(this.appsIcon.getData().get(i).getAppId().equals("3201807016597")){
                            rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);
                            FutureTarget<Bitmap> b3 = Glide.with(mContext).asBitmap()
                                    .apply(RequestOptions.circleCropTransform())
                                    .load(R.mipmap.ic_app_samsung_appletv).submit();
                            try {
                                rv.setImageViewBitmap(R.id.ITEM_ICON, b3.get());
                            }catch (Exception e1){
                                e1.printStackTrace();
                            }
                            break;
                        }
                    }
                    break;
                // Any other name gets initials over app_background, computed the same way as in
                // androidIcon.
                default:
                    rv.setViewVisibility(R.id.ITEM_TITLE, View.VISIBLE);
                    String[] parts = app.getName().split("(?=\\p{Upper})");
                    if(parts.length == 1){
                        rv.setTextViewText(R.id.ITEM_TITLE, String.valueOf(parts[0].charAt(0)));
                    }else{
                        rv.setTextViewText(
                        R.id.ITEM_TITLE, String.valueOf(parts[0].charAt(0)) + parts[1].charAt(0));
                    }
                    rv.setImageViewResource(R.id.ITEM_ICON, R.drawable.app_background);
            }
        }
    }

    /**
     * The image path here is normally the icon5x path written by getItems for LG devices. The
     * title is hidden after the load attempt whether or not it succeeds, and apps without an image
     * get initials instead.
     */
    private void lgIcon(RemoteViews rv, AppInfo appInfo) {
        if(appInfo.getImage() != null){
            FutureTarget<Bitmap> p1 = Glide.with(mContext).asBitmap()
                    .apply(RequestOptions.circleCropTransform())
                    .load("https://icons.example" + appInfo.getImage()).submit();
            try {
                rv.setImageViewBitmap(R.id.ITEM_ICON, p1.get());
            }catch (Exception e){
                e.printStackTrace();
            }
            rv.setViewVisibility(R.id.ITEM_TITLE, View.GONE);
        }else{
            rv.setViewVisibility(R.id.ITEM_TITLE, View.VISIBLE);
            String[] parts = appInfo.getName().split("(?=\\p{Upper})");
            if(parts.length == 1){
                rv.setTextViewText(R.id.ITEM_TITLE, String.valueOf(parts[0].charAt(0)));
            }else{
                rv.setTextViewText(R.id.ITEM_TITLE,
                        String.valueOf(parts[0].charAt(0)) + parts[1].charAt(0));
            }
            rv.setImageViewResource(R.id.ITEM_ICON, R.drawable.app_background);
        }
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget host show its default loading view while cells are
        // built.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // All cells use the single widget_list_item layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it follows the slot and not the app. A refresh that
        // reorders apps keeps the same ids for different apps.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
