/*
 * Reads and writes three boolean catalogue options kept in the private "catalog" shared
 * preferences. Each option reads as false until it has been saved. The key constants are shared by
 * the getters and save, so both sides address the same stored values.
 */
package ru.belrolix.instacode;

import android.content.Context;

final class CatalogSettings {
    private static final String PREFS = "catalog";
    static final String CHINESE_AUTOS = "chineseAutos";
    static final String FULL_DATABASE = "fullDatabase";
    static final String ALL_CARD_BLANKS = "allCardBlanks";

    static boolean chineseAutos(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(CHINESE_AUTOS, false);
    }

    static boolean fullDatabase(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(FULL_DATABASE, false);
    }
    static boolean allCardBlanks(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(ALL_CARD_BLANKS, false);
    }

    /**
     * Any key other than the three constants throws, so a misspelled key cannot store a stray
     * flag. apply updates the in-memory preferences at once and writes them to disk in the
     * background.
     */
    static void save(Context context, String key, boolean value) {
        if (!FULL_DATABASE.equals(key) && !ALL_CARD_BLANKS.equals(key)
                && !CHINESE_AUTOS.equals(key))
            throw new IllegalArgumentException("Unknown catalogue preference");
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
