package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Finds the codes of one series whose cuts fit a partly known pattern, where '?' marks an unknown
 * position.
 */
final class ReverseSearch {
    static final int LIMIT = 500;

    /** Returning false stops the walk. */
    interface Visitor { boolean visit(String code, String bitting); }
    interface Catalog extends BittingEngine.Store { void eachExplicit(int table, Visitor v); }
    interface Progress { boolean cancelled(); void update(long checked, long total); }
    static final class Hit {
        final String code, bitting;
        Hit(String code, String bitting) { this.code = code; this.bitting = bitting; }
    }
    static final class Result {
        final List<Hit> hits = new ArrayList<>();
        boolean truncated;
        long checked;
    }

    private ReverseSearch() {}

    /**
     * Checks one axis's input with BittingSlots and pads it to noOfCuts with '?'. Example: "1.3"
     * with 5 cuts gives "1?3??". Too many symbols or a symbol outside the alphabet throws
     * IllegalArgumentException with BittingSlots' message.
     */
    static String pattern(String axisInput, int noOfCuts, String alphabet) {
        BittingSlots slots = new BittingSlots(noOfCuts, alphabet, null);
        slots.put(0, axisInput);
        return slots.pattern();
    }

    /**
     * Looks up every code of the series and keeps those whose cuts have the pattern's length and
     * equal it wherever the pattern is not '?', ';' and '#' included. Explicit tables give their
     * own codes; other series walk every code their positions allow, and matches() drops those
     * outside the series. The 501st hit sets truncated and ends the search. A cancelled search
     * throws CancellationException.
     */
    static Result find(BittingEngine.Series series, String fullPattern, Catalog catalog, Progress progress) {
        Result result = new Result();
        BittingEngine.Store store = cached(catalog);
        boolean table = Arrays.asList("1", "2", "M", "N", "Z").contains(series.storage);
        byte[] header = table ? store.bytes(series.first, 0, 20) : null;
        if (header != null && BittingEngine.unsigned(header[3]) == 3) {
            catalog.eachExplicit(series.first, (code, ignored) -> check(series, code, fullPattern, store, progress, result, 0));
            return result;
        }
        int length = series.start.length();
        if (length == 0 || series.end.length() != length || series.mask.length() != length) return result;
        String[] alphabets = BittingEngine.alphabets(series), choices = new String[length];
        long total = 1;
        for (int i = 0; i < length; i++) {
            char first = series.start.charAt(i), last = series.end.charAt(i), mask = series.mask.charAt(i);
            StringBuilder allowed = new StringBuilder();
            if (first == '-') allowed.append('-');
            else if (mask == '1') alphabets[i].chars().distinct().forEach(c -> allowed.append((char) c));
            else if (mask == 'P') for (char c = Character.isDigit(first) ? '0' : 'A'; c <= (Character.isDigit(first) ? '9' : 'Z'); c++) allowed.append(c);
            else for (char c = (char) Math.min(first, last); c <= Math.max(first, last); c++) allowed.append(c);
            if (allowed.length() == 0) return result;
            choices[i] = allowed.toString();
            total = total > Long.MAX_VALUE / allowed.length() ? Long.MAX_VALUE : total * allowed.length();
        }
        // An odometer over the positions, the last one turning fastest.
        int[] at = new int[length];
        char[] code = new char[length];
        for (int i = 0; i < length; i++) code[i] = choices[i].charAt(0);
        while (check(series, new String(code), fullPattern, store, progress, result, total)) {
            int i = length - 1;
            for (; i >= 0 && ++at[i] == choices[i].length(); i--) { at[i] = 0; code[i] = choices[i].charAt(0); }
            if (i < 0) break;
            code[i] = choices[i].charAt(at[i]);
        }
        return result;
    }

    /** Returns false once the hits are truncated. */
    private static boolean check(BittingEngine.Series series, String code, String pattern, BittingEngine.Store store,
                                 Progress progress, Result result, long total) {
        if (progress.cancelled()) throw new CancellationException();
        if (++result.checked % 1000 == 0) progress.update(result.checked, total);
        String normalized = BittingEngine.normalize(code, series);
        if (!BittingEngine.matches(normalized, series)) return true;
        BittingEngine.Result cuts = BittingEngine.lookup(series, normalized, store);
        if (!cuts.found() || cuts.value.length() != pattern.length()) return true;
        String upper = cuts.value.toUpperCase(Locale.ROOT);
        for (int i = 0; i < pattern.length(); i++) if (pattern.charAt(i) != '?' && pattern.charAt(i) != upper.charAt(i)) return true;
        if (result.hits.size() == LIMIT) { result.truncated = true; return false; }
        result.hits.add(new Hit(normalized, cuts.value));
        return true;
    }

    /**
     * A search reads the same tables once per code, so each table is read whole on first use and
     * served from memory. A table that cannot be read whole falls back to the catalog.
     */
    private static BittingEngine.Store cached(Catalog catalog) {
        Map<Integer, byte[]> tables = new HashMap<>();
        return new BittingEngine.Store() {
            @Override public byte[] bytes(int table, int offset, int length) {
                if (!tables.containsKey(table)) {
                    byte[] header = catalog.bytes(table, 0, 20);
                    // Bytes 13 and 14..17 hold the row size and the row count, as in BittingEngine.
                    long size = header == null || header.length != 20 ? -1 : 20 + BittingEngine.unsigned(header[13])
                            * (BittingEngine.unsigned(header[14]) | BittingEngine.unsigned(header[15]) << 8
                            | BittingEngine.unsigned(header[16]) << 16 | (long) BittingEngine.unsigned(header[17]) << 24);
                    tables.put(table, size < 0 || size > Integer.MAX_VALUE ? null : catalog.bytes(table, 0, (int) size));
                }
                byte[] all = tables.get(table);
                return all != null && offset >= 0 && length >= 0 && (long) offset + length <= all.length
                        ? Arrays.copyOfRange(all, offset, offset + length) : catalog.bytes(table, offset, length);
            }
            @Override public String explicit(int table, String code) { return catalog.explicit(table, code); }
        };
    }
}
