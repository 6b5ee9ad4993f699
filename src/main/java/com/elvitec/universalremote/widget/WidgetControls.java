/*
 * Renders a home-screen remote-control widget and keeps it matched to its size and to the premium
 * flag. onUpdate and onAppWidgetOptionsChanged both read each instance's minimum width and height
 * from the widget options and pass them to getRemoteViews. That method maps them to launcher cells
 * through getCellsForSize and picks one of three layouts. When Preferences reports premium, the
 * buttons broadcast key commands built by CommonService; otherwise every control opens
 * ActivitySplash with the premium extra. The remaining lifecycle callbacks only log.
 */
package com.elvitec.universalremote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.elvitec.CommandUniversal;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivitySplash;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.util.Preferences;

import java.util.Arrays;

public class WidgetControls extends AppWidgetProvider {

    final String TAG = "WidgetControls";

    /**
     * The enable, delete and disable hooks only log, so no per-widget state is created or released
     * here.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(TAG, "onEnabled");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(TAG, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(TAG, "onDisabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Rebuilds every instance of this provider, not just the ids passed in, so the
        // appWidgetIds argument only feeds the log line.
        ComponentName name = new ComponentName(context, WidgetControls.class);
        int[] appWidgetUpdate = appWidgetManager.getAppWidgetIds(name);

        for (int id : appWidgetUpdate) {

            Bundle options = appWidgetManager.getAppWidgetOptions(id);
            // A missing size option reads as 0, which getCellsForSize turns into 1 cell, so such a
            // widget gets the small 2x2 layout.
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            RemoteViews remoteViews = getRemoteViews(context, minWidth, minHeight, id);

            appWidgetManager.updateAppWidget(id, remoteViews);
        }

        Log.d(TAG, "onUpdate " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Sizes are reread from the manager rather than taken from newOptions, and the widget is
        // rebuilt the same way onUpdate does it, so a resize can switch the layout.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        RemoteViews remoteViews = getRemoteViews(context, minWidth, minHeight, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        Log.d(TAG, "onAppWidgetOptionsChanged " + appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    private RemoteViews getRemoteViews(Context context, int minWidth, int minHeight, int appWidgetId) {

        RemoteViews remoteViews;
        PendingIntent open = null;
        // Shared target for every locked control when premium is off: it opens the splash activity
        // with PARAM_OPEN_PREMIUM set. Request code 502 keeps it apart from the plain open-app
        // intent (501), which differs only by this extra. With one shared code they would collapse
        // into a single PendingIntent, and FLAG_UPDATE_CURRENT would rewrite its extras.
        Intent i = new Intent(context, ActivitySplash.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(CommonParam.PARAM_OPEN_PREMIUM, true);
        open = PendingIntent.getActivity(
                context,
                502,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Preferences mPreferences = new Preferences(context);

        // A width above 3 cells (over 250 dp) gets a large layout. Anything narrower gets the 2x2
        // layout whatever its height.
        if (getCellsForSize(minWidth) > 3) {

            // The grid layout is used only when the height also exceeds 3 cells; a widget that is
            // wide but short falls to widget_controls_2_4.
            if (getCellsForSize(minHeight) > 3) {

                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_controls_3_4);

                Intent intent = new Intent(context, GridWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // LIMIT is 4 when the height spans exactly 4 cells (251 to 320 dp) and 8 for
                // anything taller.
                intent.putExtra("LIMIT", getCellsForSize(minHeight) == 4 ? 4 : 8);
                // Intent equality ignores extras, so the intent is copied into its own data URI to
                // make each widget's adapter intent distinct. Without this the system could reuse
                // one adapter for several widgets.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                remoteViews.setRemoteAdapter(R.id.WIDGET_GRID, intent);

                // Grid items fill in this template, so it must be FLAG_MUTABLE for their fill-in
                // intents to merge. It uses openAppWorker with null as the base intent.
                if (mPreferences.getPremium()) {
                    PendingIntent pendingIntentActionTemplate = PendingIntent.getBroadcast(
                            context,
                            209,
                            CommonService.openAppWorker(context, null),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    remoteViews.setPendingIntentTemplate(R.id.WIDGET_GRID, pendingIntentActionTemplate);
                } else {
                    remoteViews.setPendingIntentTemplate(R.id.WIDGET_GRID, open);
                }

            } else {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_controls_2_4);
            }

            // Each key gets its own request code, so PendingIntents whose intents differ only in
            // extras stay separate instead of overwriting each other through FLAG_UPDATE_CURRENT.
            if (mPreferences.getPremium()) {
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_VOLUME_UP, getIntentKey(context, CommandUniversal.KEY_VOLUP, 220));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_VOLUME_DOWN, getIntentKey(context, CommandUniversal.KEY_VOLDOWN, 221));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_CHANNELS_UP, getIntentKey(context, CommandUniversal.KEY_CH_UP, 222));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_CHANNELS_DOWN, getIntentKey(context, CommandUniversal.KEY_CH_DOWN, 223));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_HOME, getIntentKey(context, CommandUniversal.KEY_HOME, 225));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_BACK, getIntentKey(context, CommandUniversal.KEY_RETURN, 226));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_MUTE, getIntentKey(context, CommandUniversal.KEY_MUTE, 227));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_PLAY, getIntentKey(context, CommandUniversal.KEY_PLAY, 228));
            } else {
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_VOLUME_UP, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_VOLUME_DOWN, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_CHANNELS_UP, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_CHANNELS_DOWN, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_HOME, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_BACK, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_MUTE, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_PLAY, open);
            }

            // Plain launch without the premium extra, wired on both large layouts regardless of
            // the premium state.
            i = new Intent(context, ActivitySplash.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            remoteViews.setOnClickPendingIntent(R.id.WIDGET_OPEN_APP, PendingIntent.getActivity(
                    context,
                    501,
                    i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {

            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_controls_2_2);

            // The small layout exposes only the volume and channel keys. Their request codes, 210
            // to 213, stay clear of the 220 range used by the large layouts.
            if (mPreferences.getPremium()) {
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_VOLUME_UP, getIntentKey(context, CommandUniversal.KEY_VOLUP, 210));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_VOLUME_DOWN, getIntentKey(context, CommandUniversal.KEY_VOLDOWN, 211));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_CHANNELS_UP, getIntentKey(context, CommandUniversal.KEY_CH_UP, 212));
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_CHANNELS_DOWN, getIntentKey(context, CommandUniversal.KEY_CH_DOWN, 213));
            } else {
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_VOLUME_UP, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_VOLUME_DOWN, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_CHANNELS_UP, open);
                remoteViews.setOnClickPendingIntent(R.id.WIDGET_CHANNELS_DOWN, open);
            }
        }

        return remoteViews;
    }

    /**
     * Wraps the key broadcast from CommonService.sendKeyWidget. It is immutable because these
     * buttons take no fill-in data.
     */
    private PendingIntent getIntentKey(Context context, CommandUniversal keyUniversal, int requestCode) {
        return PendingIntent.getBroadcast(context,
                requestCode,
                CommonService.sendKeyWidget(context, keyUniversal),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Converts a widget dimension in dp to the number of launcher cells it spans
    private static int getCellsForSize(int size) {
        // Starts at 2 so the result is at least 1, and each extra cell needs 70 dp more beyond a
        // 30 dp allowance. For 250 dp the loop stops at n = 4 (250 is not below 250) and returns
        // 3. For 251 dp it reaches n = 5 and returns 4.
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }

}
