/*
 * Checks the app's language switch and two text helpers. The first test flips the sign-in screen
 * between Russian and English through its radio buttons and confirms that a new AuthActivity reads
 * the saved choice. The second reads UiTranslations' private EN table by reflection. It checks
 * that t maps every key to its value, returns translated text unchanged when called again, and
 * keeps each key's outer whitespace. UiTranslations.english is a static flag shared across tests,
 * so it is reset to false after each one.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The language switch on the sign-in screen, and the rules of UiTranslations.t and UiText.hyphens. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    @After public void russian() { UiTranslations.english = false; }

    @Test public void signInScreenSwitchesToEnglishKeepsItAfterARestartAndSwitchesBack() {
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Before any choice is made, the screen starts in Russian.
        assertNotNull(Ui.find(auth, TextView.class, "Язык"));
        assertNotNull(Ui.find(auth, Button.class, "Войти"));
        assertNotNull(Ui.find(auth, TextView.class, "Ключограф"));
        Ui.find(auth, RadioButton.class, "English").performClick();
        assertTrue(AppLanguage.isEnglish());
        assertNotNull(Ui.find(auth, TextView.class, "Language"));
        assertNotNull(Ui.find(auth, TextView.class, "Keygraph"));
        assertNotNull(Ui.find(auth, Button.class, "Sign in"));
        assertNotNull(Ui.find(auth, Button.class, "Forgot password?"));
        // The Russian caption must be gone, not merely joined by the English one.
        assertNull(Ui.find(auth, Button.class, "Войти"));

        // A new launch reads the saved choice.
        Activity restarted = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertNotNull(Ui.find(restarted, Button.class, "Sign in"));
        assertTrue(Ui.find(restarted, RadioButton.class, "English").isChecked());
        Ui.find(restarted, RadioButton.class, "Русский").performClick();
        assertFalse(AppLanguage.isEnglish());
        // Switching back stores RU, which AppLanguage.language reads for the activity.
        assertEquals(AppLanguage.RU, AppLanguage.language(restarted));
        assertNotNull(Ui.find(restarted, Button.class, "Войти"));
        assertNull(Ui.find(restarted, Button.class, "Sign in"));
    }

    @SuppressWarnings("unchecked")
    @Test public void translationPassesRussianThroughAndTranslatesKnownLiteralsOnce() throws Exception {
        // With english off, t returns its input unchanged.
        assertEquals("Найдено: ", UiTranslations.t("Найдено: "));
        UiTranslations.english = true;
        // MainActivity reads the match count after exactly this prefix.
        assertEquals("Found: ", UiTranslations.t("Найдено: "));
        // AuthActivity splits the mode off before "|".
        assertEquals("login|", UiTranslations.t("login|Вы вышли из аккаунта.").substring(0, 6));
        assertEquals("verify|", UiTranslations.t("verify|Введите код подтверждения из письма.").substring(0, 7));
        // Server messages and database text are not keys and come back as they are.
        assertEquals("Неверная почта или пароль", UiTranslations.t("Неверная почта или пароль"));
        // An empty string maps to itself.
        assertEquals("", UiTranslations.t(""));

        Field table = UiTranslations.class.getDeclaredField("EN");
        table.setAccessible(true);
        // EN is a static field, hence get(null); every key and value pair in it is checked.
        for (Map.Entry<String, String> pair : ((Map<String, String>) table.get(null)).entrySet()) {
            String english = UiTranslations.t(pair.getKey());
            assertEquals(pair.getValue(), english);
            // Results pass through t again, and concatenated pieces keep their outer spaces and breaks.
            assertEquals(english, UiTranslations.t(english));
            // edges keeps only the outer whitespace, so a key such as "Найдено: " must map to a
            // value that ends in the same space.
            assertEquals(pair.getKey(), edges(pair.getKey()), edges(english));
        }
    }

    private static String edges(String s) {
        // The lazy middle lets the last group take all trailing whitespace. For " x y " it gives "
        // | ", which keeps both edges and drops the inner space.
        return s.replaceAll("^(\\s*)[\\s\\S]*?(\\s*)$", "$1|$2");
    }

    @Test public void hyphensKeepCodesTogetherAcceptNullAndAreSafeTwice() {
        assertEquals("", UiText.hyphens(null));
        String once = UiText.hyphens("Серия 19 - T1-T1000");
        // Both the spaced dash and the hyphen inside T1-T1000 become U+2011 non-breaking hyphens,
        // so a line cannot break within them.
        assertEquals("Серия 19 \u2011 T1\u2011T1000", once);
        // A second pass changes nothing, because U+2011 is not an ordinary hyphen.
        assertEquals(once, UiText.hyphens(once));
    }
}
