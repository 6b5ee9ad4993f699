/*
 * Produces a Context whose resources use a chosen locale and wraps it in this ContextWrapper
 * subclass. The base context's configuration is given the locale and passed to
 * createConfigurationContext. On API 24 and above, the locale also becomes a one-entry LocaleList.
 */
package com.elvitec.universalremote.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale newLocale) {

        Configuration config = context.getResources().getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            // This replaces the process-wide default list, not only the returned context's.
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            context = context.createConfigurationContext(config);

        } else {
            config.setLocale(newLocale);
            context = context.createConfigurationContext(config);
        }

        return new ContextWrapper(context);
    }
}
