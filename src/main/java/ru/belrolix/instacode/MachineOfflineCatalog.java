/*
 * Reads a zipped offline catalog fully into memory, keeping the parsed JSON manifest and a map of
 * card files keyed by entry path. Entry names, sizes and duplicates are checked while the stream
 * is read, so construction either fails with an IOException or leaves a complete catalog.
 * candidates filters the manifest's card rows against a cut job, machine model and firmware, and
 * wraps each match in an Entry. Entry is an inner class: data reads the outer files map and checks
 * the card's SHA-256, and verify compares a machine-reported card with the row's fields.
 */
package ru.belrolix.instacode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.belrolix.xhorse.XhorseCard;
import ru.belrolix.xhorse.XhorseModel;

/** Parsed offline Xhorse catalog. The zip and manifest are bounded, closed, and checked before use. */
final class MachineOfflineCatalog {
    /**
     * Applies only to card files, after each is read; catalog.json is limited only by the
     * per-entry buffer cap below.
     */
    private static final int MAX_ENTRY_BYTES = 16000;
    /**
     * Compared against the running total of decompressed bytes across all entries, not one entry.
     */
    private static final int MAX_ZIP_BYTES = 4000000;
    /**
     * Caps one entry's buffer; for example, a buffer holding 1,998,000 bytes plus a 4096-byte read
     * reaches 2,002,096 and throws before anything is written.
     */
    private static final int MAX_EXPANDED_BYTES = 2000000;
    private final JSONObject manifest;
    /**
     * Keys are full entry names such as "cards/" plus 64 lowercase hex digits, and Entry.data
     * looks them up by that digest.
     */
    private final Map<String, byte[]> files = new HashMap<>();

    MachineOfflineCatalog(InputStream zippedInput) throws IOException {
        byte[] catalog = null;
        int expanded = 0;
        try (ZipInputStream zip = new ZipInputStream(zippedInput)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Any other name fails the whole load, including directory entries.
                if (!name.equals("catalog.json") && !name.matches("cards/[0-9a-f]{64}")) {
                    throw new IOException("Неверный состав базы Xhorse");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int read;
                while ((read = zip.read(buffer)) != -1) {
                    expanded += read;
                    if (expanded > MAX_ZIP_BYTES || bytes.size() + read > MAX_EXPANDED_BYTES) throw new IOException("Слишком большая база Xhorse");
                    bytes.write(buffer, 0, read);
                }
                byte[] value = bytes.toByteArray();
                if (name.equals("catalog.json")) {
                    if (catalog != null) throw new IOException("Повтор каталога");
                    catalog = value;
                } else if (value.length < 16 || value.length > MAX_ENTRY_BYTES || files.put(name, value) != null) {
                    throw new IOException("Неверный файл карточки");
                }
            }
        }
        try {
            // A zip without catalog.json leaves catalog null, so requireNonNull raises the
            // NullPointerException caught below and it is reported as an unreadable catalog.
            manifest = new JSONObject(new String(Objects.requireNonNull(catalog), StandardCharsets.UTF_8));
            if (manifest.getInt("format") != 1) throw new JSONException("format");
        } catch (JSONException | NullPointerException ex) {
            throw new IOException("Не удалось прочитать базу Xhorse", ex);
        }
    }

    List<Entry> candidates(MachineCutJob job, XhorseModel model, String firmware) throws IOException {
        try {
            // A model whose prefix is absent from "models" gets no candidates at all and fails
            // with a message asking for an original file.
            String family = manifest.getJSONObject("models").optString(model.prefix, "");
            if (family.isEmpty()) throw new IOException("Для этой модели пока нет подтверждённого пакета базы. Выберите оригинальный файл Xhorse");
            List<Entry> result = new ArrayList<>();
            JSONArray cards = manifest.getJSONArray("cards");
            for (int index = 0; index < cards.length(); index++) {
                JSONObject row = cards.getJSONObject(index);
                if (!family.equals(row.getString("family")) || row.getInt("type") != job.type ||
                        row.getInt("alignment") != job.alignment || row.getInt("axes") != job.axes.size()) continue;
                boolean series = false; JSONArray allowedSeries = row.getJSONArray("series");
                for (int i = 0; i < allowedSeries.length(); i++) if (allowedSeries.getInt(i) == job.series) series = true;
                if (!series) continue;
                if (row.getInt("fixture") == 3 && !supportsM5(model, firmware)) continue;
                // Limit -1 keeps trailing empty parts, so "9-" gives two parts and parseInt("")
                // throws NumberFormatException, which is caught below as an
                // IllegalArgumentException. For "9-10", a two-axis job matches only if its axes
                // have NoOfCuts 9 and 10.
                String[] counts = row.getString("cuts").split("-", -1);
                if (counts.length != job.axes.size()) continue;
                boolean ok = true;
                for (int axis = 0; axis < counts.length; axis++) {
                    Map<String, String> profile = job.axes.get(axis);
                    if (Integer.parseInt(counts[axis]) != MachineCutJob.number(profile, "NoOfCuts")) ok = false;
                    for (String[] pair : new String[][] {{"width", "BladeWidth"}, {"length", "BladeLength"}, {"thickness", "BladeThickness"}}) {
                        int expected = row.getInt(pair[0]); String actual = MachineCutJob.value(profile, pair[1]);
                        // A zero or negative manifest value, or a blank profile value, skips that
                        // dimension instead of rejecting the row.
                        if (expected > 0 && !actual.isEmpty() && expected != MachineCutJob.integer(actual)) ok = false;
                    }
                }
                if (ok) result.add(new Entry(row));
            }
            return result;
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException("Повреждены связи карточек в базе Xhorse", ex);
        }
    }

    /**
     * Firmware must be strictly newer than the listed version; PANDA_KM08 never supports M5, and
     * any unlisted model always does.
     */
    static boolean supportsM5(XhorseModel model, String firmware) {
        switch (model) {
            case XC_MINI_KM02:
            case XC_MINI_KM03: return greater(firmware, "6.6.2");
            case MINI_PLUS_KM04:
            case MINI_PLUS_KM05: return greater(firmware, "3.6.2");
            case DOLPHIN_KM06: return greater(firmware, "1.6.3");
            case PANDA_KM08: return false;
            default: return true;
        }
    }

    private static boolean greater(String actual, String boundary) {
        if (actual == null) return false;
        // "V6.6.3(beta)" becomes ["6","6","6.3"] after removing V and cutting at the first
        // bracket, that is ["6","6","3"]; against "6.6.2" the third part 3 > 2 returns true.
        String[] left = actual.replace("V", "").replace("v", "").split("[\\(\\[\\{]", 2)[0].split("\\.");
        String[] right = boundary.split("\\.");
        try {
            for (int i = 0; i < Math.min(left.length, right.length); i++) {
                int a = Integer.parseInt(left[i]), b = Integer.parseInt(right[i]);
                if (a != b) return a > b;
            }
            return false;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    final class Entry {
        final int id, fixture, vice, side, anchor, type, alignment, axes;
        final String family, name, digest;
        Entry(JSONObject row) throws JSONException {
            id = row.getInt("id"); fixture = row.getInt("fixture"); vice = row.getInt("vice"); side = row.getInt("side");
            anchor = row.getInt("anchor"); type = row.getInt("type"); alignment = row.getInt("alignment");
            axes = row.getInt("axes"); digest = row.getString("blob"); family = row.getString("family");
            JSONArray list = row.getJSONArray("names"); List<String> labels = new ArrayList<>();
            for (int i = 0; i < Math.min(list.length(), 3); i++) labels.add(list.getString(i));
            // Shows at most three names, an ellipsis when more exist, the id, and fixture 3 as M5,
            // 2 as PANDA, anything else as M1/M4.
            name = String.join(", ", labels) + (list.length() > 3 ? "…" : "") + " - Xhorse " + id + "\n" +
                    (fixture == 3 ? "M5" : fixture == 2 ? "PANDA" : "M1/M4") + " - зажим " + vice +
                    ", сторона " + side + ", упор " + anchor;
        }
        byte[] data() throws IOException {
            byte[] value = files.get("cards/" + digest);
            if (value == null) throw new IOException("В базе нет файла выбранной карточки");
            try {
                byte[] actual = MessageDigest.getInstance("SHA-256").digest(value); StringBuilder hex = new StringBuilder();
                // Masking and %02x give two lowercase digits per byte, the same form the
                // entry-name pattern requires.
                for (byte x : actual) hex.append(String.format(Locale.ROOT, "%02x", x & 0xff));
                if (!hex.toString().equals(digest)) throw new IOException("Контрольная сумма файла Xhorse не совпала");
            } catch (NoSuchAlgorithmException ex) { throw new IOException(ex); }
            // Returns a copy so callers cannot alter the bytes kept in files.
            return value.clone();
        }
        void verify(XhorseCard card) {
            // Any one differing field rejects the machine's answer; family and fixture are not
            // part of this check.
            if (card.keyId != id || card.vice != vice || card.viceSide != side || card.anchor != anchor ||
                    card.type != type || card.alignment != alignment || card.axisCount != axes)
                throw new IllegalArgumentException("Ответ станка не совпал с выбранной карточкой и зажимом Xhorse");
        }
    }
}
