/*
 * Turns lock-location descriptions from the key-cutting data into display text for the current UI
 * language. A static table maps each known English description to a hand-written Russian phrase.
 * The table is filled once when the class initialises, and afterwards display() only reads it.
 * display() first checks the UiTranslations.english flag. In English mode it skips the table and
 * returns the source text through UiText.hyphens; in Russian mode an exact-match lookup returns
 * either the stored phrase or the source text behind a Russian prefix. Null or empty input gives a
 * fixed "not specified" message in both modes.
 */
package ru.belrolix.instacode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state and is package-private and final, so callers use only the static
 * display() method. The translation table lives in a static field, so every caller shares the same
 * entries for the life of the class loader.
 */
final class WaferDescriptions {
    /**
     * Maps an exact English description to its Russian phrase. It is private, it is written only
     * by the static initializer below, and display() only reads it, so the entries never change
     * after class initialisation. Lookup relies on String equals and hashCode, so keys must match
     * the incoming text character for character, including case, commas, brackets and spaces. If a
     * key were put twice, HashMap keeps only the later value, and the earlier translation would be
     * lost without any error.
     */
    private static final Map<String, String> RU = new HashMap<>();

    static {
        // Dimple-card keys differ only by the trailing card number, and each value repeats that
        // same number. An unlisted card number falls through to the prefixed fallback in display()
        // rather than matching a similar key.
        RU.put("Dimple Card: 1251", "Лунки - карточка InstaCode 1251");
        // Russian values leave out the English "Auto" prefix and put the make first, then the year
        // range and the locks. "2003+" becomes a "from 2003" phrase. The wafer letters A and B are
        // kept as Latin letters so they still match the letters printed on the cards.
        RU.put("Auto VAG 2003+ - Ignition, A+B door wafers, (Glovebox 5-7)", "VAG с 2003 г. - зажигание; двери: пластины A и B; бардачок: позиции 5-7");
        RU.put("Dimple Card: 823", "Лунки - карточка InstaCode 823");
        RU.put("Dimple Card: 1066", "Лунки - карточка InstaCode 1066");
        RU.put("Dimple Card: 1152", "Лунки - карточка InstaCode 1152");
        RU.put("Dimple Card: 1155", "Лунки - карточка InstaCode 1155");
        RU.put("Dimple Card: 1177", "Лунки - карточка InstaCode 1177");
        RU.put("Dimple Card: 1178", "Лунки - карточка InstaCode 1178");
        RU.put("Dimple Card: 1208", "Лунки - карточка InstaCode 1208");
        RU.put("Dimple Card: 1214", "Лунки - карточка InstaCode 1214");
        RU.put("Dimple Card: 1246", "Лунки - карточка InstaCode 1246");
        RU.put("Dimple Card: 1250", "Лунки - карточка InstaCode 1250");
        RU.put("Dimple Card: 1262", "Лунки - карточка InstaCode 1262");
        RU.put("Dimple Card: 1278", "Лунки - карточка InstaCode 1278");
        RU.put("Dimple Card: 1279", "Лунки - карточка InstaCode 1279");
        RU.put("Dimple Card: 1281", "Лунки - карточка InstaCode 1281");
        RU.put("Auto 8 Cuts - Ignition, Doors, (Glove Box Last 4)", "8 позиций нарезки - зажигание, двери; бардачок: последние 4 позиции");
        // Rows for a named key profile keep the profile code (HON60AP, HON66) unchanged, so the
        // Russian text still shows the code that appears in the catalogue.
        RU.put("Auto Honda Legend HON60AP", "Honda Legend - HON60AP");
        RU.put("Auto Honda HON66 - US", "Honda - HON66 - рынок США");
        RU.put("Auto Honda HON66 - Asian Imports", "Honda - HON66 - импорт из Азии");
        RU.put("Auto VAG HU49 - Card 69 (Sil 49)", "VAG - HU49 - карточка InstaCode 69, карточка Silca 49");
        RU.put("Auto VAG HU49 - Card 132 (Sil 50)", "VAG - HU49 - карточка InstaCode 132, карточка Silca 50");
        RU.put("Auto 6 Cuts - Doors, Boot (Ignition - First 5)", "6 позиций нарезки - двери, багажник; зажигание: первые 5 позиций");
        RU.put("Auto 9 Cuts - Ignition, Doors, Boot", "9 позиций нарезки - зажигание, двери, багажник");
        RU.put("Auto 5-5 Cuts - Doors, Boot", "Позиции нарезки по осям: 5 + 5 - двери, багажник");
        RU.put("Auto 5 Cuts - Doors, Boot", "5 позиций нарезки - двери, багажник");
        RU.put("Auto 6 Cuts - Ignition", "6 позиций нарезки - зажигание");
        RU.put("Auto 5 Cuts - Ignition", "5 позиций нарезки - зажигание");
        RU.put("Auto 6 Cuts - Doors, Boot", "6 позиций нарезки - двери, багажник");
        RU.put("Auto 6 Cuts - Ignition, Door, Boot", "6 позиций нарезки - зажигание, двери, багажник");
        RU.put("Auto 5 Cuts - Ignition, Doors, Boot", "5 позиций нарезки - зажигание, двери, багажник");
        RU.put("Auto 8 Cuts - Boot, (Glove Box - Last 5)", "8 позиций нарезки - багажник; бардачок: последние 5 позиций");
        RU.put("Auto 7 Cuts - Ignition, Doors", "7 позиций нарезки - зажигание, двери");
        RU.put("Auto 8 Cuts - Ignition, Doors", "8 позиций нарезки - зажигание, двери");
        RU.put("Auto 8 Cuts - Ignition, Doors, (Glove Box cuts 5,6,7)", "8 позиций нарезки - зажигание, двери; бардачок: позиции 5, 6, 7");
        RU.put("Auto 6-6 Cuts - BMW", "Позиции нарезки по осям: 6 + 6 - BMW");
        RU.put("Auto BMW Dimple - Ignition, Doors, Boot", "BMW - лунки - зажигание, двери, багажник");
        RU.put("Auto 11 Cuts - BMW", "11 позиций нарезки - BMW");
        // Bracketed groups in a key become clauses separated by semicolons in the value, each
        // naming its locks and then a colon and the position range. Here "(Doors, Boot, Glove Box
        // - First 7)" becomes one clause listing three locks before "first 7 positions". The
        // ignition has no bracket and no range, so it stays a plain item before the first
        // semicolon.
        RU.put("Auto 10 cuts - Ignition, (Doors, Boot, Glove Box - First 7)", "10 позиций нарезки - зажигание; двери, багажник, бардачок: первые 7 позиций");
        RU.put("Auto 5 Cuts - Ignition, Doors", "5 позиций нарезки - зажигание, двери");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot - Last 5), (Glove Box - Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: последние 5 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot - 3 to 9), (Glove Box - Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: 3-9; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors 3 to 7), (Boot 4 to 8), (Glove Box - Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: 3-7; багажник: 4-8; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors 3 to 9), (Boot - Last 7), (Glove Box - Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: 3-9; багажник: последние 7 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 9)", "10 позиций нарезки - зажигание: первые 9 позиций");
        RU.put("Auto 10 cuts - (Doors, Boot - Last 5), (Glove Box - Last 4)", "10 позиций нарезки - двери, багажник: последние 5 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 7), (Doors, Boot - Last 7), (Glove Box - Last 4)", "10 позиций нарезки - зажигание: первые 7 позиций; двери, багажник: последние 7 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition, Doors, Boot - Cuts 3 to 9), (Glove Box - Last 4)", "10 позиций нарезки - зажигание, двери, багажник: позиции 3-9; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot - Last 7), (Glove Box - Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: последние 7 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot 4 to 9), (Glove Box - Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: 4-9; бардачок: последние 4 позиции");
        RU.put("Auto 6 Cuts - Boot", "6 позиций нарезки - багажник");
        RU.put("Auto 6 Cuts - Doors, Boot, (Glove Box Last 4)", "6 позиций нарезки - двери, багажник; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 8), (Doors Last 8)", "10 позиций нарезки - зажигание: первые 8 позиций; двери: последние 8 позиций");
        RU.put("Auto 10 cuts - Ignition, (Doors - First 8), (Boot - Cuts 4 to 8)", "10 позиций нарезки - зажигание; двери: первые 8 позиций; багажник: позиции 4-8");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot - 3 to 9)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: 3-9");
        // "Tyre" is rendered as the spare-wheel lock. The range "5 to 9" is kept as "5-9", in the
        // same clause order as the key.
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot Last 5), (Tyre 5 to 9), (Glove Box Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: последние 5 позиций; запасное колесо: 5-9; бардачок: последние 4 позиции");
        RU.put("Auto 8 Cuts - Ignition, Doors, Boot", "8 позиций нарезки - зажигание, двери, багажник");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot Last 5), (Tyre, Glove Box Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: последние 5 позиций; запасное колесо, бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors Last 5), (Boot 3 to 7), (Glove Box Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: последние 5 позиций; багажник: 3-7; бардачок: последние 4 позиции");
        RU.put("Auto 8 Cuts - Ignition, (Door, Boot Last 7)", "8 позиций нарезки - зажигание; двери, багажник: последние 7 позиций");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors Last 5), (Tyre 5 to 9)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: последние 5 позиций; запасное колесо: 5-9");
        RU.put("Auto 10 cuts - (Ignition Last 9), (Doors 3 to 9), (Glove Box Last 4)", "10 позиций нарезки - зажигание: последние 9 позиций; двери: 3-9; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition Last 7), (Doors Last 8)", "10 позиций нарезки - зажигание: последние 7 позиций; двери: последние 8 позиций");
        RU.put("Auto 10 cuts - Ignition, (Doors - Last 8)", "10 позиций нарезки - зажигание; двери: последние 8 позиций");
        RU.put("Auto 8 Cuts - Ignition, Doors, Boot, (Glove Box Last 4)", "8 позиций нарезки - зажигание, двери, багажник; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors Last 5), (Glove Box Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: последние 5 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors 3 to 7), (Boot 4 to 8)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: 3-7; багажник: 4-8");
        RU.put("Auto 10 cuts - (Ignition First 8), (Doors, Boot Last 8), (Glove Box Last 4)", "10 позиций нарезки - зажигание: первые 8 позиций; двери, багажник: последние 8 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - Ignition, (Doors Boot First 8)", "10 позиций нарезки - зажигание; двери, багажник: первые 8 позиций");
        RU.put("Auto 6 Cuts - Ignition, Door", "6 позиций нарезки - зажигание, двери");
        RU.put("Auto 4 Cuts - Ignition, Door, Boot", "4 позиции нарезки - зажигание, двери, багажник");
        RU.put("Auto 7 Cuts - (Ignition First 6), (Doors 2 to 6), (Boot Last 5)", "7 позиций нарезки - зажигание: первые 6 позиций; двери: 2-6; багажник: последние 5 позиций");
        RU.put("Auto 7 Cuts - Ignition, (Doors First 5), (Boot Last 5)", "7 позиций нарезки - зажигание; двери: первые 5 позиций; багажник: последние 5 позиций");
        RU.put("Auto 10 cuts - (Ignition Last 9), (Doors, Boot Last 6)", "10 позиций нарезки - зажигание: последние 9 позиций; двери, багажник: последние 6 позиций");
        RU.put("Auto 10 cuts - Ignition, (Doors, Boot, Glove Box - First 9)", "10 позиций нарезки - зажигание; двери, багажник, бардачок: первые 9 позиций");
        RU.put("Auto 7 Cuts - Ignition, (Doors, Boot Last 5), (Glove Box Last 3)", "7 позиций нарезки - зажигание; двери, багажник: последние 5 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 7 Cuts - (Ignition First 6), (Doors First 5), (Boot Last 5), (Glove Box Last 3)", "7 позиций нарезки - зажигание: первые 6 позиций; двери: первые 5 позиций; багажник: последние 5 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 8 Cuts - Ignition, (Door, Boot Last 7), (Glove Box Last 4)", "8 позиций нарезки - зажигание; двери, багажник: последние 7 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 8 Cuts - Ignition, Doors, (Boot Last 7), (Glove Box Last 4)", "8 позиций нарезки - зажигание, двери; багажник: последние 7 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 7 Cuts - Ignition, Doors, Boot, (Glove Box Last 3)", "7 позиций нарезки - зажигание, двери, багажник; бардачок: последние 3 позиции");
        RU.put("Auto 8 Cuts - Ignition, Doors, Boot, (Glove Box Last 5)", "8 позиций нарезки - зажигание, двери, багажник; бардачок: последние 5 позиций");
        RU.put("Auto 8 Cuts - Ignition, (Door, Boot Last 7), (Glove Box Last 3)", "8 позиций нарезки - зажигание; двери, багажник: последние 7 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 7 Cuts - Ignition, Doors, Boot", "7 позиций нарезки - зажигание, двери, багажник");
        RU.put("Auto 5-5 Cuts - Ignition, Doors, Boot", "Позиции нарезки по осям: 5 + 5 - зажигание, двери, багажник");
        RU.put("Auto Cuts 4-5 Ignition, Doors", "Позиции нарезки по осям: 4 + 5 - зажигание, двери");
        RU.put("Auto 5 Cuts - Boot, (Glove Box Last 4)", "5 позиций нарезки - багажник; бардачок: последние 4 позиции");
        RU.put("Auto 8 Cuts - (Ignition First 7), (Door, Boot Last 7), (Glove Box Last 4)", "8 позиций нарезки - зажигание: первые 7 позиций; двери, багажник: последние 7 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 9 Cuts - Ignition", "9 позиций нарезки - зажигание");
        RU.put("Auto 5 Cuts - Boot, Glove Box", "5 позиций нарезки - багажник, бардачок");
        RU.put("Auto 6 Cuts - (Ignition First 5), (Door Last 5)", "6 позиций нарезки - зажигание: первые 5 позиций; двери: последние 5 позиций");
        RU.put("Auto 8 Cuts - (Ignition Last 7), (Door First 6)", "8 позиций нарезки - зажигание: последние 7 позиций; двери: первые 6 позиций");
        // "Old and Regular" describes two ignition variants rather than a position range, so the
        // value names the two variants and gives no numbers for that clause.
        RU.put("Auto 8 Cuts - (Ignition Old and Regular), (Door First 6), (Boot Last 6), (Glove Box Last 3)", "8 позиций нарезки - зажигание: ранний и обычный варианты; двери: первые 6 позиций; багажник: последние 6 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 10 cuts - (Ignition Last 6), (Doors First 6)", "10 позиций нарезки - зажигание: последние 6 позиций; двери: первые 6 позиций");
        RU.put("Auto 10 cuts - (Ignition First 8), (Doors Boot Last 8)", "10 позиций нарезки - зажигание: первые 8 позиций; двери, багажник: последние 8 позиций");
        RU.put("Auto 10 cuts - Ignition, Doors", "10 позиций нарезки - зажигание, двери");
        RU.put("Auto 10 cuts - (Ignition Last 6), (Doors, Boot 4 to 8)", "10 позиций нарезки - зажигание: последние 6 позиций; двери, багажник: 4-8");
        RU.put("Auto 5 Cuts - Boot, (Glove Box Last 3)", "5 позиций нарезки - багажник; бардачок: последние 3 позиции");
        RU.put("Auto 5 Cuts - Doors, (Glove Box Last 3)", "5 позиций нарезки - двери; бардачок: последние 3 позиции");
        RU.put("Auto 10 cuts - (Ignition Last 6), (Doors, Boot First 6)", "10 позиций нарезки - зажигание: последние 6 позиций; двери, багажник: первые 6 позиций");
        RU.put("Auto 8 Cuts - (Ignition Last 7), (Door First 6), (Boot Last 6), (Glove Box Last 3)", "8 позиций нарезки - зажигание: последние 7 позиций; двери: первые 6 позиций; багажник: последние 6 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 7 Cuts - Ignition, (Doors, Boot 3 to 6), (Glove Box Last 4)", "7 позиций нарезки - зажигание; двери, багажник: 3-6; бардачок: последние 4 позиции");
        RU.put("Auto 8 Cuts - (Ignition Last 7), (Door 2 to 7), (Boot Last 6), (Glove Box Last 4)", "8 позиций нарезки - зажигание: последние 7 позиций; двери: 2-7; багажник: последние 6 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 8 Cuts - Ignition, (Door, Boot First 7), (Glove Box Last 5)", "8 позиций нарезки - зажигание; двери, багажник: первые 7 позиций; бардачок: последние 5 позиций");
        // "Track A&B" keys refer to the two tracks of the key, and the value keeps the letters A
        // and B. Ford rows put the make first, then the tracks, then the cut count, which matches
        // the brand-first order used elsewhere.
        RU.put("Auto Ford Track A&B 10 cuts - Ignition, Doors", "Ford - дорожки A и B - 10 позиций нарезки - зажигание, двери");
        RU.put("Auto 10 cuts - Ignition, (Doors Boot First 8), (Glove Box Last 4)", "10 позиций нарезки - зажигание; двери, багажник: первые 8 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 11 Cuts Nissan Prox Ignition", "Nissan - 11 позиций нарезки - зажигание, бесконтактный ключ");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors 3 to 9), (Glove Box - Last 5)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: 3-9; бардачок: последние 5 позиций");
        RU.put("Auto 10 cuts - (Ignition First 6), (Doors Last 6)", "10 позиций нарезки - зажигание: первые 6 позиций; двери: последние 6 позиций");
        RU.put("Auto 5 Cuts - Doors", "5 позиций нарезки - двери");
        RU.put("Auto 8 Cuts Toyota Split Wafers Ignition, (Doors, Boot - Last 7), (Glove Box Last 4)", "Toyota - 8 позиций нарезки - раздельные пластины - зажигание; двери и багажник: последние 7 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - Ignition, (Doors Boot Last 8), (Glove Box Last 4)", "10 позиций нарезки - зажигание; двери, багажник: последние 8 позиций; бардачок: последние 4 позиции");
        // Per-side glove-box ranges such as "A=1-4 B=1-4" are copied into the value unchanged
        // after the glove-box label, because they are already in the numeric form used in the
        // Russian text.
        RU.put("Auto 5-5 Cuts - Ignition, Doors, Boot, (Glove Box A=1-4 B=1-4)", "Позиции нарезки по осям: 5 + 5 - зажигание, двери, багажник; бардачок: A=1-4, B=1-4");
        RU.put("Auto - TOY40 ES250", "TOY40 - ES250");
        RU.put("Auto - TOY40 Standard", "TOY40 - стандартный вариант");
        RU.put("Auto 8 Cuts - Ignition, Doors, Boot, (Glove Box cuts 5,6,7)", "8 позиций нарезки - зажигание, двери, багажник; бардачок: позиции 5, 6, 7");
        RU.put("Auto 7 Cuts - Ignition, Doors, Boot, (Glove Box Last 4)", "7 позиций нарезки - зажигание, двери, багажник; бардачок: последние 4 позиции");
        RU.put("Auto 8 Cuts - Ignition, (Door, Boot First 7)", "8 позиций нарезки - зажигание; двери, багажник: первые 7 позиций");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors Last 5)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: последние 5 позиций");
        RU.put("Auto 6 Cuts - Doors, Boot, (Glove 3 Options)", "6 позиций нарезки - двери, багажник; бардачок: 3 варианта");
        RU.put("Auto 5 Cuts - Doors, Boot, (Glove Box Last 4)", "5 позиций нарезки - двери, багажник; бардачок: последние 4 позиции");
        RU.put("Auto - Kia Amanti", "Kia Amanti");
        RU.put("Auto 5 Cuts - Boot", "5 позиций нарезки - багажник");
        RU.put("Auto 7 Cuts - Ignition, (Doors, Boot - 2 Options - 2, 4 to 7 or 1, 5 to 7)", "7 позиций нарезки - зажигание; двери и багажник: 2 варианта, позиции 2 и 4-7 либо 1 и 5-7");
        // This key contains two spaces before "First 6", so only source text with the same double
        // space matches it. Normalising the spaces in the key without doing the same to the
        // incoming text would make this row unreachable.
        RU.put("Auto 8 Cuts - (Ignition Last 7), (Front Door, Side Door, Rear Door  First 6)", "8 позиций нарезки - зажигание: последние 7 позиций; передние двери, боковая дверь, задняя дверь: первые 6 позиций");
        RU.put("Auto 10 cuts - Ignition, Doors, Boot, (Glove Box 4 to 8)", "10 позиций нарезки - зажигание, двери, багажник; бардачок: 4-8");
        RU.put("Auto - Mercedes 4 Track - No Alarm", "Mercedes - 4 дорожки - без сигнализации");
        RU.put("Auto 10 cuts - Ignition, (Doors, Boot - Cuts 2 to 8)", "10 позиций нарезки - зажигание; двери, багажник: позиции 2-8");
        RU.put("Auto 8 Cuts - Ignition, Doors, Boot, (Gas Cap Last 5)", "8 позиций нарезки - зажигание, двери, багажник; крышка топливного бака: последние 5 позиций");
        RU.put("Auto - MIT14 Standard", "MIT14 - стандартный вариант");
        RU.put("Auto 8 Cuts - Ignition, (Door Last 7)", "8 позиций нарезки - зажигание; двери: последние 7 позиций");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors 3 to 9)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: 3-9");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot Last 5), (Tyre Last 6)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: последние 5 позиций; запасное колесо: последние 6 позиций");
        RU.put("Auto 10 cuts - Ignition, Doors, Boot", "10 позиций нарезки - зажигание, двери, багажник");
        RU.put("Auto 5 Cuts - Glove Box", "5 позиций нарезки - бардачок");
        RU.put("Cylinder - BMB Furniture Lock", "Цилиндровый мебельный замок BMB");
        RU.put("Auto 10 cuts - Ignition, Boot, (Doors - 2 to 8)", "10 позиций нарезки - зажигание, багажник; двери: 2-8");
        RU.put("Auto - Porshe 928 With alarm", "Porsche 928 - с сигнализацией");
        RU.put("Auto - Porshe 928 without Alarm", "Porsche 928 - без сигнализации");
        RU.put("Auto - Porshe 928 with Alarm Card missing last 2 cuts", "Porsche 928 - с сигнализацией - в карточке нет последних 2 позиций нарезки");
        RU.put("Auto - Porshe 928 without Alarm Card missing last 2 cuts", "Porsche 928 - без сигнализации - в карточке нет последних 2 позиций нарезки");
        RU.put("Auto 10 cuts - Ignition, (Doors Boot Last 8)", "10 позиций нарезки - зажигание; двери, багажник: последние 8 позиций");
        RU.put("Auto 8 Cuts Toyota Split Wafers Ignition, Front, Sliding, Rear Doors, (Glove Box Last 4)", "Toyota - 8 позиций нарезки - раздельные пластины - зажигание, передние, сдвижные и задняя двери; бардачок: последние 4 позиции");
        RU.put("Auto - TOY40 Standard - Rear door", "TOY40 - стандартный вариант - задняя дверь");
        RU.put("Auto 8 Cuts - Ignition, (Door, Boot 2 to 7)", "8 позиций нарезки - зажигание; двери, багажник: 2-7");
        RU.put("Auto 8 Cuts Toyota Split Wafers Ignition, Front, Rear Door, (Glove Box Last 4)", "Toyota - 8 позиций нарезки - раздельные пластины - зажигание, передние и задняя двери; бардачок: последние 4 позиции");
        RU.put("Auto 8 Cuts - Ignition, (Front, Sliding, Rear Doors 2 to 7)", "8 позиций нарезки - зажигание; передние, сдвижные и задняя двери: позиции 2-7");
        RU.put("Auto 6 Cuts - Ignition, Doors, Boot, (Glove 3 Options)", "6 позиций нарезки - зажигание, двери, багажник; бардачок: 3 варианта");
        RU.put("Auto 7 Cuts - TOY46R - Ignition, Door, Boot", "7 позиций нарезки - TOY46R - зажигание, двери, багажник");
        RU.put("Auto - Door", "Двери");
        RU.put("Auto 5-5 Cuts - Driver's Door", "Позиции нарезки по осям: 5 + 5 - дверь водителя");
        RU.put("Auto 5-5 Cuts - Ignition, Doors, (Glove Box A=4-5 B=4-5)", "Позиции нарезки по осям: 5 + 5 - зажигание, двери; бардачок: A=4-5, B=4-5");
        RU.put("Auto 10 cuts - (Ignition 2 - 8), (Doors, Boot Last 8), (Glove Box Last 4)", "10 позиций нарезки - зажигание: 2-8; двери, багажник: последние 8 позиций; бардачок: последние 4 позиции");
        // The key starts with "Auto", but the value uses the motorcycle prefix and spells the make
        // Aprilia. The compact "A-1234; B-1234" is rewritten as the ranges A=1-4 and B=1-4 for the
        // fuel-tank and seat locks.
        RU.put("Auto - Aprilla, Ignition (Gas, Seat A-1234; B-1234)", "Мото Aprilia - зажигание; топливный бак и сиденье: A=1-4, B=1-4");
        RU.put("Auto Ford track A&B - Ignition, Doors, (Under seat tray - Last 5)", "Ford - дорожки A и B - зажигание, двери; отсек под сиденьем: последние 5 позиций");
        RU.put("Auto Honda HON66 - US - Prox Keys", "Honda - HON66 - рынок США - бесконтактные ключи");
        RU.put("Auto 10 cuts - Ignition, (Doors - Last 7)", "10 позиций нарезки - зажигание; двери: последние 7 позиций");
        RU.put("Auto 8 Cuts - Door", "8 позиций нарезки - двери");
        RU.put("Auto 10 cuts - (Ignition First 8), (Doors Last 8), (Fuel First 5)", "10 позиций нарезки - зажигание: первые 8 позиций; двери: последние 8 позиций; топливный бак: первые 5 позиций");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors - Last 7), (Glove Box - Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери: последние 7 позиций; бардачок: последние 4 позиции");
        // The value rewrites the key's lock-maker spelling and puts Volvo first. "diecast wafers -
        // All" becomes a phrase meaning cast wafers for all locks, with no position range.
        RU.put("Auto Nieman Volvo diecast wafers - All", "Volvo - Neiman - литые пластины - все замки");
        RU.put("Auto 10 cuts - (Driver's Doors only- Last 8)", "10 позиций нарезки - только дверь водителя: последние 8 позиций");
        RU.put("Auto - Door, Trunk, Glove box", "Двери, багажник, бардачок");
        RU.put("Auto 10 cuts - Ignition, (Driver's Door - Cuts 2 to 8)", "10 позиций нарезки - зажигание; дверь водителя: позиции 2-8");
        RU.put("Auto 8 Cuts Toyota Split Wafers Ignition, Doors, Boot,(Spare wheel last 6) (Glove Box Last 4)", "Toyota - 8 позиций нарезки - раздельные пластины - зажигание, двери, багажник; запасное колесо: последние 6 позиций; бардачок: последние 4 позиции");
        // "Bike" keys map to values that start with the Russian motorcycle prefix "Мото", and the
        // rest of the value follows the same count, lock and range pattern as the car rows. "Seat"
        // and "Helmet" are rendered as the seat lock and helmet lock, and "Steering" as the
        // steering lock.
        RU.put("Bike 6 Cuts - Ignition, Seat, Gas", "Мото - 6 позиций нарезки - зажигание, замок сиденья, топливный бак");
        RU.put("Bike 5 Cuts - Ignition, Steering, (Seat - Last 4)", "Мото - 5 позиций нарезки - зажигание, блокировка руля; замок сиденья: последние 4 позиции");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap, Seat, Helmet - First 6)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака, замок сиденья, замок шлема: первые 6 позиций");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap, Seat, Helmet, Storage Pods - First 6)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака, замок сиденья, замок шлема, вещевые отсеки: первые 6 позиций");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap, Seat - First 6)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака, замок сиденья: первые 6 позиций");
        RU.put("Bike 6 Cuts - Ignition", "Мото - 6 позиций нарезки - зажигание");
        RU.put("Bike 6 Cuts - Ignition, (Gas - Last 5)", "Мото - 6 позиций нарезки - зажигание; топливный бак: последние 5 позиций");
        RU.put("Bike 6 Cuts - Ignition, (Gas - Last 5), (Seat - Last 4)", "Мото - 6 позиций нарезки - зажигание; топливный бак: последние 5 позиций; замок сиденья: последние 4 позиции");
        RU.put("Bike - Ignition", "Мото - зажигание");
        RU.put("Bike 5 Cuts - Ignition", "Мото - 5 позиций нарезки - зажигание");
        RU.put("Bike - Ignition, Steering Lock", "Мото - зажигание, блокировка руля");
        RU.put("Bike 4 Cuts - Ignition, Steering Lock", "Мото - 4 позиции нарезки - зажигание, блокировка руля");
        RU.put("Bike 6 Cuts - Ignition, Gas", "Мото - 6 позиций нарезки - зажигание, топливный бак");
        RU.put("Bike 5 Cuts - Ignition, Steering", "Мото - 5 позиций нарезки - зажигание, блокировка руля");
        RU.put("Bike 5 Cuts - Ignition, Steering, Seat", "Мото - 5 позиций нарезки - зажигание, блокировка руля, замок сиденья");
        RU.put("Bike 6 Cuts - Ignition, Steering, Gas, Seat", "Мото - 6 позиций нарезки - зажигание, блокировка руля, топливный бак, замок сиденья");
        RU.put("Bike 6 Cuts - Ignition, Gas, Helmet", "Мото - 6 позиций нарезки - зажигание, топливный бак, замок шлема");
        RU.put("Bike 5 Cuts - Ignition, Helmet", "Мото - 5 позиций нарезки - зажигание, замок шлема");
        RU.put("Bike - Ignition, Gas, Steering Lock", "Мото - зажигание, топливный бак, блокировка руля");
        RU.put("Bike 6 Cuts - Ignition, Seat, (Gas - Last 3)", "Мото - 6 позиций нарезки - зажигание, замок сиденья; топливный бак: последние 3 позиции");
        RU.put("Bike 6 Cuts - Ignition, Seat, Glove, (Gas - Last 5), (Helmet First 4)", "Мото - 6 позиций нарезки - зажигание, замок сиденья, бардачок; топливный бак: последние 5 позиций; замок шлема: первые 4 позиции");
        RU.put("Bike 6 Cuts - Ignition, (Gas - Last 3), (Helmet First 5)", "Мото - 6 позиций нарезки - зажигание; топливный бак: последние 3 позиции; замок шлема: первые 5 позиций");
        RU.put("Bike 6 Cuts - Ignition, (Steering - First 5), (Gas - Last 3), (Helmet - 2 to 5)", "Мото - 6 позиций нарезки - зажигание; блокировка руля: первые 5 позиций; топливный бак: последние 3 позиции; замок шлема: 2-5");
        // Bike keys without a cut count, like this one, produce values that go straight from the
        // motorcycle prefix to the locks, with no position count.
        RU.put("Bike - Ignition, (Gas, Helmet - Last 5)", "Мото - зажигание; топливный бак, замок шлема: последние 5 позиций");
        RU.put("Bike 6 Cuts - Ignition, (Gas - Last 5), (Helmet First 4)", "Мото - 6 позиций нарезки - зажигание; топливный бак: последние 5 позиций; замок шлема: первые 4 позиции");
        RU.put("Bike 6 Cuts - Ignition, Seat, (Gas - Last 5)", "Мото - 6 позиций нарезки - зажигание, замок сиденья; топливный бак: последние 5 позиций");
        RU.put("Bike 6 Cuts - Ignition, (Gas, Luggage - Last 5)", "Мото - 6 позиций нарезки - зажигание; топливный бак, кофры: последние 5 позиций");
        RU.put("Bike - Ignition, (Gas Last 3), (Helmet - 2 to 6)", "Мото - зажигание; топливный бак: последние 3 позиции; замок шлема: 2-6");
        RU.put("Auto - TOY40 Aristo", "TOY40 - Aristo");
        RU.put("Bike 5 Cuts - Ignition, Gas, Helmet", "Мото - 5 позиций нарезки - зажигание, топливный бак, замок шлема");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap, Seat, Tool Box - Last 5)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака, замок сиденья, ящик для инструментов: последние 5 позиций");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap, Seat - Last 5)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака, замок сиденья: последние 5 позиций");
        RU.put("Bike 5 Cuts - Ignition, Steering, Gas, Helmet", "Мото - 5 позиций нарезки - зажигание, блокировка руля, топливный бак, замок шлема");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap, Glovebox, Seat - Last 5)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака, бардачок, замок сиденья: последние 5 позиций");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap - Last 5), (Seat 2 to 6)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака: последние 5 позиций; замок сиденья: 2-6");
        RU.put("Bike 5 Cuts - Ignition, Gas", "Мото - 5 позиций нарезки - зажигание, топливный бак");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap - Last 5)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака: последние 5 позиций");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap, Glovebox, Trunk - First 7)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака, бардачок, багажник: первые 7 позиций");
        RU.put("Bike 5 Cuts - Ignition, Gas, Seat, Helmet", "Мото - 5 позиций нарезки - зажигание, топливный бак, замок сиденья, замок шлема");
        RU.put("Auto VAG 2003+ A+B door wafers", "VAG с 2003 г. - двери: пластины A и B");
        RU.put("Auto 7 Cuts - Ignition, Boot, (Doors Last 5), (Glove Box Last 3)", "7 позиций нарезки - зажигание, багажник; двери: последние 5 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 10 cuts - Ignition, (Doors Boot First 7), (Glovebox Last 5)", "10 позиций нарезки - зажигание; двери, багажник: первые 7 позиций; бардачок: последние 5 позиций");
        RU.put("Auto 10 cuts - (Glove Box Last 4 to 7)", "10 позиций нарезки - бардачок: позиции 4-7");
        RU.put("Merc HU39", "Mercedes - HU39");
        RU.put("Auto 7 Cuts - Doors, Glove Box, Boot, (Gas Cap 2-6)", "7 позиций нарезки - двери, бардачок, багажник; крышка топливного бака: 2-6");
        RU.put("Auto 7 Cuts - Ignition, Driver's Doors, (Glove Box - Last 4)", "7 позиций нарезки - зажигание, дверь водителя; бардачок: последние 4 позиции");
        RU.put("Auto 7 Cuts - Ignition, Driver's Doors, Gas Cap, (Glove Box - Last 4)", "7 позиций нарезки - зажигание, дверь водителя, крышка топливного бака; бардачок: последние 4 позиции");
        RU.put("Auto 9 Cuts - Ignition, (Doors, Rear- Last 7), (Fuel Cap - 3 to 5)", "9 позиций нарезки - зажигание; двери, задняя дверь: последние 7 позиций; крышка топливного бака: 3-5");
        // The trailing model-year marker "- 2012+" moves to the front of the value as a "from
        // 2012" phrase, and the rest follows the usual order.
        RU.put("Auto 8 Cuts - Ignition, Doors (Gas Cap - last 4) - 2012+", "С 2012 г. - 8 позиций нарезки - зажигание, двери; крышка топливного бака: последние 4 позиции");
        RU.put("Bike 8 Cuts - (Gas Cap - Last 5)", "Мото - 8 позиций нарезки - крышка топливного бака: последние 5 позиций");
        RU.put("Auto Ford Track A&B 10 cuts - Ignition, Doors, Bonnet", "Ford - дорожки A и B - 10 позиций нарезки - зажигание, двери, капот");
        RU.put("Bike 8 Cuts - Ignition, (Gas Cap, seat lock - Last 3)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака, замок сиденья: последние 3 позиции");
        // "Ignition Not 2" is rendered as all positions except position 2, which is an exclusion
        // rather than a range.
        RU.put("Auto 8 Cuts - (Ignition Not 2), (Door Last 6), (Glove Box Last 3)", "8 позиций нарезки - зажигание: все, кроме позиции 2; двери: последние 6 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 8 Cuts - Smart ForFour", "Smart ForFour - 8 позиций нарезки");
        RU.put("Bike - Ignition, (Seat 1 to 5), (Fuel - 3 to 7)", "Мото - зажигание; замок сиденья: 1-5; топливный бак: 3-7");
        RU.put("Auto 10 cuts - (Ignition 3 - 9), (Door 4 - 10), (Boot 6 - 10), (Glovebox 7 - 8 or 7 - 10)", "10 позиций нарезки - зажигание: 3-9; двери: 4-10; багажник: 6-10; бардачок: 7-8 либо 7-10");
        RU.put("Auto 8 Cuts - Ignition, Driver's Door", "8 позиций нарезки - зажигание, дверь водителя");
        RU.put("Auto 10 cuts - Ignition, (Driver's Door - Last 7)", "10 позиций нарезки - зажигание; дверь водителя: последние 7 позиций");
        RU.put("Auto 5-5 Cuts - Ignition, Doors, Boot, (Glove Box A=2-5 B=2-5)", "Позиции нарезки по осям: 5 + 5 - зажигание, двери, багажник; бардачок: A=2-5, B=2-5");
        RU.put("Auto 10 cuts - Door", "10 позиций нарезки - двери");
        RU.put("Auto 10 cuts - Ignition (3-10), Doors, Boot", "10 позиций нарезки - зажигание: позиции 3-10; двери, багажник");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot - Last 7)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: последние 7 позиций");
        RU.put("Auto 10 cuts - (Ignition First 8 or 1-2, 4-8), (Doors Last 8), (Glovebox 7-10 or 7-8)", "10 позиций нарезки - зажигание: первые 8 позиций либо 1-2 и 4-8; двери: последние 8 позиций; бардачок: 7-10 либо 7-8");
        RU.put("Auto 10 cuts - (Ignition Last 8), (Doors, Boot Last 8), (Glove Box 7-10 or 7-8)", "10 позиций нарезки - зажигание: последние 8 позиций; двери, багажник: последние 8 позиций; бардачок: 7-10 либо 7-8");
        RU.put("Auto 10 cuts - (Boot Last 8), (Glove Box 7-10 or 7-8)", "10 позиций нарезки - багажник: последние 8 позиций; бардачок: 7-10 либо 7-8");
        RU.put("Auto 10 cuts - Ignition, (Doors - Last 8), (Tailgate - last 6)", "10 позиций нарезки - зажигание; двери: последние 8 позиций; дверь багажного отделения: последние 6 позиций");
        RU.put("Auto 10 cuts - (Doors - Last 8), (Glove Box - Last 4)", "10 позиций нарезки - двери: последние 8 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Ignition Last 8), (Doors Last 7), (Glove Box 7-10 or 7-8)", "10 позиций нарезки - зажигание: последние 8 позиций; двери: последние 7 позиций; бардачок: 7-10 либо 7-8");
        RU.put("Auto 10 cuts - (Ignition 2 - 8), (Doors Last 7)", "10 позиций нарезки - зажигание: 2-8; двери: последние 7 позиций");
        RU.put("Auto 10 cuts - (Ignition First 8), (Doors, Boot Last 8), (Glove Box Last 4 or 7-8)", "10 позиций нарезки - зажигание: первые 8 позиций; двери, багажник: последние 8 позиций; бардачок: последние 4 позиции либо 7-8");
        RU.put("Auto 10 cuts - (Ignition First 8), (Doors, Boot Last 8)", "10 позиций нарезки - зажигание: первые 8 позиций; двери, багажник: последние 8 позиций");
        RU.put("Auto 10 cuts - (Ignition 2 - 8), (Doors, Boot Last 8), (Glove Box Last 4 or 7-8)", "10 позиций нарезки - зажигание: 2-8; двери, багажник: последние 8 позиций; бардачок: последние 4 позиции либо 7-8");
        RU.put("Auto 10 cuts - (Ignition 2 - 8), (Doors, Last 8 or Last 7), (Glove Box Last 4 or 7-8)", "10 позиций нарезки - зажигание: 2-8; двери: последние 8 позиций либо последние 7 позиций; бардачок: последние 4 позиции либо 7-8");
        RU.put("Auto 10 cuts - (Ignition First 8), (Doors Last 7), (Glove Box Last 4 or 7-8)", "10 позиций нарезки - зажигание: первые 8 позиций; двери: последние 7 позиций; бардачок: последние 4 позиции либо 7-8");
        RU.put("Auto 10 cuts - (Ignition First 8), (Doors Last 8), (Glove Box Last 4 or 7-8)", "10 позиций нарезки - зажигание: первые 8 позиций; двери: последние 8 позиций; бардачок: последние 4 позиции либо 7-8");
        RU.put("Auto 8 Cuts - Ignition, (Door Last 7), (Glove Last 4)", "8 позиций нарезки - зажигание; двери: последние 7 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 8 Cuts - (Door Last 7), (Glove Last 4)", "8 позиций нарезки - двери: последние 7 позиций; бардачок: последние 4 позиции");
        // This key writes "Cuts" with a capital C, while most 10-cut keys use lowercase "cuts".
        // The lookup is case-sensitive, so the capitalisation here must match the incoming text
        // exactly.
        RU.put("Auto 10 Cuts (Ignition last 8), Door", "10 позиций нарезки - зажигание: последние 8 позиций; двери");
        RU.put("Auto 8 Cuts - Ignition, (Door 2 to 7), (Boot first 6), (Glove last 3)", "8 позиций нарезки - зажигание; двери: 2-7; багажник: первые 6 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 8 Cuts - (Ignition Last 7), (Door, Boot First 6), (Glove Box Last 3)", "8 позиций нарезки - зажигание: последние 7 позиций; двери, багажник: первые 6 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 8 Cuts - (Ignition Last 7), (Door, Boot First 6), (Tray Cover last 6), (Glove Box Last 3)", "8 позиций нарезки - зажигание: последние 7 позиций; двери, багажник: первые 6 позиций; крышка грузового отсека: последние 6 позиций; бардачок: последние 3 позиции");
        // "2 opt" means the ignition and doors share two variants, and the value says so in place
        // of a range. "Tray Cover" becomes the cargo-compartment cover, and "( Boot 2-7)" keeps
        // its range although the key has a space after the bracket.
        RU.put("Auto 8 Cuts - (Ignition, Door 2 opt), ( Boot 2-7), (Tray Cover last 6), (Glove Box Last 3)", "8 позиций нарезки - зажигание и двери: 2 варианта; багажник: позиции 2-7; крышка грузового отсека: последние 6 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 8 Cuts - Ignition, (Door, Boot Last 6), (Glove Box Last 3)", "8 позиций нарезки - зажигание; двери, багажник: последние 6 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 8 Cuts - Ignition, (Door 2 to 7)", "8 позиций нарезки - зажигание; двери: 2-7");
        RU.put("Auto 8 Cuts - Ignition, (Door, First 6), (Glove Box Last 3)", "8 позиций нарезки - зажигание; двери: первые 6 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 8 Cuts - (Ignition Last 7), (Door First 6), (Boot Release, Glove Box Last 3)", "8 позиций нарезки - зажигание: последние 7 позиций; двери: первые 6 позиций; открывание багажника из салона, бардачок: последние 3 позиции");
        RU.put("Auto 10 cuts - Ignition, (Doors - Last 8),(Boot - Last 6)", "10 позиций нарезки - зажигание; двери: последние 8 позиций; багажник: последние 6 позиций");
        RU.put("Auto 7 Cuts - Doors", "7 позиций нарезки - двери");
        RU.put("Auto 8 cuts - (Ignition, Boot First 7)", "8 позиций нарезки - зажигание, багажник: первые 7 позиций");
        RU.put("Auto 8 Cuts - (Ignition First 7)", "8 позиций нарезки - зажигание: первые 7 позиций");
        RU.put("Bike 5 Cuts - Steering", "Мото - 5 позиций нарезки - блокировка руля");
        RU.put("Auto 10 cuts - (Ignition 1-7, Door 5-10, Tailgate 1-6, Glovebox 7-10)", "10 позиций нарезки - зажигание: 1-7; двери: 5-10; дверь багажного отделения: 1-6; бардачок: 7-10");
        RU.put("Auto 8 Cuts - Ignition, (Door First 7)", "8 позиций нарезки - зажигание; двери: первые 7 позиций");
        RU.put("Auto 8 Cuts - Ignition, (Door Last 6)", "8 позиций нарезки - зажигание; двери: последние 6 позиций");
        // This key has no "Auto" prefix or cut count, so the value starts directly with the
        // ignition and then the locks with ranges. "Fuel - First 6" becomes the fuel tank with its
        // first 6 positions.
        RU.put("Ignition, (Doors, Boot Last 8), (Glove Box Last 4), (Fuel - First 6)", "Зажигание; двери, багажник: последние 8 позиций; бардачок: последние 4 позиции; топливный бак: первые 6 позиций");
        RU.put("Auto 10 cuts - (Ignition First 9), (Doors, Boot - Last 8), (Glove Box - Last 4)", "10 позиций нарезки - зажигание: первые 9 позиций; двери, багажник: последние 8 позиций; бардачок: последние 4 позиции");
        RU.put("Auto 10 cuts - (Door 1-9), (Boot 1-10), (Golve 4-8)", "10 позиций нарезки - двери: 1-9; багажник: 1-10; бардачок: 4-8");
        RU.put("Nissan Dimple", "Nissan - лунки");
        RU.put("Auto 8 cuts Ignition, (Door Last 6, Glove Last 3)", "8 позиций нарезки - зажигание; двери: последние 6 позиций; бардачок: последние 3 позиции");
        RU.put("Auto 8 Cuts - Ignition, Door (Boot last 6)", "8 позиций нарезки - зажигание, двери; багажник: последние 6 позиций");
        RU.put("Auto 8 Cuts - (Ignition Last 7), (Door, Boot Last 7), (Glove Box Last 4)", "8 позиций нарезки - зажигание: последние 7 позиций; двери, багажник: последние 7 позиций; бардачок: последние 4 позиции");
        // The door clause describes a group of 8 positions starting one position back from the tip
        // of the key. The value spells this out in full because it is neither a first-N nor a
        // last-N range.
        RU.put("Auto 9 Cuts - Ignition (Last 9), Door(Group of 8,1 back from tip)", "9 позиций нарезки - зажигание: последние 9 позиций; двери: группа из 8 позиций с отступом на 1 позицию от кончика ключа");
        // "+ extra wafer" is kept as an added phrase after the ignition range 6-10, so the reader
        // still sees that one more wafer is fitted beyond those positions.
        RU.put("Auto 10 cuts - (Ignition 6 to 10+ extra wafer), (Doors, Boot 2 to 9), (Glove Box 8 to 10)", "10 позиций нарезки - зажигание: 6-10 и дополнительная пластина; двери и багажник: 2-9; бардачок: 8-10");
        RU.put("Auto 10 cuts - Ignition, (Doors 1-7)", "10 позиций нарезки - зажигание; двери: 1-7");
        RU.put("Auto 10 cuts - Ignition, (Driver's door - Last 9)", "10 позиций нарезки - зажигание; дверь водителя: последние 9 позиций");
        RU.put("Auto 8 Cuts - (Door Last 7)", "8 позиций нарезки - двери: последние 7 позиций");
        // The key starts with "Auto" but names a bike in brackets, and the value uses the
        // motorcycle prefix. The storage-pod range "1-3" becomes positions 1-3.
        RU.put("Auto (Bike) - Ignition, Storage Pods (1-3)", "Мото - зажигание; вещевые отсеки: позиции 1-3");
        RU.put("Auto 7 Cuts - Ignition, Doors, (Glove Box Last 3)", "7 позиций нарезки - зажигание, двери; бардачок: последние 3 позиции");
        RU.put("Auto 10 cuts - (Doors - 2 to 9)", "10 позиций нарезки - двери: 2-9");
        RU.put("Auto 8 Cuts - Ignition, (Door 3 to 8), (Boot first 6), (Glove last 3)", "8 позиций нарезки - зажигание; двери: 3-8; багажник: первые 6 позиций; бардачок: последние 3 позиции");
        RU.put("Bike 8 Cuts - Ignition (Gas Cap - Last 6)", "Мото - 8 позиций нарезки - зажигание; крышка топливного бака: последние 6 позиций");
    }

    /**
     * Returns the text to show for a lock-location description in the current UI language. Null
     * and empty input both produce the "not specified" message, never null. Any other input also
     * yields a non-null string.
     */
    static String display(String source) {
        // Reads the language flag on every call, so switching the UI language takes effect on the
        // next call without rebuilding or reloading the table.
        if (UiTranslations.english) {
            // In English mode the table is never consulted. Non-empty source text is returned
            // through UiText.hyphens as it arrives; for example, "Auto 5 Cuts - Boot" goes to
            // hyphens unchanged. For null or empty input, the Russian "not specified" message is
            // passed to UiTranslations.t instead of being returned directly.
            return source == null || source.isEmpty()
                    ? UiTranslations.t("Описание расположения не указано")
                    : UiText.hyphens(source);
        }
        // Must run before the lookup. The table has no null or empty key, so without this check
        // both inputs would miss and reach the prefixed fallback instead of the fixed message. A
        // string of only spaces is not empty, so it passes this check and ends up in the fallback.
        if (source == null || source.isEmpty()) return "Описание расположения не указано";
        // Exact, case-sensitive match on the whole string. "Auto 5 Cuts - Doors" finds its row,
        // but " Auto 5 Cuts - Doors" with a leading space, or "auto 5 cuts - doors", returns null
        // and goes to the fallback.
        String translated = RU.get(source);
        // A hit is returned exactly as stored, without UiText.hyphens; only misses pass through
        // hyphens. For example, "Auto 5 Cuts - Doors" returns "5 позиций нарезки - двери", while
        // "Dimple Card: 999" returns "Описание из базы: " followed by hyphens("Dimple Card: 999").
        // The prefix shows the user that the text comes straight from the data and was not
        // translated.
        return translated == null ? "Описание из базы: " + UiText.hyphens(source) : translated;
    }
}
