package ru.belrolix.instacode;

import android.content.Context;

/**
 * The update channel, kept in the private "updates" preferences. The value goes unencoded into the
 * update check's query string, so only "stable" (the default) and "beta" are ever returned.
 */
final class UpdateSettings {
    static final String STABLE = "stable", BETA = "beta";

    static String channel(Context context) {
        return BETA.equals(context.getSharedPreferences("updates", Context.MODE_PRIVATE)
                .getString("channel", STABLE)) ? BETA : STABLE;
    }

    static void saveChannel(Context context, String channel) {
        if (!STABLE.equals(channel) && !BETA.equals(channel)) throw new IllegalArgumentException("Unknown update channel");
        context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putString("channel", channel).apply();
    }
}
