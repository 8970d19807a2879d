/*
 * Checks a bundled Chinese InstaCode SQLite catalog against the main reference database and, if it
 * passes, overlays its accepted rows onto the main tables through temp views. open reads the asset
 * entry from the app's package, hands it to DatabaseInstaller under a CRC-named file and passes
 * the resulting path to attach. attach attaches it as chinese_catalog, checks metadata, key
 * overlap and each series' JSON guard, then creates UNION ALL views limited to the accepted
 * series. ref.chineseCatalogAttached is set only when all of that succeeds, and series, aliases
 * and description return empty results unless it is set.
 */
package ru.belrolix.instacode;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Attaches the bundled Chinese InstaCode catalog and exposes its validated rows through temp views. */
final class ChineseCatalog {
    /**
     * Used both for the zip entry lookup under assets/ and for AssetManager.open, so the two must
     * name the same file.
     */
    static final String ASSET = "chinese-instacode.sqlite";
    /**
     * SQL condition for a query that aliases its link table as x; it is true only for links listed
     * in the catalog's kg_context, and it only works while chinese_catalog is attached.
     */
    static final String IMPORTED =
            "x.SeriesManufacturerID IN (SELECT link_id FROM chinese_catalog.kg_context)";
    /**
     * Card-related tables overlaid only for measured custom cards; attach filters ICCrd and ICCax
     * by CardID, ICFon by FontID and the others by ExternalID.
     */
    static final String[] EXTRA = {"ICCrd", "ICCax", "ICExt", "ICPov", "ICFon"};

    /**
     * Returns quietly when the package has no such asset; the boolean from attach is dropped, so a
     * refused catalog just leaves the main tables as they are.
     */
    static void open(ReferenceDb ref, Context c) throws IOException {
        try (ZipFile z = new ZipFile(c.getApplicationInfo().sourceDir)) {
            ZipEntry e = z.getEntry("assets/" + ASSET);
            if (e == null) return;
            // The CRC in the name gives a changed asset a new file, e.g. CRC 0x1a2b gives
            // chinese-instacode-1a2b.sqlite; toHexString does not pad with zeros.
            String name = "chinese-instacode-"
                    + Long.toHexString(e.getCrc()) + ".sqlite";
            // The asset stream is opened lazily through the supplier, the entry size is passed
            // along, and both callbacks do nothing.
            attach(ref, DatabaseInstaller.install(new File(c.getFilesDir(), name), () ->
                    c.getAssets().open(ASSET), e.getSize(), (n, total) -> {}, candidate -> {}).getPath());
        }
    }

    /**
     * Returns true only after every check passes and every view exists; any exception, including a
     * missing JSON key, goes to the catch, which drops the views, and the finally block detaches
     * the file whenever the flag is still unset.
     */
    static boolean attach(ReferenceDb ref, String file) {
        try {
            // The path is bound as a parameter; every later query reaches the catalog through the
            // chinese_catalog alias.
            ref.db.execSQL("ATTACH DATABASE ? AS chinese_catalog", new Object[]{file});
            Map<String,String> m = new HashMap<>();
            for (Map<String,String> r : ref.rows("SELECT key,value FROM chinese_catalog.kg_metadata"))
                m.put(r.get("key"), r.get("value"));
            // A missing format or hash key gives null and fails the equals test, so the catalog is
            // refused; reference_sha256 must equal VehicleAdditions.hash of the main database
            // file.
            if (!"klyuchograf-chinese-instacode-1".equals(m.get("format")) ||
                    !VehicleAdditions.hash(new File(ref.db.getPath())).equals(m.get("reference_sha256")))
                return false;
            // Both flags read optional metadata keys; without them only the four base tables are
            // checked and overlaid.
            boolean customCards = "xhorse-measured-card-1".equals(m.get("custom_card_format"));
            boolean profiledCards = "xhorse-preview-profile-1".equals(m.get("xhorse_profile_format"));
            // ids is parallel to tables: ids[i] is the key column joined for tables[i].
            String[] ids = customCards ?
                    new String[] { "ManufacturerID", "ModelID", "SeriesID",
                            "SeriesManufacturerID", "CardID", "CardAxisID",
                            "ExternalID", "PictureOverlayID", "FontID" } :
                    new String[] { "ManufacturerID", "ModelID", "SeriesID", "SeriesManufacturerID" };
            String[] tables = customCards ? new String[] {
                    "ICMfg","ICMod","ICSer","ICSmf","ICCrd","ICCax","ICExt","ICPov","ICFon"} :
                    new String[] {"ICMfg","ICMod","ICSer","ICSmf"};
            // The views are built with UNION ALL, so an ID present on both sides would show up as
            // two rows.
            for (int i=0;i<tables.length;i++) {
                // Main and attached IDs must stay disjoint.
                if (!ref.rows("SELECT 1 FROM main." + tables[i] + " a JOIN chinese_catalog."
                        + tables[i] + " b USING(" + ids[i] + ") LIMIT 1").isEmpty())
                    return false;
            }
            // Assets are keyed by kind and name; any shared pair refuses the whole catalog.
            if (customCards && !ref.rows("SELECT 1 FROM main.assets a JOIN chinese_catalog.assets b" +
                    " USING(kind,name) LIMIT 1").isEmpty()) return false;
            List<String> allowed = new ArrayList<>();
            List<JSONObject> extCards = new ArrayList<>();
            // A series whose guard fails is just left out, but malformed guard_json or a missing
            // card or axes key throws and refuses the whole catalog.
            for (Map<String,String> s : ref.rows("SELECT * FROM chinese_catalog.kg_series")) {
                JSONObject g = new JSONObject(s.get("guard_json")); boolean ok;
                // card_id and template_series_id are looked up in main only; a missing row comes
                // back empty and fails the later checks.
                Map<String,String> c = ref.one("SELECT * FROM main.ICCrd WHERE CardID=?", s.get("card_id"));
                List<Map<String,String>> axes = ref.rows("SELECT * FROM main.ICCax WHERE CardID=? ORDER BY AxisNo", s.get("card_id"));
                Map<String,String> t = ref.one("SELECT * FROM main.ICSer WHERE SeriesID=?", s.get("template_series_id"));
                // Measured cards live in the catalog itself, so they skip the main-card comparison
                // below and must pass customGuard; the template series must still exist, be
                // released and need no password.
                if (customCards && "xhorse_measured_card".equals(g.optString("kind"))) {
                    ok = !t.isEmpty() && ReferenceDb.num(t, "NotReleased") == 0 &&
                            ReferenceDb.num(t, "NeedPassword") == 0 &&
                            customGuard(ref, s, g, t, profiledCards);
                    if (ok) { allowed.add(String.valueOf(ReferenceDb.num(s, "series_id"))); extCards.add(g); }
                    continue;
                }
                // Standard series must point at a main card whose row and axis count equal the
                // guard exactly, and the template series must use that same card.
                ok = matches(c, g.getJSONObject("card")) && axes.size() == g.getJSONArray("axes").length() &&
                        !t.isEmpty() && ReferenceDb.num(t, "NotReleased") == 0 &&
                        ReferenceDb.num(t, "NeedPassword") == 0 &&
                        ReferenceDb.num(t, "CardID") == ReferenceDb.num(s, "card_id");
                // The loop stops at the first mismatching axis; axes are compared in AxisNo order.
                for (int i=0; ok && i<axes.size(); i++)
                    ok = matches(axes.get(i), g.getJSONArray("axes").getJSONObject(i));
                if (ok) allowed.add(String.valueOf(ReferenceDb.num(s, "series_id")));
            }
            // With no accepted series nothing is overlaid and the catalog is refused.
            if (allowed.isEmpty()) return false;
            // The IDs come from ReferenceDb.num, so the IN list holds only integers.
            String allowedIds = String.join(",", allowed);
            // Temp views named like the main tables take precedence for unqualified names in
            // SQLite, so later queries see main plus catalog rows; manufacturers and models are
            // overlaid whole, series-keyed tables only for accepted series.
            for (String table : new String[] {"ICMfg","ICMod","ICSer","ICSmf","ICSkb"}) {
                String where = Arrays.asList("ICSer","ICSmf","ICSkb").contains(table) ?
                        " WHERE SeriesID IN (" + allowedIds + ")" : "";
                ref.db.execSQL("CREATE TEMP VIEW " + table + " AS SELECT * FROM main." + table +
                        " UNION ALL SELECT * FROM chinese_catalog." + table + where);
            }
            // Only measured cards that passed customGuard feed these sets, so unaccepted catalog
            // cards, externals and fonts never appear in the views.
            if (customCards && !extCards.isEmpty()) {
                Set<String> cards = new LinkedHashSet<>(), exts = new LinkedHashSet<>(),
                        fonts = new LinkedHashSet<>(), paths = new LinkedHashSet<>();
                for (JSONObject g : extCards) {
                    cards.add(String.valueOf(g.getJSONObject("card").getInt("CardID")));
                    exts.add(String.valueOf(g.getJSONObject("external").getInt("ExternalID")));
                    // File names are quoted as SQL literals here; customGuard already required
                    // them to match sdxh plus five digits plus a.icp, so they hold no quotes.
                    paths.add("'" + g.getJSONObject("external").getString("FileName") + "'");
                    JSONArray fs = g.getJSONArray("fonts");
                    for (int i=0;i<fs.length();i++) fonts.add(String.valueOf(fs.getJSONObject(i).getInt("FontID")));
                }
                for (String table : EXTRA) {
                    // ICCrd and ICCax filter by card IDs, ICFon by font IDs, the rest by external
                    // IDs.
                    String where = (table.equals("ICCrd") || table.equals("ICCax")) ?
                            "CardID IN (" + String.join(",", cards) + ")" : table.equals("ICFon") ?
                                    "FontID IN (" + String.join(",", fonts) + ")" :
                                    "ExternalID IN (" + String.join(",", exts) + ")";
                    // Both UNION ALL branches need the same columns, so main cards get four NULL
                    // profile columns and catalog cards take them from kg_card_profile; the inner
                    // join drops catalog cards without a profile row.
                    if (table.equals("ICCrd") && profiledCards) {
                        ref.db.execSQL("CREATE TEMP VIEW ICCrd AS SELECT c.*,NULL AS XhorsePreviewProfile," +
                                "NULL AS XhorseSourceCardID,NULL AS XhorseChannelWidth,NULL AS XhorseReverse " +
                                "FROM main.ICCrd c UNION ALL SELECT c.*,1,p.source_card_id,p.channel_width,p.is_reverse " +
                                "FROM chinese_catalog.ICCrd c JOIN chinese_catalog.kg_card_profile p " +
                                "ON p.card_id=c.CardID WHERE c.CardID IN (" + String.join(",", cards) + ")");
                    } else ref.db.execSQL("CREATE TEMP VIEW " + table + " AS SELECT * FROM main." + table +
                            " UNION ALL SELECT * FROM chinese_catalog." + table + " WHERE " + where);
                }
                // Only kind 'ba' assets named by accepted externals are exposed from the catalog.
                ref.db.execSQL("CREATE TEMP VIEW assets AS SELECT * FROM main.assets UNION ALL " +
                        "SELECT * FROM chinese_catalog.assets WHERE kind='ba' AND name IN (" +
                        String.join(",", paths) + ")");
            }
            // Set last, so the finally block keeps the catalog attached only after all views were
            // created.
            ref.chineseCatalogAttached = true;
            return true;
        } catch (Exception e) {
            // Failure may come after only some views exist, so each is dropped with IF EXISTS.
            for (String t : new String[] {"ICMfg","ICMod","ICSer","ICSmf","ICSkb",
                    "ICCrd","ICCax","ICExt","ICPov","ICFon","assets"})
                ref.db.execSQL("DROP VIEW IF EXISTS temp." + t);
            return false;
        } finally {
            // A refused catalog is detached, which closes its file and frees the alias.
            if (!ref.chineseCatalogAttached && !ref.rows("SELECT 1 FROM pragma_database_list WHERE name='chinese_catalog'").isEmpty())
                ref.db.execSQL("DETACH DATABASE chinese_catalog");
        }
    }

    /**
     * Both lists must have the same length and match pairwise in order; callers sort rows by
     * AxisNo or PictureOverlayID, so guard arrays must use that order. Two empty lists match.
     */
    static boolean matchesList(List<Map<String,String>> actual, JSONArray expected)
            throws JSONException {
        if (actual.size() != expected.length()) return false;
        for (int i=0;i<actual.size();i++) if (!matches(actual.get(i), expected.getJSONObject(i)))
            return false;
        return true;
    }

    /**
     * Requires a preview_profile equal to the card's kg_card_profile row, then cross-checks it
     * with decoded_geometry in source_json. Example: decoded card_id 123 requires series card_id
     * 9000123 and ICCardNumber XH00123; raw_sha256 must be 64 lowercase hex digits and equal in
     * the profile, the decoded geometry and the geometry proof; is_reverse must be 0 or 1.
     */
    static boolean profileGuard(ReferenceDb ref, Map<String,String> seriesRow,
            JSONObject expected) throws Exception {
        JSONObject profile = expected.optJSONObject("preview_profile");
        if (profile == null || !matches(ref.one("SELECT * FROM chinese_catalog.kg_card_profile " +
                "WHERE card_id=?", seriesRow.get("card_id")), profile)) return false;
        JSONObject source = new JSONObject(seriesRow.get("source_json"));
        JSONObject decoded = source.getJSONObject("decoded_geometry");
        int decodedCardId = decoded.getInt("card_id");
        int width = decoded.getInt("slot_width_raw"), reverse = decoded.getInt("is_reverse");
        if (profile.getInt("card_id") != ReferenceDb.num(seriesRow, "card_id") ||
                profile.getInt("source_card_id") != decodedCardId ||
                profile.getInt("channel_width") != width || profile.getInt("is_reverse") != reverse ||
                !profile.getString("raw_sha256").equals(decoded.getString("raw_sha256")) ||
                !profile.getString("raw_sha256").equals(source.getJSONObject("geometry_proof")
                        .getString("raw_sha256")) || !profile.getString("raw_sha256")
                        .matches("[0-9a-f]{64}") ||
                ReferenceDb.num(seriesRow, "card_id") != 9000000 + decodedCardId ||
                !expected.getJSONObject("card")
                        .getString("ICCardNumber")
                        .equals(String.format(Locale.ROOT, "XH%05d", decodedCardId)) ||
                reverse < 0 || reverse > 1) return false;
        // Only key_type 9 gets the extra width test: the channel width must be supported by
        // SurfaceProfile and smaller than the decoded width.
        return decoded.getInt("key_type") != 9 || (SurfaceProfile.supportedChannelWidth(width)
                && width < decoded.getInt("width"));
    }

    /**
     * Checks in order the preview profile, the template card and axes in main, the new card and
     * axes in the catalog, the external record, its overlays, its fonts, and finally the SHA-256
     * of the asset blob; the first mismatch returns false.
     */
    static boolean customGuard(ReferenceDb ref, Map<String,String> seriesRow, JSONObject guard,
            Map<String,String> templateSeries, boolean profiledCards) throws Exception {
        // && binds tighter than ||: without profile support a guard that carries preview_profile
        // is refused, and with it profileGuard must pass.
        if (!profiledCards && guard.has("preview_profile") ||
                (profiledCards && !profileGuard(ref, seriesRow, guard))) return false;
        JSONObject tpl = guard.getJSONObject("source_template");
        String id = templateSeries.get("CardID");
        if (!matches(ref.one("SELECT * FROM main.ICCrd WHERE CardID=?", id), tpl.getJSONObject("card"))
                || !matchesList(ref.rows("SELECT * FROM main.ICCax WHERE CardID=?"
                + " ORDER BY AxisNo", id), tpl.getJSONArray("axes"))
                || !matches(ref.one("SELECT * FROM chinese_catalog.ICCrd WHERE CardID=?",
                seriesRow.get("card_id")), guard.getJSONObject("card"))
                || !matchesList(ref.rows("SELECT * FROM chinese_catalog.ICCax WHERE CardID=?"
                + " ORDER BY AxisNo", seriesRow.get("card_id")), guard.getJSONArray("axes"))) return false;
        JSONObject ext = guard.getJSONObject("external");
        String extId = String.valueOf(ext.getInt("ExternalID")), path = ext.getString("FileName");
        // The file name must look like sdxh01234a.icp; overlays are compared in PictureOverlayID
        // order.
        if (!path.matches("sdxh\\d{5}a\\.icp") || !matches(ref.one("SELECT * FROM chinese_catalog.ICExt WHERE ExternalID=?", extId), ext)
                || !matchesList(ref.rows("SELECT * FROM chinese_catalog.ICPov WHERE ExternalID=?"
                + " ORDER BY PictureOverlayID", extId), guard.getJSONArray("overlays"))) return false;
        JSONArray fonts = guard.getJSONArray("fonts"); for (int i=0;i<fonts.length();i++) {
            JSONObject f = fonts.getJSONObject(i);
            if (!matches(ref.one("SELECT * FROM chinese_catalog.ICFon WHERE FontID=?", String.valueOf(f.getInt("FontID"))), f))
                return false;
        }
        // A missing asset fails; otherwise the blob's SHA-256 in lowercase hex must equal
        // asset_sha256.
        try (Cursor asset = ref.db.rawQuery("SELECT data FROM chinese_catalog.assets " +
                "WHERE kind='ba' AND name=?", new String[] {path})) {
            if (!asset.moveToFirst()) return false;
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(asset.getBlob(0)))
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString().equals(guard.getString("asset_sha256"));
        }
    }

    /**
     * Row and JSON object must have the same number of keys and equal values as text; JSON null or
     * an absent key counts as an empty string, and numbers compare by their String.valueOf form,
     * so 5 matches "5" but 5.0 does not.
     */
    static boolean matches(Map<String,String> actual, JSONObject expected) throws JSONException {
        if (actual.size() != expected.length()) return false;
        for (String k : actual.keySet()) {
            String v = expected.isNull(k) ? "" : String.valueOf(expected.get(k));
            if (!actual.get(k).equals(v)) return false;
        }
        return true;
    }

    /**
     * Returns accepted catalog series only, since temp.ICSer holds just those plus main rows;
     * empty when the catalog is not attached.
     */
    static Set<Integer> series(ReferenceDb ref) {
        Set<Integer> result = new HashSet<>();
        if (ref.chineseCatalogAttached) for (Map<String,String> r : ref.rows(
                "SELECT SeriesID FROM temp.ICSer WHERE SeriesID IN (SELECT series_id FROM" +
                " chinese_catalog.kg_series)")) result.add(ReferenceDb.num(r, "SeriesID"));
        return result;
    }

    /**
     * Rows with level brands are keyed by target_id, any other level by brand_id:target_id, e.g.
     * 12:345; values are appended, so repeats are kept.
     */
    static void aliases(ReferenceDb ref, VehicleCatalog catalog) {
        if (!ref.chineseCatalogAttached) return;
        for (Map<String,String> a : ref.rows("SELECT * FROM chinese_catalog.kg_alias"))
            if ("brands".equals(a.get("level")))
                catalog.brandAliases.computeIfAbsent(ReferenceDb.num(a, "target_id"),
                        k -> new ArrayList<>()).add(a.get("value"));
            else catalog.modelAliases.computeIfAbsent(ReferenceDb.num(a, "brand_id") + ":"
                    + ReferenceDb.num(a, "target_id"), k -> new ArrayList<>()).add(a.get("value"));
    }

    /**
     * Joins context lines, optional market-name lines and status notes with newlines; returns an
     * empty string when the catalog is not attached or no context row matches the selection.
     */
    static String description(ReferenceDb ref, int seriesId, VehicleCatalog.Selection selection) {
        if (!ref.chineseCatalogAttached) return "";
        Set<String> lines = new LinkedHashSet<>();
        // ICSmf, ICMfg and ICMod are unqualified, so they resolve to the temp views and the
        // catalog's own links can join.
        for (Map<String,String> r : ref.rows("SELECT x.*,m.Manufacturer AS BrandName,md.Model" +
                " AS ModelName,c.source_years AS SourceYears,c.blank_label AS BlankLabel FROM" +
                " chinese_catalog.kg_context c JOIN ICSmf x ON x.SeriesManufacturerID=c.link_id" +
                " JOIN ICMfg m USING(ManufacturerID) JOIN ICMod md USING(ModelID)" +
                " WHERE c.series_id=?", String.valueOf(seriesId))) {
            VehicleCatalog.Vehicle v = new VehicleCatalog.Vehicle();
            v.brand=ReferenceDb.num(r,"ManufacturerID"); v.model=ReferenceDb.num(r,"ModelID");
            v.generation=ReferenceDb.num(r,"SubModelID"); v.start=ReferenceDb.num(r,"YearStart");
            v.end=ReferenceDb.num(r,"YearFinish");
            // A null selection keeps every row; the set drops duplicate lines and keeps their
            // order.
            if (selection == null || ref.vehicles.matches(v, selection, 3))
                lines.add(r.get("BrandName") + " " + r.get("ModelName")
                        + " - Xhorse: " + r.get("SourceYears") + " - " + r.get("BlankLabel"));
        }
        // Market names and notes are only added when at least one context line was produced.
        if (lines.isEmpty()) return "";
        // kg_market_name is optional, so its presence is checked in the catalog's sqlite_master
        // first.
        if (!ref.rows("SELECT 1 FROM chinese_catalog.sqlite_master WHERE name='kg_market_name'").isEmpty())
            for (Map<String,String> r : ref.rows("SELECT x.*,n.review_json,c.source_brand,"
                    + "c.source_model FROM chinese_catalog.kg_market_name n JOIN ICSmf x"
                    + " ON x.SeriesManufacturerID=n.link_id JOIN chinese_catalog.kg_context c"
                    + " ON c.link_id=n.source_link_id WHERE c.series_id=?",
                    String.valueOf(seriesId))) {
            VehicleCatalog.Vehicle v = new VehicleCatalog.Vehicle();
            v.brand=ReferenceDb.num(r,"ManufacturerID"); v.model=ReferenceDb.num(r,"ModelID");
            v.generation=ReferenceDb.num(r,"SubModelID"); v.start=ReferenceDb.num(r,"YearStart");
            v.end=ReferenceDb.num(r,"YearFinish");
            // Here a null selection also keeps every row; only non-matching vehicles are skipped.
            if (selection != null && !ref.vehicles.matches(v, selection, 3))
                continue;
            try {
                JSONObject review = new JSONObject(r.get("review_json")),
                        target = review.getJSONObject("target");
                // The original name is the source brand plus the trimmed source model.
                String original = r.get("source_brand") + " " + r.get("source_model").trim();
                // English text is fixed; otherwise the review's note_ru is appended, and any
                // missing key skips just this line.
                if (UiTranslations.english) lines.add("Market name: " + target.getString("brand")
                        + " " + target.getString("model") + ". Original Xhorse name: " + original
                        + ". Source years and key data are retained; market-specific lock variants"
                        + " are not independently verified.");
                else lines.add("Рыночное имя: " + target.getString("brand") + " "
                        + target.getString("model") + ". Исходное имя Xhorse: " + original
                        + ". " + review.getString("note_ru"));
            } catch (JSONException ignored) { /* malformed optional review is not displayed */ }
        }
        String note = "";
        boolean verified = false, customGeometry = false;
        // A missing series row or malformed source_json ends up in the catch and leaves the
        // defaults: no note, not verified, not measured.
        try {
            Map<String,String> row = ref.one("SELECT source_json FROM chinese_catalog.kg_series"
                    + " WHERE series_id=?", String.valueOf(seriesId));
            JSONObject source = new JSONObject(row.get("source_json"));
            note = source.optString(UiTranslations.english ? "comparison_note_en"
                    : "comparison_note_ru", "");
            verified = source.optBoolean("working_geometry_verified", false);
            customGeometry = "xhorse_measured".equals(
                    source.optString("diagram_origin"));
        } catch (JSONException | NullPointerException ignored) { /* keep generic note */ }
        // Measured-diagram series show only the context and market lines, with no status notes.
        if (customGeometry) return String.join("\n", lines);
        // Verified series get the check text plus the comparison note; others get an
        // in-development line, with the note only when it is not empty.
        if (verified) {
            lines.add(UiTranslations.t("По ответу станка Xhorse сверены позиции, уровни глубин, символы, площадки вырезов и ширина лезвия. Различия размеров перечислены ниже."));
            lines.add(note);
        } else if (note.isEmpty()) lines.add(UiTranslations.t("В разработке. Карточка добавлена в основной каталог по исходной группе заготовки и совпадающим параметрам Xhorse/InstaCode."));
        else {
            lines.add(UiTranslations.t("В разработке. Связь добавлена по исходным записям каталогов. Различия параметров перечислены ниже."));
            lines.add(note);
        }
        // The last two lines are added for every series that is not a measured diagram.
        lines.add(UiTranslations.t(verified ? "Показана исходная схема InstaCode. Совместимость заготовки и применимость к конкретному автомобилю требуют отдельной проверки." : "Показана исходная геометрия InstaCode. Полная геометрия Xhorse и применимость к конкретному автомобилю требуют проверки."));
        lines.add(UiTranslations.t("Доступен ручной ввод нарезки. Заводская кодовая серия для этой привязки не перенесена."));
        return String.join("\n", lines);
    }
}
