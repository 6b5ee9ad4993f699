/*
 * Replacement for the FileLogger library's configuration (the library is not served by a registry
 * here): the builder settings the app sets, read by FL.
 */
package com.bosphere.filelogger;

import android.content.Context;

import java.io.File;

public class FLConfig {

    /** Keeps every log file. */
    public static final int RETENTION_NONE = 0;

    final File logDir;
    final int minLevel;
    final boolean logToFile;
    final int retentionPolicy;
    final int maxFileCount;
    final long maxTotalSize;

    private FLConfig(Builder builder) {
        this.logDir = builder.context.getExternalFilesDir("log");
        this.minLevel = builder.minLevel;
        this.logToFile = builder.logToFile;
        this.retentionPolicy = builder.retentionPolicy;
        this.maxFileCount = builder.maxFileCount;
        this.maxTotalSize = builder.maxTotalSize;
    }

    public static class Builder {
        private final Context context;
        private int minLevel = FL.LEVEL_VERBOSE;
        private boolean logToFile = false;
        private int retentionPolicy = RETENTION_NONE;
        private int maxFileCount = 0;
        private long maxTotalSize = 0;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** Lowest level written: 0 verbose, 1 debug (FL.d), 2 info, 3 warn, 4 error. */
        public Builder minLevel(int minLevel) {
            this.minLevel = minLevel;
            return this;
        }

        public Builder logToFile(boolean logToFile) {
            this.logToFile = logToFile;
            return this;
        }

        /**
         * RETENTION_NONE keeps every file; any other value deletes the oldest files beyond
         * maxFileCount or beyond maxTotalSize bytes in all.
         */
        public Builder retentionPolicy(int retentionPolicy) {
            this.retentionPolicy = retentionPolicy;
            return this;
        }

        public Builder maxFileCount(int maxFileCount) {
            this.maxFileCount = maxFileCount;
            return this;
        }

        public Builder maxTotalSize(long maxTotalSize) {
            this.maxTotalSize = maxTotalSize;
            return this;
        }

        public FLConfig build() {
            return new FLConfig(this);
        }
    }
}
