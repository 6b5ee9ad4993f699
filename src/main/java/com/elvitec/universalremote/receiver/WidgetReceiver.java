package com.elvitec.universalremote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.util.UtilsWorker;

/**
 * Receives the widget's keys and app launches (CommonService.sendKeyWidget / openAppWorker) and
 * hands each on to the worker as the app's own commands, marked as coming from the widget. When
 * the worker isn't running it is started first and the command follows, as CommonService.sendKey
 * does.
 */
public class WidgetReceiver extends BroadcastReceiver {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        final Intent command = new Intent(intent);
        command.setComponent(null);
        command.setAction(CommonService.ACTION_WORKER_TV);
        command.setPackage(appContext.getPackageName());
        command.putExtra(CommonService.P_WIDGET, true);
        if (UtilsWorker.isWorkScheduled(appContext, UtilsWorker.TAG_WORKER_TV)) {
            appContext.sendBroadcast(command);
            return;
        }
        final PendingResult result = goAsync();
        UtilsWorker.cancelWorkers(appContext);
        handler.postDelayed(() -> UtilsWorker.runWorker(appContext), 1000);
        handler.postDelayed(() -> {
            appContext.sendBroadcast(command);
            result.finish();
        }, 2500);
    }
}
