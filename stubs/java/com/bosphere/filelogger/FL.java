/*
 * Replacement for the FileLogger library (not served by a registry here): while enabled, each line
 * goes to logcat and, with logToFile, is appended to an hourly file in the app's external "log"
 * folder (the folder util/Logs shares and clears), keeping the files within the configured limits.
 */
package com.bosphere.filelogger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FL {

    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;

    private static final ExecutorService writer = Executors.newSingleThreadExecutor();
    private static volatile FLConfig config;
    private static volatile boolean enabled = true;

    public static void init(FLConfig flConfig) {
        config = flConfig;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        final FLConfig cfg = config;
        if (cfg == null || !enabled || LEVEL_DEBUG < cfg.minLevel) {
            return;
        }
        Log.d(tag, String.valueOf(msg));
        if (!cfg.logToFile || cfg.logDir == null) {
            return;
        }
        final long time = System.currentTimeMillis();
        writer.execute(() -> write(cfg, time, tag, msg));
    }

    private static void write(FLConfig cfg, long time, String tag, String msg) {
        if (!cfg.logDir.exists() && !cfg.logDir.mkdirs()) {
            return;
        }
        File file = new File(cfg.logDir, new SimpleDateFormat("yyyy-MM-dd_HH", Locale.US).format(new Date(time)) + ".log");
        boolean isNew = !file.exists();
        try (Writer out = new FileWriter(file, true)) {
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time))
                    + " D/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w("FL", "log file not written", e);
        }
        if (isNew) {
            applyRetention(cfg);
        }
    }

    /** Removes the oldest files until both limits hold; a limit of 0 or less is no limit. */
    private static void applyRetention(FLConfig cfg) {
        if (cfg.retentionPolicy == FLConfig.RETENTION_NONE) {
            return;
        }
        File[] files = cfg.logDir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        long total = 0;
        for (File f : files) {
            total += f.length();
        }
        int count = files.length;
        for (int i = 0; i < files.length - 1; i++) {
            boolean overCount = cfg.maxFileCount > 0 && count > cfg.maxFileCount;
            boolean overSize = cfg.maxTotalSize > 0 && total > cfg.maxTotalSize;
            if (!overCount && !overSize) {
                break;
            }
            total -= files[i].length();
            if (files[i].delete()) {
                count--;
            }
        }
    }
}
