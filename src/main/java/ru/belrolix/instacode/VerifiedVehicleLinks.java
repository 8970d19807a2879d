/*
 * Holds series-manufacturer rows from a stored snapshot (ASSET) that still match live database
 * rows fetched with SOURCE_SQL. bind keeps a live row only if each FIELDS column equals the
 * snapshot row with the same SeriesManufacturerID. matching filters the kept rows by series and an
 * optional VehicleCatalog.Selection, and description turns them into display text. value and
 * number read fields, treating missing values as "" and unparsable numbers as 0.
 */
package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class VerifiedVehicleLinks {
    static final String ASSET = "verified-vehicle-links.json";
    /**
     * The %s placeholder takes the list of IDs to fetch. Notes come only for LanguageID=1, and the
     * LEFT JOINs keep rows that lack a model, sub-model or note. The select list has the same
     * columns as FIELDS.
     */
    static final String SOURCE_SQL =
            "SELECT x.SeriesManufacturerID,x.ManufacturerID,m.Manufacturer," +
            "x.ModelID,md.Model,x.SubModelID,g.SubModel,x.YearStart,x.YearFinish," +
            "x.SeriesID,s.CardID,c.ICCardNumber,s.SeriesType,s.SeriesNoteID," +
            "x.SeriesManufacturerNoteID,sn.Notes AS SeriesNoteEN," +
            "mn.Notes AS ManufacturerNoteEN,s.MissingData,s.NotComplete,s.NotReleased," +
            "c.KeyType,c.KeyAlignment,c.TotalNoOfAxes,c.TotalNoOfCuts,s.AxisCuts,s.CutsDesc " +
            "FROM ICSmf x JOIN ICMfg m USING(ManufacturerID) JOIN ICSer s USING(SeriesID) " +
            "JOIN ICCrd c USING(CardID) LEFT JOIN ICMod md USING(ModelID) " +
            "LEFT JOIN ICSum g USING(SubModelID) " +
            "LEFT JOIN ICSntLoc sn ON sn.SeriesNoteID=s.SeriesNoteID AND sn.LanguageID=1 " +
            "LEFT JOIN ICSmnLoc mn ON mn.SeriesManufacturerNoteID=x.SeriesManufacturerNoteID " +
            "AND mn.LanguageID=1 WHERE x.SeriesManufacturerID IN (%s) " +
            "ORDER BY x.SeriesManufacturerID";
    /**
     * These are the columns bind compares between snapshot and live rows; a column left out of
     * this array is never checked.
     */
    static final String[] FIELDS = {
            "SeriesManufacturerID", "ManufacturerID", "Manufacturer", "ModelID", "Model",
            "SubModelID", "SubModel", "YearStart", "YearFinish", "SeriesID", "CardID",
            "ICCardNumber", "SeriesType", "SeriesNoteID", "SeriesManufacturerNoteID",
            "SeriesNoteEN", "ManufacturerNoteEN", "MissingData", "NotComplete", "NotReleased",
            "KeyType", "KeyAlignment", "TotalNoOfAxes", "TotalNoOfCuts", "AxisCuts", "CutsDesc"
    };

    final List<Map<String, String>> confirmed;

    private VerifiedVehicleLinks(List<Map<String, String>> confirmed) {
        this.confirmed = Collections.unmodifiableList(confirmed);
    }

    static VerifiedVehicleLinks empty() {
        return new VerifiedVehicleLinks(Collections.emptyList());
    }

    static String value(Map<String, String> row, String field) {
        String value = row.get(field);
        return value == null ? "" : value;
    }

    static int number(Map<String, String> row, String field) {
        // An empty, non-numeric or out-of-int-range value makes parseInt throw, which yields 0;
        // for example, "" and "99999999999" both give 0.
        try { return Integer.parseInt(value(row, field)); }
        catch (NumberFormatException ignored) { return 0; }
    }

    // Keeps only live rows whose every field still equals the stored snapshot
    static VerifiedVehicleLinks bind(List<Map<String, String>> rows, List<Map<String, String>> live) {
        Map<Integer, Map<String, String>> expected = new HashMap<>();
        for (Map<String, String> row : rows) {
            int id = number(row, "SeriesManufacturerID");
            // A snapshot with any non-positive or repeated id is rejected as a whole. Map.put
            // returns the earlier row when an id repeats.
            if (id <= 0 || expected.put(id, row) != null) return empty();
        }
        List<Map<String, String>> safe = new ArrayList<>();
        Set<Integer> used = new HashSet<>();
        for (Map<String, String> row : live) {
            int id = number(row, "SeriesManufacturerID");
            Map<String, String> originalRow = expected.get(id);
            // Live rows with no snapshot counterpart are ignored.
            if (originalRow == null) continue;
            boolean same = true;
            for (String field : FIELDS) {
                // Comparison is on strings, and a missing field counts as "". A snapshot "" and an
                // absent live field therefore match, but "5" and "05" do not.
                if (!value(originalRow, field).equals(value(row, field))) {
                    same = false; break;
                }
            }
            // used.add runs only for identical rows, so only the first identical live copy of an
            // id is kept and later copies are dropped.
            if (same && used.add(id)) {
                // The LinkedHashMap copy keeps the live row's column order and is then made
                // read-only.
                safe.add(Collections.unmodifiableMap(new LinkedHashMap<>(row)));
            }
        }
        return new VerifiedVehicleLinks(safe);
    }

    List<Map<String, String>> matching(int series, VehicleCatalog.Selection selection) {
        List<Map<String, String>> result = new ArrayList<>();
        VehicleCatalog catalog = new VehicleCatalog();
        for (Map<String, String> row : confirmed) {
            if (number(row, "SeriesID") != series) continue;
            VehicleCatalog.Vehicle vehicle = new VehicleCatalog.Vehicle();
            vehicle.brand = number(row, "ManufacturerID");
            vehicle.model = number(row, "ModelID");
            vehicle.generation = number(row, "SubModelID");
            vehicle.start = number(row, "YearStart");
            vehicle.end = number(row, "YearFinish");
            // A null selection keeps every confirmed row of the series.
            if (selection != null && !catalog.matches(vehicle, selection, 3)) continue;
            result.add(row);
        }
        return result;
    }

    String description(int series, VehicleCatalog.Selection selection) {
        List<Map<String, String>> found = matching(series, selection);
        if (found.isEmpty()) return "";
        // The set drops identical display lines but keeps the order in which they first appear.
        Set<String> lines = new LinkedHashSet<>();
        boolean incomplete = false;
        for (Map<String, String> row : found) {
            String line = value(row, "Manufacturer") + " " +
                    (value(row, "Model").isEmpty() ? UiTranslations.t("Модель не указана") : value(row, "Model"));
            if (!value(row, "SubModel").isEmpty()) line += " " + value(row, "SubModel");
            int start = number(row, "YearStart");
            int finish = number(row, "YearFinish");
            // For example, start 2005 and finish 0 give "2005-…". Both 0 give the translated "year
            // not specified" text.
            String period = start == 0 && finish == 0
                    ? UiTranslations.t("Год не указан")
                    : (start > 0 ? String.valueOf(start) : "…") + "-" +
                    (finish > 0 ? String.valueOf(finish) : "…");
            // trim drops the leading space that an empty Manufacturer would leave.
            line = line.trim() + " - " + period + " → " +
                    UiTranslations.t("карта InstaCode ") + value(row, "ICCardNumber");
            int rowNote = number(row, "SeriesManufacturerNoteID");
            // Only these three note ids add a suffix; any other id adds nothing.
            if (rowNote == 71) line += " - " + UiTranslations.t("аварийный ключ");
            else if (rowNote == 11) line += " - " + UiTranslations.t("замок зажигания");
            else if (rowNote == 5) line += " - " + UiTranslations.t("дверь/багажник");
            lines.add(line);
            // One flagged row is enough for the single incomplete-data footnote appended after all
            // the lines.
            incomplete |= number(row, "MissingData") != 0 || number(row, "NotComplete") != 0;
        }
        String joined = String.join("\n", lines);
        return incomplete
                ? joined + "\n" + UiTranslations.t("В исходной серии есть отметка о неполных данных.")
                : joined;
    }
}
