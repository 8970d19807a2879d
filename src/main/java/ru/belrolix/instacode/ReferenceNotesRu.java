package ru.belrolix.instacode;

import java.util.HashMap;
import java.util.Map;

/**
 * Russian text for the notes of the bundled reference, keyed "<table>:<id>". Each value holds the
 * exact English note as stored (after ReferenceNotes.canonical) and its translation; a note whose
 * text no longer equals the stored source is shown untranslated.
 */
final class ReferenceNotesRu {
    static final Map<String, String[]> TEXT = new HashMap<>();

    static {
        TEXT.put("ICCntLoc:1", new String[]{
                "Position 1 is next to the shoulder. Depths are measured from the back of the blade.",
                "Позиция 1 - у плеча ключа. Глубины отсчитываются от спинки лезвия."});
        TEXT.put("ICCntLoc:2", new String[]{
                "Both sides use the same depth scale.",
                "Обе стороны режутся по одной шкале глубин."});
        TEXT.put("ICSntLoc:1", new String[]{
                "The code is stamped on the ignition lock housing.",
                "Код выбит на корпусе замка зажигания."});
        TEXT.put("ICSntLoc:2", new String[]{
                "The code is on a tag supplied with the vehicle.",
                "Код указан на бирке, которая прилагается к автомобилю."});
        TEXT.put("ICSmaLoc:1", new String[]{
                "Cut the shallow positions first.",
                "Сначала режьте неглубокие позиции."});
        TEXT.put("ICSmaLoc:2", new String[]{
                "Rows B and C follow from row A.",
                "Ряды B и C выводятся из ряда A."});
    }
}
