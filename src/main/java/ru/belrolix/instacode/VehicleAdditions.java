/*
 * Decides whether an attached key catalog may be used, then reads brand aliases, model aliases and
 * GCC numbers from it. The constructor accepts the catalog only if its metadata names the expected
 * format and its stored SHA-256 equals the hash of the reference database file. The result is kept
 * in ready, and every other method returns nothing while it is false. enrich fills a
 * VehicleCatalog's alias maps. gcc first calls allowed to check that the series has a vehicle
 * matching the selection, then builds text lines from the two queries.
 */
package ru.belrolix.instacode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class VehicleAdditions {
    /**
     * Lists card annotations for one released, password-free series whose card agrees with the
     * guard row on card number, key type, alignment and at least one blade width.
     */
    static final String CARD_SQL = "SELECT DISTINCT a.number AS GccNumber,a.source_name AS GccSourceName,a.status AS GccStatus,a.source AS GccSource FROM key_catalog.gcc_card_annotation a\n    JOIN key_catalog.va_gcc_guard g ON g.card_id=a.card_id AND g.number=a.number AND g.ic_card_number=a.ic_card_number\n    JOIN ICSer s ON s.CardID=a.card_id JOIN ICCrd c ON c.CardID=s.CardID\n    WHERE s.SeriesID=? AND coalesce(s.NotReleased,0)=0 AND coalesce(s.NeedPassword,0)=0\n      AND c.ICCardNumber=g.ic_card_number AND c.KeyType=g.key_type AND CAST(c.KeyAlignment AS INTEGER)=g.alignment\n      AND EXISTS(SELECT 1 FROM ICCax ax WHERE ax.CardID=c.CardID AND ax.BladeWidth=g.width_raw)\n    ORDER BY a.number";
    /**
     * Lists reviewed profile aliases reached through confirmed blanks for one series. Blanks with
     * a conflict and aliases rejected for that blank name are left out. The vehicle columns are
     * returned so each row can be filtered by the selection.
     */
    static final String PROFILE_SQL = "SELECT DISTINCT a.number AS GccNumber,a.designation AS GccDesignation,a.authority AS GccAuthority,x.ManufacturerID AS ManufacturerID,x.ModelID AS ModelID,x.SubModelID AS SubModelID,x.YearStart AS YearStart,x.YearFinish AS YearFinish\n    FROM key_catalog.gcc_reviewed_profile_alias a\n    JOIN key_catalog.catalog_blank b ON b.profile_id=a.target_profile_id AND b.status='confirmed'\n    JOIN key_catalog.source_record sr ON sr.blank_id=b.id\n    JOIN ICKey k ON k.KeyBlankID=sr.source_key_id AND k.KeyBlankGroupID=sr.group_id\n      AND k.KeyBlankManufacturerID=sr.manufacturer_id AND k.KeyBlankName=sr.original_value\n    JOIN ICSkb kb ON kb.KeyBlankGroupID=k.KeyBlankGroupID JOIN ICSer s ON s.SeriesID=kb.SeriesID\n    JOIN ICSmf x ON x.SeriesManufacturerID=kb.SeriesManufacturerID AND x.SeriesID=kb.SeriesID\n    WHERE s.SeriesID=? AND coalesce(s.NotReleased,0)=0 AND coalesce(s.NeedPassword,0)=0\n      AND NOT EXISTS(SELECT 1 FROM key_catalog.conflict cf WHERE cf.source_key_id=k.KeyBlankID)\n      AND NOT EXISTS(SELECT 1 FROM key_catalog.gcc_review r WHERE r.decision='rejected' AND r.number=a.number AND upper(r.designation)=upper(k.KeyBlankName))\n      AND 1=1\n    ORDER BY a.number";

    final ReferenceDb ref;
    /**
     * Static one-entry cache shared by all instances, holding the identity of the last file hashed
     * and its hash.
     */
    private static String cachedIdentity = "";
    private static String cachedHash = "";
    final boolean ready;

    /**
     * Any exception while reading the metadata or hashing the file leaves ready false.
     */
    VehicleAdditions(ReferenceDb reference) {
        ref = reference;
        boolean valid = false;
        if (reference.blankCatalogAttached) {
            try {
                Map<String, String> meta = new HashMap<>();
                for (Map<String, String> row : reference.rows("SELECT key,value FROM key_catalog.va_metadata")) meta.put(row.get("key"), row.get("value"));
                File file = new File(ref.db.getPath());
                valid = "klyuchograf-vehicle-names-gcc-preparation-1".equals(meta.get("format")) && hash(file).equals(meta.get("reference_sha256"));
            } catch (Exception ignored) { }
        }
        ready = valid;
    }

    /**
     * Synchronized because it reads and writes the static cache. The identity joins path,
     * modification time and length, so an unchanged file is not read again.
     */
    static synchronized String hash(File file) throws Exception {
        String identity = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length();
        if (identity.equals(cachedIdentity)) return cachedHash;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) { byte[] bytes = new byte[1 << 16]; int n; while ((n = in.read(bytes)) != -1) digest.update(bytes, 0, n); }
        // Masking with 255 gives 0..255, written as two lowercase hex digits, so the result is 64
        // characters long.
        StringBuilder hex = new StringBuilder(); for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255)); cachedIdentity = identity; return cachedHash = hex.toString();
    }

    void enrich(VehicleCatalog catalog) {
        if (!ready) return;
        // Clearing first means a repeated call replaces the aliases instead of adding duplicates.
        catalog.brandAliases.clear(); catalog.modelAliases.clear();
        Set<Integer> brands = new HashSet<>(), series = new HashSet<>();
        for (VehicleCatalog.Vehicle v : catalog.vehicles) { brands.add(v.brand); series.add(v.series); }
        for (Map<String, String> row : ref.rows("SELECT DISTINCT m.ManufacturerID AS TargetBrand,a.value AS SearchAlias FROM key_catalog.va_ic_manufacturer v JOIN ICMfg m ON m.ManufacturerID=v.manufacturer_id AND m.Manufacturer=v.source_name JOIN key_catalog.va_brand_search_alias a ON a.entity_id=v.entity_id")) {
            // Only brands that appear among the catalog's vehicles get aliases.
            int brand = ReferenceDb.num(row, "TargetBrand"); if (brands.contains(brand)) catalog.brandAliases.computeIfAbsent(brand, k -> new ArrayList<>()).add(row.get("SearchAlias"));
        }
        // Keyed by SeriesManufacturerID, so a later row with the same key overwrites an earlier
        // one.
        Map<Integer, Map<String, String>> confirmed = new HashMap<>();
        for (Map<String, String> row : ref.verifiedVehicleLinks.confirmed) {
            ReferenceDb.Entry entry = ref.entry(ReferenceDb.num(row, "SeriesID"));
            // Links for protected entries, or for series with no vehicle in the catalog, are
            // skipped.
            if (entry != null && !entry.protectedData && series.contains(entry.series.id)) confirmed.put(ReferenceDb.num(row, "SeriesManufacturerID"), row);
        }
        for (Map<String, String> alias : ref.rows("SELECT * FROM key_catalog.va_ic_model_alias")) {
            Map<String, String> link = confirmed.get(ReferenceDb.num(alias, "series_manufacturer_id")); if (link == null) continue;
            Map<String, String> expected = ref.one("SELECT snapshot_json FROM key_catalog.va_ic_link WHERE series_manufacturer_id=?", link.get("SeriesManufacturerID"));
            // The alias is only taken when the stored link snapshot still matches the confirmed link
            try { JSONObject json = new JSONObject(expected.get("snapshot_json")); boolean same = true; for (String field : VerifiedVehicleLinks.FIELDS) if (!VerifiedVehicleLinks.value(link, field).equals(json.optString(field, ""))) { same = false; break; } if (!same) continue; }
            catch (JSONException ex) { continue; }
            // The key has the form brand:model, for example 12:345, the same form
            // VehicleCatalog.options uses to look up model aliases.
            String key = ReferenceDb.num(link, "ManufacturerID") + ":" + ReferenceDb.num(link, "ModelID");
            catalog.modelAliases.computeIfAbsent(key, k -> new ArrayList<>()).add(alias.get("value"));
        }
    }

    /**
     * A null selection accepts any vehicle of the series; otherwise at least one vehicle must
     * match on all four levels.
     */
    boolean allowed(int series, VehicleCatalog.Selection selection) {
        ReferenceDb.Entry entry = ref.entry(series);
        if (!ready || entry == null || entry.protectedData) return false;
        for (VehicleCatalog.Vehicle v : ref.vehicles.vehicles) if (v.series == series && (selection == null || ref.vehicles.matches(v, selection, 3))) return true;
        return false;
    }

    String gcc(int series, VehicleCatalog.Selection selection) {
        if (!allowed(series, selection)) return "";
        // Insertion order keeps card lines before profile lines and drops repeated lines.
        Set<String> lines = new LinkedHashSet<>();
        for (Map<String, String> row : ref.rows(CARD_SQL, String.valueOf(series))) lines.add("GCC " + row.get("GccNumber") + " - " + row.get("GccSourceName") + " - " + UiTranslations.t("обозначение источника"));
        for (Map<String, String> row : ref.rows(PROFILE_SQL, String.valueOf(series))) {
            // Builds a temporary Vehicle from the row so the catalog's matches method can filter
            // it like a real vehicle.
            VehicleCatalog.Vehicle v = new VehicleCatalog.Vehicle(); v.brand = ReferenceDb.num(row, "ManufacturerID"); v.model = ReferenceDb.num(row, "ModelID"); v.generation = ReferenceDb.num(row, "SubModelID"); v.start = ReferenceDb.num(row, "YearStart"); v.end = ReferenceDb.num(row, "YearFinish");
            if (selection != null && !ref.vehicles.matches(v, selection, 3)) continue;
            lines.add(row.get("GccDesignation") + ": GCC " + row.get("GccNumber") + " - " + UiTranslations.t("подтверждено для профиля"));
        }
        // Returning early means the closing notice is never shown without any GCC lines.
        if (lines.isEmpty()) return "";
        lines.add(UiTranslations.t("Номер GCC не является кодом нарезки и не подтверждает совместимость всех заготовок карточки."));
        return String.join("\n", lines);
    }
}
