package com.obbetro.cucak.Masteran.Kicau.Cucak.Kopi;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * CachePreferences - the user's cache settings, read from the default shared preferences.
 */
public final class CachePreferences {
    /**
     * This class holds only static lookups.
     */
    private CachePreferences() {
    }

    /** Whether cached files are checked on storage (key "auto_cache", default true). */
    public static boolean isAutoCacheEnabled() {
        return preferences().getBoolean("auto_cache", true);
    }

    /** Whether queued downloads are started again (key "auto_queue", default true). */
    public static boolean isAutoQueueEnabled() {
        return preferences().getBoolean("auto_queue", true);
    }

    /**
     * The settings are read again on every call, so a changed setting counts at once.
     * AndromoApplication must already hold its context.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }
}
