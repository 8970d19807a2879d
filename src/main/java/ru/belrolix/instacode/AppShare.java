/*
 * Shares the app link as plain text with a translated subject and message through a system
 * chooser, and shows a long toast instead when no activity can take it.
 */
package ru.belrolix.instacode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

final class AppShare {
    static final String URL = "https://app.vendor.example/app/";
    static Intent intent() {
        return new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, AppLanguage.t("Ключограф"))
                .putExtra(Intent.EXTRA_TEXT,
                        AppLanguage.t("Ключограф - справочник ключей") + "\n" + URL);
    }
    static void open(Activity activity) {
        try {
            activity.startActivity(Intent.createChooser(intent(),
                    AppLanguage.t("Поделиться приложением")));
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(activity,
                    AppLanguage.t("Не удалось открыть меню «Поделиться»."),
                    Toast.LENGTH_LONG).show();
        }
    }
}
