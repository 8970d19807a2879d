/*
 * Holds an editable fixed-size pattern of symbols in which '?' marks an unset position. Input is
 * normalized and then checked against the uppercased alphabet before anything is written. put
 * writes a run of characters from an index and returns the index after them, so callers can keep
 * filling the pattern in order.
 */
package ru.belrolix.instacode;

import java.util.Arrays;
import java.util.Locale;

final class BittingSlots {
    private final char[] values;
    private final String symbols;

    BittingSlots(int size, String alphabet, String initial) {
        values = new char[size];
        Arrays.fill(values, '?');
        // Uppercased so it matches normalized input, which is always uppercase.
        symbols = alphabet.toUpperCase(Locale.ROOT);
        if (initial == null) return;
        String normalized = normalize(initial);
        // The initial text is not checked against the alphabet, and characters beyond size are
        // ignored.
        for (int i = 0; i < Math.min(size, normalized.length()); i++) values[i] = normalized.charAt(i);
    }

    int size() { return values.length; }

    String value(int index) {
        char value = values[index];
        return value == '?' ? "" : String.valueOf(value);
    }

    String pattern() { return new String(values); }

    /**
     * True only when the alphabet, ignoring '#', is nothing but digits; an empty alphabet gives
     * false.
     */
    boolean numeric() { return symbols.replace("#", "").matches("[0-9]+"); }

    void clear(int index) { values[index] = '?'; }

    int put(int index, String raw) {
        String normalized = normalize(raw);
        // Empty input clears the slot and leaves the index where it was.
        if (normalized.isEmpty()) { clear(index); return index; }
        if (normalized.length() > values.length - index)
            throw new IllegalArgumentException(UiTranslations.t("Слишком много символов для оставшихся позиций"));
        for (int i = 0; i < normalized.length(); i++) {
            // '?' is always accepted. All characters are checked before any is written, so a
            // rejected input changes nothing. Example: index 2 with "A?" fills positions 2 and 3
            // and returns 4.
            if (normalized.charAt(i) != '?' && symbols.indexOf(normalized.charAt(i)) < 0)
                throw new IllegalArgumentException(UiTranslations.t("Допустимые символы: ") + symbols.replace("#", " #"));
        }
        for (int i = 0; i < normalized.length(); i++) values[index + i] = normalized.charAt(i);
        return index + normalized.length();
    }

    // Blank markers (. * _ -) all become the '?' placeholder.
    private static String normalize(String raw) {
        return raw.replaceAll("\\s+", "").toUpperCase(Locale.ROOT)
                .replace('.', '?').replace('*', '?').replace('_', '?').replace('-', '?');
    }
}
