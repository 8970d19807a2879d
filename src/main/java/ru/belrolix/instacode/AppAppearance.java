/*
 * Saves the diagram side and the theme mode in the "appearance" preferences and reads them back,
 * turning unknown stored values into defaults. The save methods reject unknown values. themed
 * builds on the localized context and, for a fixed light or dark choice, replaces its night-mode
 * bits.
 */
package ru.belrolix.instacode;

import android.content.Context;
import android.content.res.Configuration;

final class AppAppearance {
    static final String LEFT = "left", RIGHT = "right", SYSTEM = "system", LIGHT = "light", DARK = "dark";

    /**
     * Any stored value other than right, including a missing one, gives left.
     */
    static String diagramSide(Context context) {
        return RIGHT.equals(context.getSharedPreferences("appearance", Context.MODE_PRIVATE)
                .getString("diagramSide", LEFT)) ? RIGHT : LEFT;
    }

    static void saveDiagramSide(Context context, String side) {
        if (!LEFT.equals(side) && !RIGHT.equals(side)) throw new IllegalArgumentException("Unknown diagram side");
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putString("diagramSide", side).apply();
    }

    static String mode(Context context) {
        String value = context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("theme", SYSTEM);
        // Missing or unknown values give system.
        return LIGHT.equals(value) || DARK.equals(value) ? value : SYSTEM;
    }

    static void save(Context context, String value) {
        if (!SYSTEM.equals(value) && !LIGHT.equals(value) && !DARK.equals(value)) {
            throw new IllegalArgumentException("Unknown theme");
        }
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putString("theme", value).apply();
    }

    static boolean dark(Context context) {
        String mode = mode(context);
        // && binds tighter than ||: dark is always true, system follows the device's night flag,
        // light is false.
        return DARK.equals(mode) || SYSTEM.equals(mode)
                && (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    static Context themed(Context base) {
        // The language comes first, so the returned context carries both the locale and the forced
        // night mode.
        Context context = AppLanguage.localized(base);
        String mode = mode(context);
        if (SYSTEM.equals(mode)) return context;
        Configuration config = new Configuration(context.getResources().getConfiguration());
        // Clears the night bits of the copied configuration, then sets YES for dark or NO for
        // light.
        config.uiMode = config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK
                | (DARK.equals(mode) ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return context.createConfigurationContext(config);
    }
}
