/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package ru.belrolix.instacode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BittingEngine {

    /**
     * Supplies raw bytes of a numbered table at a byte offset; explicit is used instead for tables
     * whose header packing byte is 3.
     */
    public interface Store { byte[] bytes(int table, int offset, int length); String explicit(int table, String code); }
    public static class Series {
        /**
         * first and second are table ids, and second > 0 turns on a second part; start, end and
         * mask must all have the code's length for matches to accept anything.
         */
        public int id, card, first, second, keyType;
        public String start = "", end = "", mask = "", split = "", chars = "", storage = "", special = "", axes = "", cutTypes = "";
        public boolean reverse;
    }
    public static class Result {
        public final String value, message;
        Result(String value, String message) { this.value = value; this.message = message; }
        /**
         * A null or empty value counts as not found, so every failure Result from lookup reports
         * false.
         */
        public boolean found() { return value != null && !value.isEmpty(); }
    }

    /**
     * Returns one alphabet per position of start. By default every position gets chars with ';'
     * and '-' removed. If chars begins with '!', it is read as comma-separated 1-based ranges
     * "from-to=alphabet", and unlisted positions get "". Example: "!1-2=AB,4=XYZ" with a start of
     * length 4 gives {"AB","AB","","XYZ"}. Segments without '=' or with bad numbers are skipped.
     */
    static String[] alphabets(Series series) {
        String[] result = new String[series.start.length()];
        Arrays.fill(result, series.chars.replace(";", "").replace("-", ""));
        if (series.chars.startsWith("!")) {
            Arrays.fill(result, "");
            for (String segment : series.chars.substring(1).split(",")) {
                String[] parts = segment.split("=", 2);
                if (parts.length != 2) continue;
                String[] range = parts[0].split("-");
                try {
                    int first = Integer.parseInt(range[0]), last = range.length > 1 ? Integer.parseInt(range[1]) : first;
                    // Positions are 1-based, so 0 is skipped and anything past start's length is
                    // ignored.
                    for (int i = first; i <= last && i <= result.length; i++) if (i > 0) result[i - 1] = parts[1];
                } catch (NumberFormatException ignored) {}
            }
        }
        return result;
    }

    /**
     * Trims, uppercases and removes spaces. Input that already has start's length is returned
     * unchanged. Otherwise, if both strings are prefix+digits+suffix with equal prefix and suffix,
     * the digits are left-padded with zeros. Example: start "K0100" and input "k 12" give "K12"
     * and then "K0012". Any other input comes back unpadded, and matches then rejects it on
     * length.
     */
    public static String normalize(String input, Series series) {
        String value = input.trim().toUpperCase(Locale.ROOT).replace(" ", "");
        if (value.length() == series.start.length()) return value;

        Matcher user = Pattern.compile("^(\\D*)(\\d+)(\\D*)$").matcher(value);
        Matcher start = Pattern.compile("^(\\D*)(\\d+)(\\D*)$").matcher(series.start);
        if (!user.matches() || !start.matches() || !user.group(1).equals(start.group(1)) || !user.group(3).equals(start.group(3))) return value;
        int wanted = start.group(2).length(), current = user.group(2).length();
        // Numbers that are already as long as start's digit run, or longer, are not cut.
        if (current >= wanted) return value;
        StringBuilder out = new StringBuilder(user.group(1));
        for (int i = current; i < wanted; i++) out.append('0');
        return out.append(user.group(2)).append(user.group(3)).toString();
    }

    /**
     * Each position is checked by its mask. A '-' in start requires a literal '-'. Mask '1'
     * requires a character from that position's alphabet. Mask 'P' requires any digit, or any
     * letter if start's character is not a digit. Any other mask requires a character in the
     * inclusive range between start and end, in either order.
     */
    public static boolean matches(String code, Series series) {
        if (code.length() != series.start.length() || series.end.length() != series.start.length() || series.mask.length() != series.start.length()) return false;
        String[] alphabets = alphabets(series);
        // The single-letter storages D, A, B and C derive the bitting from the code itself, so the
        // per-position check is enough.
        boolean simpleByte = Arrays.asList("D", "A", "B", "C").contains(series.storage) && series.storage.length() == 1;
        for (int i = 0; i < code.length(); i++) {
            char value = code.charAt(i), first = series.start.charAt(i), last = series.end.charAt(i);
            char mask = series.mask.charAt(i);
            if (first == '-') { if (value != '-') return false; continue; }
            if (mask == '1') { if (alphabets[i].indexOf(value) < 0) return false; }
            else if (mask == 'P') {
                if (Character.isDigit(first) ? value < '0' || value > '9' : value < 'A' || value > 'Z') return false;
            } else if (value < Math.min(first, last) || value > Math.max(first, last)) return false;
        }
        if (simpleByte || "Z".equals(series.storage)) return true;
        try {
            // Table storages also need each part's ordinal to lie between 0 and the end code's
            // ordinal; there are two parts only when second > 0.
            for (int part = 1; part <= (series.second > 0 ? 2 : 1); part++) {
                long ordinal = ordinal(code, series, part), limit = ordinal(series.end, series, part);
                if (ordinal < 0 || ordinal > limit) return false;
            }
            return true;
        } catch (RuntimeException e) { return false; }
    }

    /**
     * Reads this part's positions as a mixed-radix number, most significant first. When split is
     * non-empty, a position belongs to part N only if its split character is the digit N. The
     * radix is the alphabet length for mask '1', 10 or 26 for 'P', and the start-to-end span
     * otherwise. Example: start "A0", end "C9", mask "00" give radices 3 and 10, so "B3" gives
     * 1*10+3 = 13.
     */
    public static long ordinal(String code, Series series, int part) {
        String[] alphabets = alphabets(series);
        long value = 0, startOrdinal = 0;
        for (int i = 0; i < series.start.length(); i++) {
            // When split is non-empty, positions past its end belong to no part.
            if (!series.split.isEmpty() && (i >= series.split.length() || series.split.charAt(i) != (char) ('0' + part))) continue;
            char first = series.start.charAt(i), last = series.end.charAt(i), current = code.charAt(i), mask = series.mask.charAt(i);
            if (first == '-') continue;
            int radix, position, start;
            if (mask == '1') {
                radix = alphabets[i].length(); position = alphabets[i].indexOf(current); start = alphabets[i].indexOf(first);
                if (radix == 0 || position < 0 || start < 0) throw new IllegalArgumentException("Alphabet");
            } else if (mask == 'P') { radix = Character.isDigit(first) ? 10 : 26; position = current - first; start = 0; }
            else { radix = Math.abs(last - first) + 1; position = Math.abs(current - first); start = 0; }
            // Horner step; the exact arithmetic throws ArithmeticException on overflow, and
            // matches and lookup catch it.
            value = Math.addExact(Math.multiplyExact(value, radix), position);
            // startOrdinal is the start code's own value in the same radices, so subtracting it maps
            // the start code to 0. Example: alphabet "0123", start '2', code '3' gives 3 - 2 = 1.
            startOrdinal = Math.addExact(Math.multiplyExact(startOrdinal, radix), start);
        }
        // Only mask-'1' positions add a nonzero start value, because all other masks already
        // measure position from start's character.
        return value - startOrdinal;
    }

    /**
     * Widens a byte to 0..255 so header fields above 127 are not read as negative.
     */
    static int unsigned(byte value) { return value & 0xff; }

    // Header layout: [0] header size, [1] result length, [2] base char, [3] packing,
    // [4..12] separator positions (255 = none), [13] row size, [14..17] row count, [18] flag for empty rows.
    public static String decode(byte[] header, byte[] row) {
        // Requires exactly 20 header bytes that declare a size of 20, and a row whose length
        // equals the row size in byte 13. When byte 18 is set, a row with the low bit of its last
        // byte set is an empty row and yields null.
        if (header == null || header.length != 20 || unsigned(header[0]) != 20 || row == null || row.length != unsigned(header[13])) throw new IllegalArgumentException("Bitting format");
        if (unsigned(header[18]) != 0 && (row[row.length - 1] & 1) != 0) return null;
        // Packing values 0, 1 and 2 give 2, 4 and 8 bits per symbol. Value 3 is handled by
        // explicit lookup in table, and any other value throws.
        int packing = unsigned(header[3]), width = packing == 0 ? 2 : packing == 1 ? 4 : packing == 2 ? 8 : -1;
        if (width < 0) throw new IllegalArgumentException("Packing");
        StringBuilder value = new StringBuilder();
        // Unpacks each byte from its high bits down and adds the base character. Example: width 4,
        // byte 0x35 and base '0' give "35".
        for (byte current : row) for (int shift = 8 - width; shift >= 0; shift -= width)
            value.append((char) ((unsigned(current) >> shift & ((1 << width) - 1)) + unsigned(header[2])));
        // Separators are inserted in header order, so each later offset counts the ';' characters
        // already inserted.
        for (int i = 4; i < 13; i++) {
            if (unsigned(header[i]) == 255) continue;
            int offset = unsigned(header[i]);
            if (offset > value.length()) throw new IllegalArgumentException("Separator");
            value.insert(offset, ';');
        }
        // Cutting to the declared length drops the padding symbols of the last byte; a shorter
        // result throws.
        if (value.length() < unsigned(header[1])) throw new IllegalArgumentException("Length");
        return value.substring(0, unsigned(header[1]));
    }

    /**
     * Reads the header of the part's table; a null header means the table is missing. For packing
     * 3 it uses explicit lookup by code. Otherwise the row index is the part's ordinal, and the
     * row count is a little-endian 32-bit value in bytes 14..17. Example: row size 3 and ordinal 5
     * give byte offset 20 + 15 = 35.
     */
    private static String table(Store store, Series series, String code, int part) {
        int id = part == 1 ? series.first : series.second;
        byte[] header = store.bytes(id, 0, 20);
        if (header == null) return null;
        if (unsigned(header[3]) == 3) return store.explicit(id, code);
        long ordinal = ordinal(code, series, part), count = unsigned(header[14]) | unsigned(header[15]) << 8 | unsigned(header[16]) << 16 | (long) unsigned(header[17]) << 24;
        if (ordinal < 0 || ordinal >= count) return null;
        long offset = 20L + ordinal * unsigned(header[13]);
        // Checked before the int cast so a large ordinal cannot wrap into a wrong offset.
        if (offset > Integer.MAX_VALUE) throw new IllegalArgumentException("Offset");
        return decode(header, store.bytes(id, (int) offset, unsigned(header[13])));
    }

    /**
     * Applies only to storage "1" with a single table and axes "5". For two series fixed by id,
     * card and first table, a 6- or 9-character value without ';' is cut to its first 5
     * characters; every other value is returned unchanged.
     */
    private static String selectedPositions(Series series, String value) {
        if (value == null || !"1".equals(series.storage) || series.second != 0 || !"5".equals(series.axes)) return value;
        boolean trimark = series.id == 3262 && series.card == 54 && series.first == 1082 && value.length() == 6;
        boolean briggs = series.id == 6378 && series.card == 53 && series.first == 2609 && value.length() == 9;
        return (trimark || briggs) && value.indexOf(';') < 0 ? value.substring(0, 5) : value;
    }

    public static Result lookup(Series series, String raw, Store store) {
        String code = normalize(raw, series);
        if (!matches(code, series)) return new Result(null, UiTranslations.t("Код не входит в выбранную серию"));
        try {
            String value;
            if (Arrays.asList("D", "A", "B", "C").contains(series.storage) && series.storage.length() == 1) {
                StringBuilder primary = new StringBuilder();
                // Only mask-'1' positions of the code feed the substitution.
                for (int i = 0; i < code.length(); i++) if (series.mask.charAt(i) == '1') primary.append(code.charAt(i));
                Map<Character, String> dictionary = new HashMap<>();
                // special is read as "X=replacement;Y=replacement"; only a key's first character
                // counts, and later duplicates overwrite earlier ones.
                for (String part : series.special.split(";")) {
                    String[] pair = part.split("=", 2);
                    if (pair.length == 2 && !pair[0].isEmpty()) dictionary.put(pair[0].charAt(0), pair[1]);
                }
                // C is reversed before substitution because it picks replacement characters by
                // index i; the other storages reverse their output afterwards.
                if ("C".equals(series.storage) && series.reverse) primary.reverse();
                StringBuilder first = new StringBuilder(), second = new StringBuilder();
                // D copies each symbol. B splits a two-character replacement across two parts. C
                // takes the i-th character of the replacement. A appends the whole replacement.
                // Except for D, a symbol with no rule ends the lookup with a message.
                for (int i = 0; i < primary.length(); i++) {
                    char symbol = primary.charAt(i);
                    String replacement = dictionary.get(symbol);
                    if ("D".equals(series.storage)) first.append(symbol);
                    else if (replacement == null) return new Result(null, UiTranslations.t("Нет правила для символа «") + symbol + "»");
                    else if ("B".equals(series.storage)) { if (replacement.length() < 2) throw new IllegalArgumentException("Substitution"); first.append(replacement.charAt(0)); second.append(replacement.charAt(1)); }
                    else if ("C".equals(series.storage)) { if (i >= replacement.length()) throw new IllegalArgumentException("Substitution"); first.append(replacement.charAt(i)); }
                    else first.append(replacement);
                }
                if (series.reverse && !"C".equals(series.storage)) { first.reverse(); second.reverse(); }
                // Only B fills the second part, which is joined after a ';'.
                value = first.toString() + (second.length() > 0 ? ";" + second : "");
                // For key types 10–12 and 14–16 with cutTypes set, each '|' group of cutTypes
                // becomes one ';'-separated output group. Within a group, each ';' item "D" takes
                // the next value character and any other item becomes '#'. Example: "D;X|D" with
                // value "57" gives "5#;7". Value characters left over are dropped.
                if (!value.contains(";") && ((series.keyType >= 10 && series.keyType <= 12) || (series.keyType >= 14 && series.keyType <= 16)) && !series.cutTypes.isEmpty()) {
                    StringBuilder labels = new StringBuilder();
                    int source = 0;
                    for (String fixed : series.cutTypes.split("\\|", -1)) {
                        if (labels.length() > 0) labels.append(';');
                        for (String cut : fixed.split(";")) {
                            if (cut.equals("D")) {
                                if (source >= value.length()) throw new IllegalArgumentException("Fixed layout");
                                labels.append(value.charAt(source++));
                            } else labels.append('#');
                        }
                    }
                    value = labels.toString();
                } else if (!value.contains(";") && !series.axes.isEmpty()) {
                    StringBuilder grouped = new StringBuilder();
                    int source = 0;
                    for (String item : series.axes.split(";")) {
                        int width = Integer.parseInt(item);
                        if (source + width > value.length()) throw new IllegalArgumentException("Axis length");
                        if (grouped.length() > 0) grouped.append(';');
                        grouped.append(value, source, source + width);
                        source += width;
                    }
                    value = grouped.toString();
                }
            } else if (Arrays.asList("1", "2", "M", "N", "Z").contains(series.storage)) {
                // Part 1 comes from the first table. If second > 0, part 2 must also be found or
                // the whole value becomes null.
                value = table(store, series, code, 1);
                if (value != null && series.second > 0) {
                    String second = table(store, series, code, 2);
                    if (second == null) value = null;
                    else if ("M".equals(series.storage) || "N".equals(series.storage)) {
                        if (second.length() != value.length()) throw new IllegalArgumentException("Interleave length");
                        StringBuilder woven = new StringBuilder();
                        for (int i = 0; i < value.length(); i++) woven.append(value.charAt(i)).append(second.charAt(i));
                        value = woven.toString();
                    } else value += second;
                }
            } else return new Result(null, UiTranslations.t("Формат этой серии пока не поддерживается"));
            String selected = selectedPositions(series, value);
            // A null or empty value here means the table had no row or an empty row for this code.
            if (selected == null || selected.isEmpty()) return new Result(null, UiTranslations.t("Для этого кода нет нарезки в установленной базе"));
            return new Result(selected, "");
        } catch (RuntimeException e) { return new Result(null, UiTranslations.t("Не удалось проверить формат нарезки этой серии")); }
    }
}
