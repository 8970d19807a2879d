/*
 * Checks two pure helpers. SeriesAxes.forSeries rewrites a card's axis maps with a series' cut
 * counts, and VehicleNameNormalizer.normalize reduces vehicle names to lowercase letters and
 * digits.
 */
package ru.belrolix.instacode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class SearchRulesTest {
    /**
     * Builds one axis map with the keys that forSeries reads and writes.
     */
    static Map<String, String> axis(String number, String cuts) {
        Map<String, String> axis = new HashMap<>();
        axis.put("AxisNo", number); axis.put("NoOfCuts", cuts); axis.put("Symbols", "1;2;3");
        return axis;
    }

    @Test public void seriesAxesTakeTheSeriesCutCountsInAxisOrder() {
        List<Map<String, String>> card = Arrays.asList(axis("1", "10"), axis("2", "10"));
        // The counts in "8;1" are applied in axis order. The card's own maps still read "10", so
        // the result holds new maps. A single count yields one axis, and an empty string hands
        // back the card list itself.
        List<Map<String, String>> series = SeriesAxes.forSeries(card, "8;1");
        assertEquals("8", series.get(0).get("NoOfCuts"));
        assertEquals("1", series.get(1).get("NoOfCuts"));
        assertEquals("2", series.get(1).get("AxisNo"));
        assertEquals("10", card.get(0).get("NoOfCuts"));
        assertEquals(1, SeriesAxes.forSeries(card, "6").size());
        assertSame(card, SeriesAxes.forSeries(card, ""));
    }

    @Test public void vehicleNamesKeepOnlyLettersOfAnyScriptAndDigits() {
        // Case is folded and spaces, hyphens, brackets and punctuation are dropped. Cyrillic and
        // CJK letters are kept, and input made only of punctuation gives an empty string.
        assertEquals("mercedesbenz", VehicleNameNormalizer.normalize("Mercedes-Benz"));
        assertEquals("ладагранта2190", VehicleNameNormalizer.normalize("ЛАДА Гранта (2190)"));
        assertEquals("长城汽车", VehicleNameNormalizer.normalize("长城 汽车"));
        assertEquals("", VehicleNameNormalizer.normalize(" - / ."));
    }
}
