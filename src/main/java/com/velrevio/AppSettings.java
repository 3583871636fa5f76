/*
 * Reads boolean settings from the default SharedPreferences of the context given to setContext.
 * setContext must run before any getter, because prefs() uses that context. Every getter reads the
 * preferences again, so a change is seen on the next call. SpecialPageOptions is an inner class
 * and reads through the same outer instance.
 */
package com.velrevio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app settings, read from the default SharedPreferences. Each is on when it is not stored.
 */
public class AppSettings {
    static final String KEY_VIDEO_ENABLED = "videoEnabled";
    static final String KEY_SPECIAL_PAGE_OPTIONS_ENABLED = "specialPageOptionsEnabled";
    private static final AppSettings instance = new AppSettings();
    private Context context;

    public static AppSettings getInstance() {
        return instance;
    }

    void setContext(Context context) {
        // Keeps the application context, so the static instance does not hold on to a short-lived
        // activity.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isVideoEnabled() {
        return prefs().getBoolean(KEY_VIDEO_ENABLED, true);
    }

    public SpecialPageOptions getSpecialPageOptions() {
        return new SpecialPageOptions();
    }

    /**
     * Options for the browser's own pages (about:, file: and the like).
     */
    public class SpecialPageOptions {
        public boolean isEnabled() {
            return prefs().getBoolean(KEY_SPECIAL_PAGE_OPTIONS_ENABLED, true);
        }
    }
}
