/*
 * Switches the locale in two ways: attachBaseContext returns a new context built from a copied
 * configuration, for wrapping an activity's base context, while changeAppLanguage rewrites the
 * configuration of the given context's resources in place. Both leave everything as it was when
 * the code is null or empty.
 */
package com.dalnovio.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies a saved language code ("zh", "en", ...); an empty code follows the system.
 */
public class LanguageUtil {

    public static Context attachBaseContext(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return context;
        }
        // Copying keeps the original resources untouched; only the returned context carries the
        // new locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }

    public static void changeAppLanguage(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(new Locale(language));
        // Changes the shared configuration object itself and then pushes it back, so every later
        // lookup through these resources uses the new locale.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
