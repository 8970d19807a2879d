/*
 * Runs ReverseSearch.find and ReverseSearch.pattern against the in-memory Tables catalog. Each
 * test builds a BittingEngine.Series with series(), runs find with RUNNING or with a Progress that
 * is already cancelled, and compares the hits after codes() turns them into code=bitting strings.
 * Tables gives a packed table 1, a table 2 that answers only its 20-byte header, and a sorted map
 * of explicit codes.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import org.junit.Test;

public class ReverseSearchTest {
    /** Table 1 holds 100 rows of three cuts packed two to a byte; table 2 is explicit. */
    static class Tables implements ReverseSearch.Catalog {
        /**
         * The array holds twenty header bytes, then two bytes for each of the 100 rows.
         */
        final byte[] packed = new byte[20 + 100 * 2];
        final Map<String, String> explicit = new TreeMap<>();
        Tables() {
            byte[] header = {20, 3, '0', 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 100, 0, 0, 0, 0, 0};
            System.arraycopy(header, 0, packed, 0, 20);
            for (int k = 0; k < 100; k++) {
                String cuts = cuts(k);
                // Cut 1 goes in the high nibble of the first byte, cut 2 in its low nibble, and
                // cut 3 in the high nibble of the second byte; row 37 has cuts "233", so its bytes
                // are 0x23 and 0x30.
                packed[20 + 2 * k] = (byte) ((cuts.charAt(0) - '0') << 4 | cuts.charAt(1) - '0');
                packed[21 + 2 * k] = (byte) ((cuts.charAt(2) - '0') << 4);
            }
            explicit.put("AB1", "123"); explicit.put("AB2", "321"); explicit.put("XY1", "111");
        }
        /**
         * The first cut takes four values and the other two take five. For example, k = 37 gives
         * 37/25%4+1 = 2, 37/5%5+1 = 3 and 37%5+1 = 3, so the cuts are "233". Each value of the
         * middle cut occurs in 20 of the 100 rows.
         */
        static String cuts(int k) { return "" + (k / 25 % 4 + 1) + (k / 5 % 5 + 1) + (k % 5 + 1); }
        /**
         * Table 2 answers only a 20-byte read from offset 0. Table 1 returns a copy of the
         * requested range, or null when the range runs past the packed array.
         */
        @Override public byte[] bytes(int table, int offset, int length) {
            if (table == 2) return offset == 0 && length == 20 ? new byte[]{20, 3, '0', 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0} : null;
            return offset + length <= packed.length ? Arrays.copyOfRange(packed, offset, offset + length) : null;
        }
        @Override public String explicit(int table, String code) { return explicit.get(code); }
        @Override public void eachExplicit(int table, ReverseSearch.Visitor v) {
            // Entries are visited in key order, and the walk stops as soon as the visitor returns
            // false.
            for (Map.Entry<String, String> e : explicit.entrySet()) if (!v.visit(e.getKey(), e.getValue())) return;
        }
    }

    static final ReverseSearch.Progress RUNNING = new ReverseSearch.Progress() {
        @Override public boolean cancelled() { return false; }
        @Override public void update(long checked, long total) {}
    };

    static BittingEngine.Series series(String start, String end, String mask, String chars, String storage, int first) {
        BittingEngine.Series s = new BittingEngine.Series();
        s.start = start; s.end = end; s.mask = mask; s.chars = chars; s.storage = storage; s.first = first;
        return s;
    }

    static List<String> codes(ReverseSearch.Result result) {
        List<String> codes = new ArrayList<>();
        for (ReverseSearch.Hit hit : result.hits) codes.add(hit.code + "=" + hit.bitting);
        return codes;
    }

    @Test public void tableStorageFindsEveryCodeWhoseRowFitsTheKnownPositions() {
        BittingEngine.Series s = series("00", "99", "00", "", "1", 1);
        // The pattern fixes only the middle cut of row 37, so 20 rows fit and all 100 rows are
        // checked. The pattern "???" matches every row, while a two-position pattern matches none
        // of the three-cut rows.
        ReverseSearch.Result result = ReverseSearch.find(s, "?" + Tables.cuts(37).charAt(1) + "?", new Tables(), RUNNING);
        assertTrue(codes(result).contains("37=" + Tables.cuts(37)));
        assertEquals(20, result.hits.size());
        assertEquals(100, result.checked);
        assertEquals(100, ReverseSearch.find(s, "???", new Tables(), RUNNING).hits.size());
        assertTrue(ReverseSearch.find(s, "??", new Tables(), RUNNING).hits.isEmpty());
    }

    @Test public void directFormWalksItsAlphabetsAndStopsPastFiveHundred() {
        // For K11-K55 over the alphabet 12345, the pattern "2?" keeps K21 to K25 in order. The
        // four-position series has 5^4 = 625 codes, so "????" stops at 500 hits and sets
        // truncated; "1???" gives 125 hits and does not.
        BittingEngine.Series s = series("K11", "K55", "011", "12345", "D", 0);
        assertEquals(Arrays.asList("K21=21", "K22=22", "K23=23", "K24=24", "K25=25"),
                codes(ReverseSearch.find(s, "2?", new Tables(), RUNNING)));
        ReverseSearch.Result all = ReverseSearch.find(series("1111", "5555", "1111", "12345", "D", 0), "????", new Tables(), RUNNING);
        assertTrue(all.truncated);
        assertEquals(500, all.hits.size());
        assertFalse(ReverseSearch.find(series("1111", "5555", "1111", "12345", "D", 0), "1???", new Tables(), RUNNING).truncated);
    }

    @Test public void explicitTableGivesOnlyItsCodesOfTheSeries() {
        // This series reads table 2. The pattern "1??" matches only AB1=123, and "???" gives AB1
        // and AB2 but not XY1, which lies outside AB0-AB9.
        BittingEngine.Series s = series("AB0", "AB9", "000", "", "1", 2);
        assertEquals(Arrays.asList("AB1=123"), codes(ReverseSearch.find(s, "1??", new Tables(), RUNNING)));
        assertEquals(2, ReverseSearch.find(s, "???", new Tables(), RUNNING).hits.size());
    }

    @Test public void cancelledSearchThrows() {
        ReverseSearch.Progress cancelled = new ReverseSearch.Progress() {
            @Override public boolean cancelled() { return true; }
            @Override public void update(long checked, long total) {}
        };
        assertThrows(CancellationException.class, () -> ReverseSearch.find(series("00", "99", "00", "", "1", 1), "???", new Tables(), cancelled));
    }

    @Test public void patternPadsWithUnknownsAndRejectsBadInput() {
        // The '.' is read as an unknown, the result is padded with '?' to five positions, and the
        // leading space is not kept. A cut outside the alphabet fails with a message containing
        // "12345 #", and six cuts for five positions also fail.
        assertEquals("1?3??", ReverseSearch.pattern("1.3", 5, "12345#"));
        assertEquals("#2???", ReverseSearch.pattern(" #2", 5, "12345#"));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> ReverseSearch.pattern("19", 5, "12345#")).getMessage().contains("12345 #"));
        assertThrows(IllegalArgumentException.class, () -> ReverseSearch.pattern("123456", 5, "12345#"));
    }
}
