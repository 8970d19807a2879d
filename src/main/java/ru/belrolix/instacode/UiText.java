package ru.belrolix.instacode;

/**
 * Display forms of text shown in labels, buttons and dialogs.
 */
final class UiText {
    /**
     * Turns every hyphen-minus into a non-breaking hyphen (U+2011), so codes, ranges, device and
     * version names such as "T1-T1000", "HU162 8-1" or "0.49.25-beta" never wrap at the hyphen.
     * Null (an exception without a message) gives "". The result holds no hyphen-minus, so a second
     * call changes nothing.
     */
    static String hyphens(String value) { return value == null ? "" : value.replace('-', '\u2011'); }
}
