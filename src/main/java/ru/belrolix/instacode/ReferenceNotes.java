/*
 * Collects the note texts shown for a card or a key series. Each note is read by id from a notes
 * table with LanguageID 1 and normalised. It is then swapped for a stored translation when that
 * translation's source still matches, or stripped of HTML otherwise. It is added unless an item
 * with the same title and text is already present. series gathers the card notes first, then the
 * series and cutting-rule notes, then descriptions from the vehicle-link, Chinese catalogue and
 * GCC sources.
 */
package ru.belrolix.instacode;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ReferenceNotes {
    static final class Item {
        final String title, text, table;
        final int id;
        final boolean translated;
        Item(String title, String text, String table, int id, boolean translated) {
            // Title and text pass through UiText.hyphens here, so the duplicate check in add
            // compares the processed strings.
            this.title = UiText.hyphens(title); this.text = UiText.hyphens(text);
            this.table = table; this.id = id; this.translated = translated;
        }
    }

    static String canonical(String text) {
        // Example: "a\r\nb\r" becomes "a\nb\n" and then, after trimming, "a\nb".
        return text.replace("\r\n", "\n").replace('\r', '\n').trim();
    }

    static Item translate(String title, String table, int id, String original) {
        original = canonical(original);
        // Translations are keyed by table and id; element 0 is the source text they were made
        // from, and element 1 is the translation.
        String[] known = ReferenceNotesRu.TEXT.get(table + ":" + id);
        // A translation is used only outside English mode and only while its stored source equals
        // the current note exactly.
        boolean translated = !UiTranslations.english && known != null && known[0].equals(original);
        String text = translated ? known[1] : original;
        // Untranslated notes that contain something that looks like a tag are converted from HTML
        // to plain text.
        if (!translated && original.matches("(?s).*<[^>]+>.*"))
            text = Html.fromHtml(original, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        return new Item(title, text, table, id, translated);
    }

    static void add(ReferenceDb db, List<Item> out, String title, String table, String idColumn, int id) {
        // Ids of zero or below mean there is no note.
        if (id <= 0) return;
        String text = ReferenceDb.str(db.one("SELECT Notes FROM " + table +
                " WHERE " + idColumn + "=? AND LanguageID=1", String.valueOf(id)), "Notes");
        // Blank notes are skipped.
        if (!text.trim().isEmpty()) {
            Item item = translate(title, table, id, text);
            for (Item existing : out)
                if (existing.title.equals(item.title) && existing.text.equals(item.text)) return;
            out.add(item);
        }
    }

    static List<Item> card(ReferenceDb db, int cardID) {
        List<Item> out = new ArrayList<>();
        add(db, out, UiTranslations.t("К карточке"), "ICCntLoc", "CardNoteID",
                ReferenceDb.num(db.one("SELECT CardNoteID FROM ICCrd WHERE CardID=?",
                        String.valueOf(cardID)), "CardNoteID"));
        return out;
    }

    static List<Item> series(ReferenceDb db, int seriesID) {
        return series(db, seriesID, null);
    }

    static List<Item> series(ReferenceDb db, int seriesID, VehicleCatalog.Selection vehicle) {
        List<Item> out = new ArrayList<>();
        ReferenceDb.Entry selected = db.entry(seriesID);
        // A missing or protected series yields no notes at all, not even the card's notes.
        if (selected == null || selected.protectedData) return out;
        Map<String,String> series = db.one("SELECT * FROM ICSer WHERE SeriesID=?", String.valueOf(seriesID));
        out.addAll(card(db, ReferenceDb.num(series, "CardID")));
        add(db, out, UiTranslations.t("К серии"), "ICSntLoc", "SeriesNoteID",
                ReferenceDb.num(series, "SeriesNoteID"));
        add(db, out, UiTranslations.t("Правила нарезки"), "ICSmaLoc", "SeriesManufacturingID",
                ReferenceDb.num(series, "SeriesManufacturingID"));
        // Vehicle link descriptions are looked up only when db.chineseAutos is set; items added
        // directly here skip the duplicate check.
        String observed = db.chineseAutos
                ? db.verifiedVehicleLinks.description(seriesID, vehicle) : "";
        if (!observed.isEmpty()) out.add(new Item(UiTranslations.t(
                "Проверенные привязки InstaCode"), observed,
                "verified_vehicle_links", seriesID, true));
        String chinese = ChineseCatalog.description(db, seriesID, vehicle);
        if (!chinese.isEmpty()) out.add(new Item(UiTranslations.t(
                "Китайские авто - в разработке"), chinese,
                "chinese_catalog", seriesID, true));
        if (db.additions != null) {
            String gcc = db.additions.gcc(seriesID, vehicle);
            if (!gcc.isEmpty()) out.add(new Item("Xhorse / GCC", gcc,
                    "gcc_annotations", seriesID, true));
        }
        return out;
    }
}
