/*
 * Opens a read-only SQLite reference database installed from the APK. It can attach a key-blank
 * catalog, and it loads the released series and their vehicle applications into in-memory lists
 * that later lookups scan. open must run first, because it installs and checks the file, attaches
 * the catalog, reads the verified links and settings flags, and then calls loadCatalogue. The
 * flags fullDatabase and chineseCatalogAttached shape the SQL filters from associationSql and
 * seriesScopeSql, so the loaded lists and later queries share one scope. rows and one turn cursors
 * into string maps, and num and str read them with defaults of 0 and "".
 */
package ru.belrolix.instacode;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves ReverseSearch.Catalog, reading bitting blobs and explicit codes through the same db
 * connection that the catalogue queries use.
 */
final class ReferenceDb implements ReverseSearch.Catalog {
    /**
     * Receives percentages from 0 to 100; open gives 0–60 to copying the asset, 60–70 to checking
     * it, and the rest to loadCatalogue.
     */
    interface Progress { void update(int percent); }

    /**
     * One entry per released series in scope; brands holds sorted, de-duplicated manufacturer
     * names joined by ", ", search is brands plus description in lower case, and cardNumber is "-"
     * when the card has no number.
     */
    static class Entry {
        BittingEngine.Series series;
        String brands, description, cardNumber, search;
        boolean protectedData, manualOnly;
    }

    /**
     * Null until open runs; each query method uses it directly.
     */
    SQLiteDatabase db;
    /**
     * Filled in SeriesID order by loadCatalogue; entry and visibleCard scan it linearly, so it
     * doubles as the visibility scope for series and cards.
     */
    final List<Entry> series = new ArrayList<>();
    /**
     * vehicles holds every in-scope application; waferVehicles holds the same Vehicle objects for
     * only those applications whose wafer location has at least one non-blank rule.
     */
    final VehicleCatalog vehicles = new VehicleCatalog(), waferVehicles = new VehicleCatalog();
    VehicleAdditions additions;
    boolean allCardBlanks, fullDatabase, chineseAutos, chineseCatalogAttached, blankCatalogAttached;
    /**
     * Replaced only when the whole JSON asset passes validation, so a partly valid file leaves it
     * empty.
     */
    List<Map<String, String>> verifiedSnapshots = Collections.emptyList();
    VerifiedVehicleLinks verifiedVehicleLinks = VerifiedVehicleLinks.empty();

    /**
     * Returns a WHERE fragment that refers to aliases s (ICSer) and x (ICSmf), so every caller
     * must join under those names. With fullDatabase it is "1=1". Otherwise it keeps fixed series
     * types and manufacturers and excludes fixed model and series-note lists; coalesce turns NULL
     * into 0 so rows with no model or note still pass NOT IN.
     */
    String associationSql() {
        String sql = fullDatabase ? "1=1" :
            "s.SeriesType IN (1,4,9) AND x.ManufacturerID IN (1,2,4,6,7,9,10,11,12,16,17,18,19,20,21,22,23,24,25,28,29,30,31,39,40,43,44,45,46,49,51,52,53,54,55,57,59,60,61,62,64,65,66,70,72,73,74,75,79,80,81,82,83,84,85,86,87,88,89,90,91,92,93,94,95,96,97,98,100,101,103,105,107,108,109,112,113,114,115,118,119,123,124,125,128,130,145,169,175,176,179,182,185,186,188,189,190,191,193,195,199,200,203,210,214,215,216,217,221,232,238,239,258,259,273,274,276,284,313,322,323,324,325,335,337,350,353,354,361,362,363,365,366,367,368,369,370,371,372,373,374,375,377,378,379,380,383,384,385,386,387,400,401,402,403,404,405,406,411,415,416,441,457,471,474,487,489,490,499,500,501,514,517,518,524,525,539,548,559,561,573,578,582,615,638,640,641,642,647,648,649,690,692,694,695,696,697,698,699,700,726,727,728,729,733,734,742,748,753,759,760,761,764,779,794,797,812,814,815,817,822,823,824,825,826,827,828,832,842,847,907,911,917,918,957,967,970,971,972,977,981,984,986,988,992,993,994,996,1001,1002,1005,1007,1016,1017,1018,1026,1029,1030,1031,1032,1033,1034,1035,1049,1050,1061,1071,1074,1078,1079,1080,1085,1086,1087,1103,1104,1105,1106,1155,1162,1166,1167,1179,1188,1189,1194,1196,1206,1207,1208,1209,1215,1226,1236,1239,1240,1248,1249,1250,1256,1267,1268,1269,1276,1283,1287,1295,1296,1297,1298,1299,1300,1301,1334) " +
            "AND coalesce(x.ModelID,0) NOT IN (3926,4845) " +
            "AND coalesce(s.SeriesNoteID,0) NOT IN (200,307,849)";
        // The base condition is wrapped in parentheses so the added OR stays inside it when
        // callers AND the fragment with other conditions.
        return chineseCatalogAttached
                ? "((" + sql + ") OR (x.SeriesManufacturerID IN (SELECT link_id FROM chinese_catalog.kg_context)))"
                : sql;
    }
    /**
     * Condition on s alone: the series must be released and, unless only fullDatabase is set, must
     * have at least one ICSmf row passing associationSql. With fullDatabase and the Chinese
     * catalog, the EXISTS still applies, so a series with no ICSmf row at all drops out even
     * though the inner test is "(1=1) OR ...".
     */
    String seriesScopeSql() {
        if (chineseCatalogAttached)
            return "coalesce(s.NotReleased,0)=0 AND EXISTS(SELECT 1 FROM ICSmf x WHERE x.SeriesID=s.SeriesID AND " + associationSql() + ")";
        return fullDatabase ? "coalesce(s.NotReleased,0)=0"
            : "coalesce(s.NotReleased,0)=0 AND EXISTS (SELECT 1 FROM ICSmf x WHERE x.SeriesID=s.SeriesID AND " + associationSql() + ")";
    }
    /**
     * True for an association whose positive wafer location has at least one detail row with a
     * non-blank trimmed Rule; loadCatalogue uses it as a 0/1 column and waferApplications as a
     * filter.
     */
    static final String WAFER_DATA_SQL =
            "coalesce(x.KeyWaferLocationID,0)>0 AND x.KeyWaferLocationID IN " +
            "(SELECT w.KeyWaferLocationID FROM ICKwl w JOIN ICKwd d USING(KeyWaferLocationID) " +
            "WHERE length(trim(coalesce(d.Rule,'')))>0)";

    /**
     * Steps must run in this order: install and check the file, open it, attach the blank catalog,
     * read verified links, read settings, then load the catalogue, because the scope SQL that
     * loadCatalogue uses reads those flags.
     */
    void open(Context context, Progress progress) throws IOException {
        File database = new File(context.getFilesDir(), "reference-v2.sqlite");
        // Checked before installing so that catalogue progress starts at 70 only when no database
        // file existed beforehand.
        boolean freshBase = !database.isFile();
        long assetSize;
        // Reads the asset's uncompressed size from the APK zip; a missing entry, or a size of zero
        // or -1 (unknown), throws, so the progress division below never divides by zero.
        try (java.util.zip.ZipFile apk = new java.util.zip.ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry entry = apk.getEntry("assets/reference.sqlite");
            if (entry == null || entry.getSize() <= 0)
                throw new IOException(UiTranslations.t("База отсутствует в APK"));
            assetSize = entry.getSize();
        }
        progress.update(0);
        database = DatabaseInstaller.install(database,
                () -> context.getAssets().open("reference.sqlite"), assetSize,
                (read, size) -> progress.update((int) (60L * read / size)),
                candidate -> {
                    progress.update(60);
                    try (SQLiteDatabase checked = SQLiteDatabase.openDatabase(
                            candidate.getPath(), null,
                            SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                         Cursor result = checked.rawQuery("PRAGMA quick_check", null)) {
                        if (!result.moveToFirst() || !"ok".equals(result.getString(0)))
                            throw new IOException(UiTranslations.t("Повреждена база данных"));
                    }
                    progress.update(70);
                });
        // A fresh install has already used 0–70 for copying and checking, so the catalogue is
        // scaled into 70–100; otherwise it spans 0–100.
        int catalogueStart = freshBase ? 70 : 0;
        // Opened read-only without localized collators, so Android does not need to write its
        // locale metadata table into this file.
        db = SQLiteDatabase.openDatabase(database.getPath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Must follow opening db, since the attach runs on that connection.
        openBlankCatalog(context);
        readVerifiedVehicleLinks(context);
        fullDatabase = CatalogSettings.fullDatabase(context);
        allCardBlanks = CatalogSettings.allCardBlanks(context);
        chineseAutos = CatalogSettings.chineseAutos(context);
        // Runs before loadCatalogue, which asks ChineseCatalog for manual-only series and aliases.
        if (chineseAutos) ChineseCatalog.open(this, context);
        loadCatalogue(progress, catalogueStart);
        // Removes the file from the earlier name; the boolean result is ignored, so a missing file
        // is not an error.
        new File(context.getFilesDir(), "reference-v1.sqlite").delete();
        progress.update(100);
    }

    /**
     * Optional: if the APK has no key-catalog asset, it returns with blankCatalogAttached still
     * false, and blank queries use only base columns. The target name embeds the asset's CRC in
     * hex, so a changed asset installs under a new file name. Copy progress is not reported, and
     * the same quick_check guards the candidate.
     */
    void openBlankCatalog(Context context) throws IOException {
        File overlay;
        try (java.util.zip.ZipFile apk = new java.util.zip.ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry entry = apk.getEntry("assets/key-catalog.sqlite");
            if (entry == null) return;
            overlay = new File(context.getFilesDir(), "key-catalog-" + Long.toHexString(entry.getCrc()) + ".sqlite");
            overlay = DatabaseInstaller.install(overlay, () -> context.getAssets().open("key-catalog.sqlite"),
                    entry.getSize(), (read, size) -> {}, candidate -> {
                        try (SQLiteDatabase checked = SQLiteDatabase.openDatabase(candidate.getPath(), null,
                                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                             Cursor result = checked.rawQuery("PRAGMA quick_check", null)) {
                            if (!result.moveToFirst() || !"ok".equals(result.getString(0)))
                                throw new IOException(UiTranslations.t("Повреждён справочник профилей"));
                        }
                    });
            attachBlankCatalog(overlay.getPath());
        }
    }

    /**
     * The path is passed as a bound argument. The flag it sets switches blankFields, blankJoins,
     * profileBlanks and blankCompatibility over to the key_catalog tables.
     */
    void attachBlankCatalog(String path) {
        db.execSQL("ATTACH DATABASE ? AS key_catalog", new Object[]{path});
        blankCatalogAttached = true;
    }

    /**
     * Reads the whole asset and decodes it as UTF-8. Accepts format 1 only, field names equal to
     * VerifiedVehicleLinks.FIELDS in the same order, at most 10000 links, and each link carrying
     * every field with a positive SeriesManufacturerID. Any failed check, missing field or missing
     * asset leaves verifiedSnapshots empty, which it is set to first so a repeat call starts
     * clean.
     */
    void readVerifiedVehicleLinks(Context context) {
        verifiedSnapshots = Collections.emptyList();
        try (InputStream source = context.getAssets().open("verified-vehicle-links.json");
             ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) raw.write(buffer, 0, count);
            JSONObject root = new JSONObject(raw.toString("UTF-8"));
            if (root.optInt("format") != 1) return;
            JSONArray names = root.getJSONArray("fields");
            JSONArray values = root.getJSONArray("links");
            // The length is compared before the per-name loop so that FIELDS[i] is always in
            // range.
            if (names.length() != VerifiedVehicleLinks.FIELDS.length || values.length() > 10000) return;
            for (int i = 0; i < names.length(); i++)
                if (!names.getString(i).equals(VerifiedVehicleLinks.FIELDS[i])) return;
            List<Map<String, String>> links = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) {
                JSONObject object = values.getJSONObject(i);
                Map<String, String> item = new LinkedHashMap<>();
                for (String field : VerifiedVehicleLinks.FIELDS) item.put(field, object.getString(field));
                // A single bad link returns before the assignment below, discarding all links read
                // so far.
                if (VerifiedVehicleLinks.number(item, "SeriesManufacturerID") > 0) links.add(item);
                else return;
            }
            verifiedSnapshots = links;
        } catch (IOException | JSONException ignored) {
            // Сбой статического источника не должен ломать работу приложения.
        }
    }

    /**
     * Column list that needs ICKey as k, ICKmf as km and the joins from blankJoins; both read
     * blankCatalogAttached, so they stay in step. Catalog columns such as profile, evidence, OEM
     * number and conflict are added only when key_catalog is attached.
     */
    private String blankFields() {
        String sql = "k.KeyBlankID AS SourceKeyID,k.KeyBlankGroupID AS GroupID,km.Manufacturer,"
                + "km.Original,k.KeyBlankName AS Article,source_group.PlasticHead AS SourcePlasticHead,"
                + "source_group.TransponderTypeID AS SourceTransponderTypeID";
        if (!blankCatalogAttached) return sql;
        return sql + ",p.id AS ProfileID,p.label AS ProfileLabel,pm.name AS ProfileManufacturer,"
                + "p.mechanical_type AS MechanicalType,p.evidence_id AS ProfileEvidence,"
                + "e.title AS EvidenceTitle,e.url AS EvidenceURL,e.locator AS EvidenceLocator,"
                + "c.execution AS Execution,c.head_type AS HeadType,c.transponder_present AS TransponderPresent,"
                + "c.transponder_type AS TransponderType,c.features AS Features,"
                + "c.evidence_id AS BlankEvidence,be.title AS BlankEvidenceTitle,be.url AS BlankEvidenceURL,"
                + "be.locator AS BlankEvidenceLocator,o.number AS OEMNumber,cf.detail AS ConflictDetail,"
                + "cf.kind AS ConflictKind";
    }

    /**
     * All joins are LEFT, so a base key blank still yields a row when it has no catalog match. A
     * source record must match the key's id, group, manufacturer and name, and its kind is 'oem'
     * when km.Original is non-zero and 'catalog' otherwise. The profile comes from the confirmed
     * catalog blank first, then from a confirmed OEM number's own profile or its confirmed blank's
     * profile. Blank evidence prefers the specification evidence. Each matching OEM or conflict
     * row yields its own result row.
     */
    private String blankJoins() {
        String sql = " LEFT JOIN ICKgr source_group ON source_group.KeyBlankGroupID=k.KeyBlankGroupID";
        if (!blankCatalogAttached) return sql;
        return sql + " LEFT JOIN key_catalog.source_record sr ON sr.source_key_id=k.KeyBlankID "
                + "AND sr.group_id=k.KeyBlankGroupID AND sr.manufacturer_id=k.KeyBlankManufacturerID "
                + "AND sr.original_value=k.KeyBlankName AND sr.kind=CASE WHEN coalesce(km.Original,0)<>0 THEN 'oem' ELSE 'catalog' END "
                + "LEFT JOIN key_catalog.catalog_blank c ON c.id=sr.blank_id AND c.status='confirmed' "
                + "LEFT JOIN key_catalog.oem_source os ON os.source_key_id=sr.source_key_id "
                + "LEFT JOIN key_catalog.oem_number o ON o.id=os.oem_id "
                + "LEFT JOIN key_catalog.catalog_blank ob ON ob.id=o.blank_id AND ob.status='confirmed' "
                + "LEFT JOIN key_catalog.profile p ON p.id=coalesce(c.profile_id,CASE WHEN o.status='confirmed' THEN coalesce(o.profile_id,ob.profile_id) END) "
                + "LEFT JOIN key_catalog.manufacturer pm ON pm.id=p.manufacturer_id "
                + "LEFT JOIN key_catalog.evidence e ON e.id=p.evidence_id "
                + "LEFT JOIN key_catalog.evidence be ON be.id=coalesce(c.specification_evidence_id,c.evidence_id) "
                + "LEFT JOIN key_catalog.conflict cf ON cf.source_key_id=k.KeyBlankID";
    }

    /**
     * Returns an empty list for a series that is not loaded. The query adds vehicle columns to
     * every blank row so each row can be matched against selection at level 3; unmatched rows are
     * dropped before BlankCatalog.collect groups the rest. A null selection keeps every row.
     */
    List<BlankCatalog.Group> seriesBlanks(int series, VehicleCatalog.Selection selection) {
        if (entry(series) == null) return new ArrayList<>();
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : rows("SELECT DISTINCT " + blankFields() +
                        ",x.ManufacturerID,x.ModelID,x.SubModelID,x.YearStart,x.YearFinish " +
                        "FROM ICSkb b " +
                        "JOIN ICKey k USING(KeyBlankGroupID) " +
                        "JOIN ICKmf km USING(KeyBlankManufacturerID) " +
                        "JOIN ICSmf x ON x.SeriesManufacturerID=b.SeriesManufacturerID AND x.SeriesID=b.SeriesID " +
                        "JOIN ICMfg m ON m.ManufacturerID=x.ManufacturerID " +
                        "JOIN ICSer s ON s.SeriesID=b.SeriesID" + blankJoins() +
                        " WHERE b.SeriesID=? AND coalesce(s.NotReleased,0)=0 AND " + associationSql(),
                String.valueOf(series))) {
            VehicleCatalog.Vehicle vehicle = new VehicleCatalog.Vehicle();
            vehicle.brand = num(row, "ManufacturerID");
            vehicle.model = num(row, "ModelID");
            vehicle.generation = num(row, "SubModelID");
            vehicle.start = num(row, "YearStart");
            vehicle.end = num(row, "YearFinish");
            if (selection == null || vehicles.matches(vehicle, selection, 3)) rows.add(row);
        }
        return BlankCatalog.collect(rows);
    }

    /**
     * seriesFallback is true only when the groups come from the unfiltered series query after the
     * selection-filtered query gave no preferred variant.
     */
    static final class BlankSelection {
        final List<BlankCatalog.Group> groups;
        final boolean seriesFallback;

        BlankSelection(List<BlankCatalog.Group> groups, boolean seriesFallback) {
            this.groups = groups;
            this.seriesFallback = seriesFallback;
        }
    }

    /**
     * With allCardBlanks and a loaded series not marked manual-only, it returns every blank on the
     * series' card (or on the series when card is 0), ignoring selection. Otherwise it tries
     * blanks filtered by selection. If that has no preferred variant but some loaded vehicle of
     * this series matches the selection, it retries unfiltered and flags the fallback. For
     * example, if the ICSkb rows for a model all fail the match while the vehicle list holds a
     * matching model, the unfiltered blanks are returned with seriesFallback true.
     */
    BlankSelection seriesBlankSelection(int series, VehicleCatalog.Selection selection) {
        Entry source = entry(series);
        if (allCardBlanks && source != null && !source.manualOnly) {
            return new BlankSelection(source.series.card > 0
                    ? cardBlanks(source.series.card) : catalogBlanks(series, 0), false);
        }
        List<BlankCatalog.Group> exact = seriesBlanks(series, selection);
        if (!BlankCatalog.preferredList(exact).isEmpty()) return new BlankSelection(exact, false);
        boolean vehicleMatches = false;
        for (VehicleCatalog.Vehicle vehicle : vehicles.vehicles) {
            if (vehicle.series != series) continue;
            if (selection == null || vehicles.matches(vehicle, selection, 3)) {
                vehicleMatches = true;
                break;
            }
        }
        if (vehicleMatches) {
            List<BlankCatalog.Group> fallback = seriesBlanks(series, null);
            if (!BlankCatalog.preferredList(fallback).isEmpty())
                return new BlankSelection(fallback, true);
        }
        // Reached when neither query offers a preferred variant; the filtered list is returned as
        // is, possibly holding only non-preferred variants.
        return new BlankSelection(exact, false);
    }

    List<BlankCatalog.Variant> displayedBlanks(List<BlankCatalog.Group> groups) {
        // In all-card-blanks mode every variant is shown flat; otherwise only the preferred ones
        // are shown.
        return allCardBlanks ? BlankCatalog.flatList(groups) : BlankCatalog.preferredList(groups);
    }

    List<BlankCatalog.Group> cardBlanks(int card) {
        // A card counts only when some loaded series uses it, so cards outside the current scope
        // give an empty list.
        if (card <= 0 || !visibleCard(card)) return new ArrayList<>();
        return catalogBlanks(0, card);
    }

    /**
     * Exactly one key is used: a positive card selects blanks of every released series on that
     * card, otherwise series is matched. No association filter applies, and rows are ordered by
     * blank manufacturer and then name.
     */
    private List<BlankCatalog.Group> catalogBlanks(int series, int card) {
        return BlankCatalog.collect(rows("SELECT DISTINCT " + blankFields() +
                        " FROM ICSkb b JOIN ICSer s USING(SeriesID) JOIN ICKey k USING(KeyBlankGroupID) " +
                        "JOIN ICKmf km USING(KeyBlankManufacturerID)" + blankJoins() +
                        " WHERE " + (card > 0 ? "s.CardID=?" : "s.SeriesID=?") +
                        " AND coalesce(s.NotReleased,0)=0 ORDER BY km.Manufacturer,k.KeyBlankName",
                String.valueOf(card > 0 ? card : series)));
    }

    /**
     * Lists every blank in the group with no release or scope check; visibleBlank gives callers
     * that check.
     */
    List<BlankCatalog.Group> blankGroup(int group) {
        return BlankCatalog.collect(rows("SELECT " + blankFields() +
                        " FROM ICKey k JOIN ICKmf km USING(KeyBlankManufacturerID)" +
                        blankJoins() + " WHERE k.KeyBlankGroupID=? ORDER BY km.Manufacturer,k.KeyBlankName",
                String.valueOf(group)));
    }

    List<BlankCatalog.Group> profileBlanks(String profile) {
        // p.id exists only through the key_catalog joins, so without the catalog, or for an empty
        // profile id, there is nothing to match.
        if (!blankCatalogAttached || profile.isEmpty()) return new ArrayList<>();
        // The WHERE on the left-joined p keeps only key blanks whose resolved profile is the
        // requested one.
        return BlankCatalog.collect(rows("SELECT DISTINCT " + blankFields() +
                        " FROM ICKey k JOIN ICKmf km USING(KeyBlankManufacturerID)" +
                        blankJoins() + " WHERE p.id=? ORDER BY km.Manufacturer,k.KeyBlankName", profile));
    }

    /**
     * Compatibility pairs are stored without direction, so the CASE picks whichever side is not
     * the source blank. Only confirmed relations with an existing evidence row are returned,
     * ordered by manufacturer and article.
     */
    List<Map<String, String>> blankCompatibility(int group) {
        if (!blankCatalogAttached) return new ArrayList<>();
        return rows("SELECT DISTINCT lm.name AS Manufacturer,l.article AS Article,r.kind,"
                + "e.title AS EvidenceTitle,e.url AS EvidenceURL,e.locator AS EvidenceLocator "
                + "FROM key_catalog.source_record sr JOIN ICKey k ON k.KeyBlankID=sr.source_key_id "
                + "AND k.KeyBlankName=sr.original_value AND k.KeyBlankManufacturerID=sr.manufacturer_id "
                + "AND k.KeyBlankGroupID=sr.group_id "
                + "JOIN key_catalog.compatibility r ON (r.left_id=sr.blank_id OR r.right_id=sr.blank_id) "
                + "JOIN key_catalog.catalog_blank l ON l.id=CASE WHEN r.left_id=sr.blank_id THEN r.right_id ELSE r.left_id END "
                + "JOIN key_catalog.manufacturer lm ON lm.id=l.manufacturer_id "
                + "JOIN key_catalog.evidence e ON e.id=r.evidence_id "
                + "WHERE sr.group_id=? AND r.status='confirmed' ORDER BY lm.name,l.article", String.valueOf(group));
    }
    /**
     * Clears every in-memory list first, so it can be rerun after settings change. Progress is
     * scaled into start–100: with start 70 it reports 73 after verified links, 76 after cut types,
     * 76–89 over series and 89–99 over vehicles; with start 0 these become 10, 20, 20–65 and
     * 65–99.
     */
    void loadCatalogue(Progress progress, int start) {
        series.clear();
        vehicles.vehicles.clear();
        waferVehicles.vehicles.clear();
        vehicles.brandAliases.clear();
        vehicles.modelAliases.clear();
        waferVehicles.brandAliases.clear();
        waferVehicles.modelAliases.clear();
        verifiedVehicleLinks = VerifiedVehicleLinks.empty();
        // Builds one placeholder per link and passes the ids as bound arguments; bind receives the
        // fresh database rows in SeriesManufacturerID order.
        if (!verifiedSnapshots.isEmpty()) {
            List<String> ids = new ArrayList<>(), marks = new ArrayList<>();
            for (Map<String, String> link : verifiedSnapshots) {
                ids.add(String.valueOf(VerifiedVehicleLinks.number(link, "SeriesManufacturerID")));
                marks.add("?");
            }
            verifiedVehicleLinks = VerifiedVehicleLinks.bind(verifiedSnapshots,
                    rows(String.format(java.util.Locale.ROOT,
                            "SELECT x.SeriesManufacturerID,x.ManufacturerID,m.Manufacturer,x.ModelID,"
                                    + "md.Model,x.SubModelID,g.SubModel,x.YearStart,x.YearFinish,"
                                    + "x.SeriesID,s.CardID,c.ICCardNumber,s.SeriesType,s.SeriesNoteID,"
                                    + "x.SeriesManufacturerNoteID,sn.Notes AS SeriesNoteEN,"
                                    + "mn.Notes AS ManufacturerNoteEN,s.MissingData,s.NotComplete,"
                                    + "s.NotReleased,c.KeyType,c.KeyAlignment,c.TotalNoOfAxes,"
                                    + "c.TotalNoOfCuts,s.AxisCuts,s.CutsDesc "
                                    + "FROM ICSmf x JOIN ICMfg m USING(ManufacturerID) "
                                    + "JOIN ICSer s USING(SeriesID) JOIN ICCrd c USING(CardID) "
                                    + "LEFT JOIN ICMod md USING(ModelID) LEFT JOIN ICSum g USING(SubModelID) "
                                    + "LEFT JOIN ICSntLoc sn ON sn.SeriesNoteID=s.SeriesNoteID AND sn.LanguageID=1 "
                                    + "LEFT JOIN ICSmnLoc mn ON mn.SeriesManufacturerNoteID=x.SeriesManufacturerNoteID AND mn.LanguageID=1 "
                                    + "WHERE x.SeriesManufacturerID IN (%s) ORDER BY x.SeriesManufacturerID",
                            String.join(",", marks)), ids.toArray(new String[0])));
        }
        progress.update(start + (100 - start) / 10);
        // CutTypes of each card's axes are joined with "|" in AxisNo order; for example, axes with
        // "A" and "B" give "A|B". A card with no axes later gets "".
        Map<Integer, String> cuts = new HashMap<>();
        for (Map<String, String> row : rows(
                "SELECT CardID,CutTypes FROM ICCax ORDER BY CardID,AxisNo")) {
            int card = num(row, "CardID");
            cuts.put(card, (cuts.containsKey(card) ? cuts.get(card) + "|" : "") + str(row, "CutTypes"));
        }
        progress.update(start + (100 - start) / 5);
        // A TreeSet per series sorts and de-duplicates manufacturer names, so brands is stable; a
        // series with no rows gets an empty string and a search text starting with a space.
        Map<Integer, SortedSet<String>> brandNames = new HashMap<>();
        for (Map<String, String> row : rows("SELECT DISTINCT s.SeriesID,m.Manufacturer " +
                       "FROM ICSer s JOIN ICSmf x USING(SeriesID) " +
                       "JOIN ICMfg m USING(ManufacturerID) " +
                       "WHERE coalesce(s.NotReleased,0)=0 AND " + associationSql()))
            brandNames.computeIfAbsent(num(row, "SeriesID"), ignored -> new TreeSet<>())
                      .add(str(row, "Manufacturer"));
        List<Map<String, String>> rows = rows(
                "SELECT s.*,c.ICCardNumber,c.KeyType " +
                "FROM ICSer s LEFT JOIN ICCrd c USING(CardID) WHERE " + seriesScopeSql() +
                " ORDER BY s.SeriesID");
        // Series listed here become manualOnly, which stops seriesBlankSelection from showing all
        // card blanks for them.
        Set<Integer> manualSeries = ChineseCatalog.series(this);
        for (Map<String, String> row : rows) {
            Entry entry = new Entry();
            entry.series = new BittingEngine.Series();
            entry.series.id = num(row, "SeriesID");
            entry.series.card = num(row, "CardID");
            entry.series.first = num(row, "BittingTable1");
            entry.series.second = num(row, "BittingTable2");
            entry.series.keyType = num(row, "KeyType");
            entry.series.cutTypes = cuts.containsKey(entry.series.card) ? cuts.get(entry.series.card) : "";
            entry.series.start = str(row, "SeriesStart");
            entry.series.end = str(row, "SeriesEnd");
            entry.series.mask = str(row, "Mask");
            entry.series.split = str(row, "BittingSplit");
            entry.series.chars = str(row, "ValidCharacters");
            entry.series.storage = str(row, "StorageType");
            entry.series.special = str(row, "SpecialBittingData");
            entry.series.axes = str(row, "AxisCuts");
            // A non-zero DirectCodeReverse flag sets reverse; NULL reads as "" and therefore 0.
            entry.series.reverse = num(row, "DirectCodeReverse") != 0;
            entry.description = str(row, "SeriesDescription");
            entry.brands = TextUtils.join(", ", brandNames.getOrDefault(entry.series.id, new TreeSet<>()));
            entry.search = (entry.brands + " " + entry.description).toLowerCase(Locale.ROOT);
            entry.cardNumber = str(row, "ICCardNumber");
            entry.protectedData = num(row, "NeedPassword") != 0;
            entry.manualOnly = manualSeries.contains(entry.series.id);
            if (entry.cardNumber.isEmpty()) entry.cardNumber = "-";
            series.add(entry);
            // Reports every 128 entries; rows.size() is at least 1 inside the loop, so the
            // division is safe.
            if (series.size() % 128 == 0)
                progress.update(start + (100 - start) * (20 + series.size() * 45 / rows.size()) / 100);
        }
        progress.update(start + (100 - start) * 65 / 100);
        try (Cursor cursor = db.rawQuery(
                "SELECT x.SeriesID,x.ManufacturerID,coalesce(x.ModelID,0)," +
                "coalesce(x.SubModelID,0),coalesce(x.YearStart,0),coalesce(x.YearFinish,0)," +
                "m.Manufacturer,coalesce(md.Model,''),coalesce(g.SubModel,''),"
                + "CASE WHEN " + WAFER_DATA_SQL + " THEN 1 ELSE 0 END " +
                "FROM ICSmf x " +
                "JOIN ICMfg m USING(ManufacturerID) JOIN ICSer s USING(SeriesID) " +
                "LEFT JOIN ICMod md USING(ModelID) LEFT JOIN ICSum g USING(SubModelID) " +
                "WHERE coalesce(s.NotReleased,0)=0 AND " + associationSql(), null)) {
            // getPosition is 0-based, so progress is reported at rows 0, 256, 512 and so on, and
            // count is at least 1 whenever the loop body runs.
            int count = cursor.getCount();
            while (cursor.moveToNext()) {
                VehicleCatalog.Vehicle vehicle = new VehicleCatalog.Vehicle();
                vehicle.series = cursor.getInt(0);
                vehicle.brand = cursor.getInt(1);
                vehicle.model = cursor.getInt(2);
                vehicle.generation = cursor.getInt(3);
                vehicle.start = cursor.getInt(4);
                vehicle.end = cursor.getInt(5);
                vehicle.brandName = cursor.getString(6);
                vehicle.modelName = cursor.getString(7);
                vehicle.generationName = cursor.getString(8);
                vehicles.vehicles.add(vehicle);
                // The same Vehicle object goes into both catalogs, so a later change to one shows
                // in the other.
                if (cursor.getInt(9) != 0) waferVehicles.vehicles.add(vehicle);
                if (cursor.getPosition() % 256 == 0)
                    progress.update(start + (100 - start) * (65 + (cursor.getPosition() + 1) * 34 / count) / 100);
            }
        }
        // Built after both vehicle lists are filled; enrichment and Chinese aliases are added only
        // when chineseAutos is set.
        additions = new VehicleAdditions(this);
        if (chineseAutos) {
            additions.enrich(vehicles);
            additions.enrich(waferVehicles);
            ChineseCatalog.aliases(this, vehicles);
            ChineseCatalog.aliases(this, waferVehicles);
        }
        progress.update(100);
    }
    /**
     * Reads every column as a string and turns SQL NULL into "", which num then reads as 0. A
     * LinkedHashMap keeps column order; when two columns share a name, as with s.* plus joined
     * columns, the later value replaces the earlier one.
     */
    List<Map<String, String>> rows(String sql, String... args) {
        List<Map<String, String>> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    row.put(cursor.getColumnName(i), cursor.isNull(i) ? "" : cursor.getString(i));
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Returns the first row, or a new empty map when there are none; callers test isEmpty rather
     * than null.
     */
    Map<String, String> one(String sql, String... args) {
        List<Map<String, String>> values = rows(sql, args);
        return values.isEmpty() ? new HashMap<>() : values.get(0);
    }

    /**
     * Linear scan; null means the series is not in the loaded scope, and several methods use it as
     * a visibility gate.
     */
    Entry entry(int identifier) {
        for (Entry entry : series)
            if (entry.series.id == identifier) return entry;
        return null;
    }

    /**
     * selectedSeries 0 means every series; a non-zero series that is not loaded gives an empty
     * list. The brand is filtered in SQL and the finer model and year match in Java. Arguments are
     * added in the same order as their placeholders: series first, brand last.
     */
    List<WaferLocations.Application> waferApplications(int selectedSeries,
            VehicleCatalog.Selection selection) {
        List<WaferLocations.Application> result = new ArrayList<>();
        if (selectedSeries != 0 && entry(selectedSeries) == null) return result;
        List<String> args = new ArrayList<>();
        String seriesFilter = "";
        if (selectedSeries != 0) {
            seriesFilter = "x.SeriesID=? AND ";
            args.add(String.valueOf(selectedSeries));
        }
        String brandFilter = "";
        if (selection != null && selection.brand != 0) {
            brandFilter = " AND x.ManufacturerID=?";
            args.add(String.valueOf(selection.brand));
        }
        for (Map<String, String> row : rows(
                "SELECT x.SeriesManufacturerID,x.SeriesID,x.ManufacturerID," +
                        "x.ModelID,x.SubModelID,x.YearStart,x.YearFinish,x.KeyWaferLocationID," +
                        "m.Manufacturer,coalesce(md.Model,'') AS Model," +
                        "coalesce(g.SubModel,'') AS SubModel," +
                        "coalesce(w.Description,'') AS WaferDescription " +
                        "FROM ICSmf x " +
                        "JOIN ICSer s USING(SeriesID) " +
                        "JOIN ICMfg m USING(ManufacturerID) " +
                        "LEFT JOIN ICMod md USING(ModelID) " +
                        "LEFT JOIN ICSum g USING(SubModelID) " +
                        "LEFT JOIN ICKwl w USING(KeyWaferLocationID) " +
                        "WHERE " + seriesFilter + "coalesce(s.NotReleased,0)=0 AND "
                        + associationSql() + " AND " + WAFER_DATA_SQL + brandFilter +
                        " ORDER BY m.Manufacturer,md.Model,g.SubModel," +
                        "x.YearStart,x.YearFinish,x.SeriesManufacturerID",
                args.toArray(new String[0]))) {
            WaferLocations.Application application = new WaferLocations.Application();
            application.id = num(row, "SeriesManufacturerID");
            application.location = num(row, "KeyWaferLocationID");
            application.description = WaferDescriptions.display(str(row, "WaferDescription"));
            VehicleCatalog.Vehicle vehicle = application.vehicle;
            vehicle.series = num(row, "SeriesID");
            vehicle.brand = num(row, "ManufacturerID");
            vehicle.model = num(row, "ModelID");
            vehicle.generation = num(row, "SubModelID");
            vehicle.start = num(row, "YearStart");
            vehicle.end = num(row, "YearFinish");
            vehicle.brandName = str(row, "Manufacturer");
            vehicle.modelName = str(row, "Model");
            vehicle.generationName = str(row, "SubModel");
            if (selection == null || vehicles.matches(vehicle, selection, 3))
                result.add(application);
        }
        // Silca names are looked up only for the applications that survived the selection match.
        loadWaferSilcaNames(result);
        return result;
    }

    /**
     * Queries in batches of 500 ids to bound the number of bound parameters per statement. A name
     * is kept only when its row's series equals the application's vehicle series; names are
     * trimmed, and blank ones are excluded in SQL. If two applications share an id, only the last
     * one put into byId receives names.
     */
    private void loadWaferSilcaNames(List<WaferLocations.Application> applications) {
        Map<Integer, WaferLocations.Application> byId = new HashMap<>();
        for (WaferLocations.Application application : applications)
            byId.put(application.id, application);
        for (int offset = 0; offset < applications.size(); offset += 500) {
            List<String> ids = new ArrayList<>();
            for (int i = offset; i < Math.min(offset + 500, applications.size()); i++)
                ids.add(String.valueOf(applications.get(i).id));
            String marks = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
            for (Map<String, String> row : rows(
                    "SELECT DISTINCT b.SeriesManufacturerID,b.SeriesID,k.KeyBlankName " +
                            "FROM ICSkb b JOIN ICKey k USING(KeyBlankGroupID) " +
                            "JOIN ICKmf m USING(KeyBlankManufacturerID) " +
                            "WHERE b.SeriesManufacturerID IN (" + marks + ") AND " +
                            "m.Manufacturer='Silca' COLLATE NOCASE AND " +
                            "length(trim(coalesce(k.KeyBlankName,'')))>0",
                    ids.toArray(new String[0]))) {
                WaferLocations.Application application =
                        byId.get(num(row, "SeriesManufacturerID"));
                if (application != null &&
                        application.vehicle.series == num(row, "SeriesID"))
                    application.silcaNames.add(str(row, "KeyBlankName").trim());
            }
        }
    }

    /**
     * Returns null when the series is not loaded or when the application id does not belong to
     * that series within scope. Detail rows come in type-then-id order, with the language-1 lock
     * name left-joined, so a missing translation reaches WaferLocations.lockName as "".
     */
    WaferLocations.Layout waferLayout(int series, int application) {
        if (entry(series) == null) return null;
        Map<String, String> location = one(
                "SELECT w.* FROM ICSmf x JOIN ICSer s USING(SeriesID) " +
                        "JOIN ICKwl w USING(KeyWaferLocationID) " +
                        "WHERE x.SeriesID=? AND x.SeriesManufacturerID=? AND " +
                        "coalesce(s.NotReleased,0)=0 AND " + associationSql(),
                String.valueOf(series), String.valueOf(application));
        if (location.isEmpty()) return null;
        WaferLocations.Layout layout = new WaferLocations.Layout();
        layout.description = WaferDescriptions.display(str(location, "Description"));
        layout.counts = str(location, "AxisCuts");
        for (Map<String, String> row : rows(
                "SELECT d.*,coalesce(t.Description,'') AS LockName " +
                        "FROM ICKwd d " +
                        "LEFT JOIN ICKwtLoc t ON t.KeyWaferDetailTypeID=d.KeyWaferDetailTypeID " +
                        "AND t.LanguageID=1 WHERE d.KeyWaferLocationID=? " +
                        "ORDER BY d.KeyWaferDetailTypeID,d.KeyWaferDetailID",
                str(location, "KeyWaferLocationID"))) {
            WaferLocations.Detail detail = new WaferLocations.Detail();
            detail.type = num(row, "KeyWaferDetailTypeID");
            detail.name = WaferLocations.lockName(detail.type,
                    str(row, "LockName"));
            detail.rule = str(row, "Rule");
            layout.details.add(detail);
        }
        return layout;
    }

    /**
     * A card is visible only while some loaded series uses it.
     */
    boolean visibleCard(int card) {
        for (Entry entry : series)
            if (entry.series.card == card) return true;
        return false;
    }

    /**
     * In all-card-blanks mode a group is visible when any released series using it sits on a
     * visible card, even if that series itself is out of scope. Otherwise a series that uses the
     * group directly must pass seriesScopeSql; with no database open, the result is false.
     */
    boolean visibleBlank(int group) {
        if (allCardBlanks) {
            for (Map<String, String> row : rows("SELECT DISTINCT s.CardID FROM ICSkb b "
                    + "JOIN ICSer s USING(SeriesID) WHERE b.KeyBlankGroupID=? "
                    + "AND coalesce(s.NotReleased,0)=0", String.valueOf(group)))
                if (visibleCard(num(row, "CardID"))) return true;
            return false;
        }
        return db != null && !one(
                "SELECT 1 FROM ICSkb b JOIN ICSer s USING(SeriesID) " +
                        "WHERE b.KeyBlankGroupID=? AND " + seriesScopeSql() + " LIMIT 1",
                String.valueOf(group)).isEmpty();
    }

    /**
     * The card must be visible and, when series is non-zero, the series must be loaded and on that
     * card. The series' GUIExternalID selects linked diagrams, with 0 when no series is given, and
     * name is compared case-insensitively against the candidates.
     */
    boolean visibleDiagram(String name, int card, int series) {
        if (!visibleCard(card)) return false;
        Entry selected = series == 0 ? null : entry(series);
        if (series != 0 && (selected == null || selected.series.card != card))
            return false;
        String cardNumber = str(one("SELECT ICCardNumber FROM ICCrd WHERE CardID=?",
                String.valueOf(card)), "ICCardNumber");
        int external = selected == null ? 0 : num(one(
                "SELECT GUIExternalID FROM ICSer WHERE SeriesID=?", String.valueOf(series)),
                "GUIExternalID");
        for (Map<String, String> candidate : diagrams(cardNumber, external))
            if (name.equalsIgnoreCase(str(candidate, "name"))) return true;
        return false;
    }

    /**
     * Axes are narrowed by SeriesAxes.forSeries only when the series belongs to this card;
     * otherwise all of the card's axes return in AxisNo order.
     */
    List<Map<String, String>> cardAxes(int card, int series) {
        List<Map<String, String>> all = rows(
                "SELECT * FROM ICCax WHERE CardID=? ORDER BY AxisNo", String.valueOf(card));
        Entry entry = entry(series);
        return entry != null && entry.series.card == card
                ? SeriesAxes.forSeries(all, entry.series.axes) : all;
    }

    /**
     * Table 12 maps to asset "ic0012.bit". SQL substr is 1-based, so offset 0 with length 10 reads
     * the first ten bytes. A shorter result, as at the end of the blob, gives null, so callers get
     * exactly length bytes or nothing.
     */
    @Override public byte[] bytes(int table, int offset, int length) {
        if (table <= 0 || offset < 0 || length < 0) return null;
        String name = String.format(java.util.Locale.ROOT, "ic%04d.bit", table);
        try (Cursor cursor = db.rawQuery(
                "SELECT substr(data,?,?) FROM assets WHERE kind='bit' AND name=?",
                new String[]{String.valueOf(offset + 1), String.valueOf(length), name})) {
            if (!cursor.moveToFirst()) return null;
            byte[] result = cursor.getBlob(0);
            return result.length == length ? result : null;
        }
    }

    /**
     * Null when the table has no row for this code.
     */
    @Override public String explicit(int table, String code) {
        try (Cursor cursor = db.rawQuery(
                "SELECT bitting FROM explicit_bitting WHERE table_no=? AND code=?",
                new String[]{String.valueOf(table), code})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Visits codes in ascending order and stops as soon as the visitor returns false.
     */
    @Override public void eachExplicit(int table, ReverseSearch.Visitor visitor) {
        try (Cursor cursor = db.rawQuery(
                "SELECT code,bitting FROM explicit_bitting WHERE table_no=? ORDER BY code",
                new String[]{String.valueOf(table)})) {
            while (cursor.moveToNext() && visitor.visit(cursor.getString(0), cursor.getString(1)));
        }
    }

    /**
     * The id is zero-padded to five digits; for example, 42 reads asset "kb00042.icp".
     */
    byte[] image(int identifier) {
        if (identifier <= 0) return null;
        try (Cursor cursor = db.rawQuery("SELECT data FROM assets WHERE kind='kb' AND name=?",
                new String[]{String.format(java.util.Locale.ROOT, "kb%05d.icp", identifier)})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    /**
     * A numeric card number is padded to four digits and others are used as given, all
     * lower-cased; card "7" reads "sd0007a.icp".
     */
    byte[] diagram(String cardNumber) {
        String name = cardNumber.matches("\\d+")
                ? String.format(java.util.Locale.ROOT, "%04d", Integer.parseInt(cardNumber))
                : cardNumber;
        try (Cursor cursor = db.rawQuery("SELECT data FROM assets WHERE kind='ba' AND name=?",
                new String[]{"sd" + name.toLowerCase(java.util.Locale.ROOT) + "a.icp"})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    /**
     * Diagrams linked through ICExt for this external id come first. Only when there are none does
     * a GLOB over all 'ba' assets run, so card "7" matches sd0007a.icp, sd0007b.icp and so on.
     * GLOB is case-sensitive, hence the lower-casing, and the left join leaves ExternalID "" for
     * unlinked files.
     */
    List<Map<String, String>> diagrams(String cardNumber, int external) {
        String name = cardNumber.matches("\\d+")
                ? String.format(java.util.Locale.ROOT, "%04d", Integer.parseInt(cardNumber))
                : cardNumber;
        List<Map<String, String>> linked = rows(
                "SELECT e.ExternalID,a.name FROM ICExt e " +
                        "JOIN assets a ON a.name=e.FileName COLLATE NOCASE AND a.kind='ba' " +
                        "WHERE e.ExternalID=?", String.valueOf(external));
        if (!linked.isEmpty()) return linked;
        return rows(
                "SELECT e.ExternalID,a.name FROM assets a " +
                        "LEFT JOIN ICExt e ON e.FileName=a.name COLLATE NOCASE AND e.Purpose='B' " +
                        "WHERE a.kind='ba' AND a.name GLOB ? ORDER BY a.name",
                "sd" + name.toLowerCase(java.util.Locale.ROOT) + "[a-z].icp");
    }

    /**
     * Exact-name lookup; null when no 'ba' asset has that name.
     */
    byte[] diagramAsset(String name) {
        try (Cursor cursor = db.rawQuery("SELECT data FROM assets WHERE kind='ba' AND name=?",
                new String[]{name})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    /**
     * Loads the overlay rows for the external id, then builds annotations from them.
     */
    List<DiagramView.Annotation> annotations(int external, List<Map<String, String>> cuts,
                                             Map<String, String> card, String bitting, int series) {
        return annotations(overlay(external), cuts, card, bitting, series);
    }

    /**
     * Inner joins drop overlay items with no data type or font, and the rest come in
     * PictureOverlayID order.
     */
    List<Map<String, String>> overlay(int external) {
        return rows(
                "SELECT p.*,d.DataType,f.Size,f.Bold,f.Italic,f.Underline,f.Angle,f.Color,f.Transparent " +
                        "FROM ICPov p JOIN ICPovDT d USING(PictureOverlayDataTypeID) " +
                        "JOIN ICFon f USING(FontID) WHERE p.ExternalID=? ORDER BY p.PictureOverlayID",
                String.valueOf(external));
    }

    /**
     * Rows whose label resolves to empty text are skipped. cutValue marks items of data type
     * "CutValue", and every other style field reads 0 or false when its column is empty.
     */
    List<DiagramView.Annotation> annotations(List<Map<String, String>> overlay,
                                             List<Map<String, String>> cuts,
                                             Map<String, String> card, String bitting, int series) {
        List<DiagramView.Annotation> result = new ArrayList<>();
        for (Map<String, String> row : overlay) {
            String text = DiagramLabels.resolve(str(row, "DataType"), str(row, "DataSource"),
                    cuts, card, bitting, series);
            if (text.isEmpty()) continue;
            DiagramView.Annotation note = new DiagramView.Annotation();
            note.text = text;
            note.source = str(row, "DataSource");
            note.cutValue = str(row, "DataType").equals("CutValue");
            note.x = num(row, "PosnX");
            note.y = num(row, "PosnY");
            note.size = num(row, "Size");
            note.color = DiagramLabels.color(str(row, "Color"));
            note.angle = num(row, "Angle");
            note.bold = num(row, "Bold") != 0;
            note.italic = num(row, "Italic") != 0;
            note.underline = num(row, "Underline") != 0;
            note.transparent = num(row, "Transparent") != 0;
            note.horizontal = str(row, "AlignmentHorizontal");
            note.vertical = str(row, "AlignmentVertical");
            result.add(note);
        }
        return result;
    }
    /**
     * Missing, empty or non-integer text yields 0; for example, "12.5" gives 0.
     */
    static int num(Map<String, String> row, String key) {
        try {
            return Integer.parseInt(str(row, key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A missing key yields "".
     */
    static String str(Map<String, String> row, String key) {
        String value = row.get(key);
        return value == null ? "" : value;
    }

    /**
     * Clears the attach flag so later blank queries do not name key_catalog; db itself is not set
     * to null.
     */
    void close() {
        if (db != null) db.close();
        blankCatalogAttached = false;
    }
}
