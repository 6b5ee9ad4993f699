/*
 * Static helpers around the FL file logger and Firebase Analytics. logs must run first to
 * configure FL for file output; the enable methods then turn logging on or off. sendLogs shares
 * the newest file from the app's external "log" directory, and clearLogs deletes every file in it.
 * purchase, subscribe and trial turn a store package's price, currency and description into an
 * analytics event.
 */
package com.elvitec.universalremote.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.commons.io.comparator.LastModifiedFileComparator;
import com.elvitec.universalremote.R;
import com.revenuecat.purchases.models.StoreTransaction;

import java.io.File;
import java.util.Arrays;
import java.util.Currency;

public class Logs {
    public static void logs(Context context, boolean enable, String code) {
        // Caps the log at 24 * 7 = 168 files and 1024 * 1024 * 32 = 33,554,432 bytes (32 MiB) in
        // total.
        FL.init(new FLConfig.Builder(context)
                .minLevel(1)
                .logToFile(true)
                .retentionPolicy(1)
                .maxFileCount(24 * 7)
                .maxTotalSize(1024 * 1024 * 32)
                .build()
        );
        // Enabling comes after init so that the configuration is already in place; the version
        // line then records the caller's code after the fixed label, e.g. code "42" logs "1.1.5
        // (42)".
        FL.setEnabled(enable);
        FL.d("--APP VERSION--", "1.1.5" + " (" + code + ")");
    }

    public static void enable(boolean enable) {
        FL.setEnabled(enable);
    }

    /**
     * Does the same toggle as enable(boolean) and also writes the version line, so logging started
     * this way records which build wrote it.
     */
    public static void enable(boolean enable, String code) {
        FL.setEnabled(enable);
        FL.d("--APP VERSION--", "1.1.5" + " (" + code + ")");
    }

    public static void sendLogs(Activity activity) {
        // getExternalFilesDir returns null when shared storage is unavailable; that case and an
        // empty or unreadable directory both end with the debug_empty toast.
        File path = activity.getExternalFilesDir("log");
        if (path == null) {
          Toast.makeText(activity, R.string.debug_empty, Toast.LENGTH_SHORT).show();
          return;
        }
        File[] logs = path.listFiles();
        if (logs == null || logs.length == 0) {
            Toast.makeText(activity, R.string.debug_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sorting newest-first by last-modified time puts the most recent file at logs[0], and
        // only that file is shared.
        Arrays.sort(logs, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
        String logPath = logs[0].getAbsolutePath();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        // The authority is the package name plus ".provider". It must match a FileProvider
        // declared for this app, and the file must lie in a path that provider exposes, or
        // getUriForFile throws IllegalArgumentException.
        Uri logUri = FileProvider.getUriForFile(activity,  activity.getPackageName() + ".provider",new File(logPath));

        // These grants let the app picked in the chooser open the content URI without holding
        // storage permissions itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        intent.putExtra(Intent.EXTRA_STREAM, logUri);
        intent.putExtra(Intent.EXTRA_TEXT, "logs");
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.debug_send)));
    }

    /**
     * Delete results are ignored, so the debug_done toast appears even when some files remain or
     * the directory is missing.
     */
    public static void clearLogs(Activity activity) {
        File path = activity.getExternalFilesDir("log");
        if (path == null) {
            Toast.makeText(activity, R.string.debug_done, Toast.LENGTH_SHORT).show();
            return;
        }
        File[] logs = path.listFiles();
        for (int b = 0; logs != null && b < logs.length; b++)
            logs[b].delete();
        Toast.makeText(activity, R.string.debug_done, Toast.LENGTH_SHORT).show();
    }

    public static void purchase(final Activity activity, StoreTransaction storeTransaction, com.revenuecat.purchases.Package pkg) {
        final Bundle bundle = new Bundle();
        // Prices come in micros, so 4,990,000 micros * 0.000001 gives 4.99. Currency.getInstance
        // throws IllegalArgumentException for a code that isn't ISO 4217, and toString returns the
        // code itself.
        bundle.putFloat(FirebaseAnalytics.Param.PRICE, (float) (pkg.getProduct().getPrice().getAmountMicros()) * .000001f);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, Currency.getInstance(pkg.getProduct().getPrice().getCurrencyCode()).toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, pkg.getProduct().getDescription());
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
    }

    /**
     * Sends the same standard purchase event, with the same price, currency and item fields, as
     * purchase.
     */
    public static void subscribe(final Activity activity, StoreTransaction storeTransaction, com.revenuecat.purchases.Package pkg) {
        final Bundle bundle = new Bundle();
        bundle.putFloat(FirebaseAnalytics.Param.PRICE, (float) (pkg.getProduct().getPrice().getAmountMicros()) * .000001f);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, Currency.getInstance(pkg.getProduct().getPrice().getCurrencyCode()).toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, pkg.getProduct().getDescription());
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
    }

    public static void trial(final Activity activity, StoreTransaction storeTransaction, com.revenuecat.purchases.Package pkg) {
        final Bundle bundle = new Bundle();
        bundle.putFloat(FirebaseAnalytics.Param.PRICE, (float) (pkg.getProduct().getPrice().getAmountMicros()) * .000001f);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, Currency.getInstance(pkg.getProduct().getPrice().getCurrencyCode()).toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, pkg.getProduct().getDescription());
        // Uses the custom event name "START_TRIAL" instead of a standard Firebase event, with the
        // same price, currency and item fields as the other two methods.
        FirebaseAnalytics.getInstance(activity).logEvent("START_TRIAL", bundle);
    }
}
