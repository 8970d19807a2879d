/*
 * Turns key and lock records into display text and checks lock code data. compactSilcaNames and
 * silcaLabel gather the Silca names from a list of applications, drop names that are only a
 * variant of a shorter one, and join what is left into a single label. axes checks that
 * semicolon-separated axis strings fit their declared lengths. lockName maps a numeric lock type
 * to a fixed name. The nested classes are mutable holders: Application supplies the names for
 * silcaLabel and builds its own vehicle label.
 */
package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

final class WaferLocations {

    /// Убирает обозначения, которые отличаются от более короткого только суффиксом варианта.
    static SortedSet<String> compactSilcaNames(Collection<String> values) {
        // The result starts as a sorted copy of every input value, and the loop only ever removes
        // entries from it.
        SortedSet<String> result = new TreeSet<>(values);

        // Candidates are compared against the original collection, not against the shrinking
        // result, so in a chain "X", "XP", "XPP" both longer names are removed. The length check
        // keeps a value from matching itself. The break stops searching once one shorter base has
        // been found.
        for (String longValue : values) {
            for (String shortValue : values) {
                if (longValue.length() > shortValue.length()
                    && longValue.startsWith(shortValue)
                    && longValue.substring(shortValue.length()).matches("(?:EH|AT|T|U)\\d+|MH|BP|CP|DP|TE|P")) {
                    result.remove(longValue);
                    break;
                }
            }
        }
        return result;
    }

    static String silcaLabel(List<Application> applications) {
        SortedSet<String> names = new TreeSet<>();
        boolean missingNames = false;

        for (Application application : applications) {
            names.addAll(application.silcaNames);
            // This becomes true if even one application has no names, and it later adds the note
            // that some records lack a name.
            missingNames |= application.silcaNames.isEmpty();
        }
        // This happens when the list is empty or when no application has any names.
        if (names.isEmpty()) {
            return UiTranslations.t("Silca: обозначение в базе не указано");
        }

        StringBuilder joined = new StringBuilder();
        for (String name : compactSilcaNames(names)) {
            if (joined.length() > 0) {
                joined.append(", ");
            }
            joined.append(name);
        }
        // For example, applications holding {"AB1", "AB1P"} and {} give "Silca: AB1" plus the
        // missing-name note.
        return "Silca: " + joined + (missingNames
            ? UiTranslations.t(". Для части записей обозначение не указано")
            : "");
    }

    /**
     * Returns the lock parts only if every check passes, otherwise null. For example, counts "3;2"
     * with locks "ABC;D-" gives ["ABC", "D-"].
     */
    static String[] axes(String countsText, String locksText) {
        if (countsText == null || locksText == null) {
            return null;
        }

        // A limit of -1 keeps trailing empty fields. So "3;" yields two counts, and the empty one
        // then fails parsing, which makes the result null.
        String[] counts = countsText.split(";", -1);
        String[] parts = locksText.split(";", -1);
        // The number of counts must match the number of parts, and there may be at most eight
        // axes.
        if (counts.length != parts.length || parts.length > 8) {
            return null;
        }

        for (int i = 0; i < parts.length; i++) {
            int length;
            try {
                length = Integer.parseInt(counts[i]);
            } catch (NumberFormatException error) {
                return null;
            }
            if (length < 1 || length > 128) {
                return null;
            }

            String axis = parts[i];
            // Each axis must be exactly as long as its count and may contain only the letters A to
            // J or '-'.
            if (axis.length() != length || !axis.matches("[A-J-]+")) {
                return null;
            }
        }
        return parts;
    }

    /**
     * Codes 1 to 5 and 7 to 0x23 have fixed names. Any other code, 6 included, returns fallback,
     * or a placeholder when fallback is null or empty.
     */
    static String lockName(int detailType, String fallback) {
        switch (detailType) {
            case 1:
                return UiTranslations.t("Все замки");
            case 2:
                return UiTranslations.t("Двери");
            case 3:
                return UiTranslations.t("Зажигание");
            case 4:
                return UiTranslations.t("Бардачок");
            case 5:
                return UiTranslations.t("Багажник");
            case 0x07:
                return UiTranslations.t("Задняя дверь");
            case 0x08:
                return UiTranslations.t("Замок запасного колеса");
            case 0x09:
                return UiTranslations.t("Зажигание - ранний выпуск");
            case 0x0A:
                return UiTranslations.t("Бардачок - вариант 1");
            case 0x0B:
                return UiTranslations.t("Бардачок - вариант 2");
            case 0x0C:
                return UiTranslations.t("Бардачок - вариант 3");
            case 0x0D:
                return UiTranslations.t("Двери - вариант 1");
            case 0x0E:
                return UiTranslations.t("Двери - вариант 2");
            case 0x0F:
                return UiTranslations.t("Багажник - вариант 1");
            case 0x10:
                return UiTranslations.t("Багажник - вариант 2");
            case 0x11:
                return UiTranslations.t("Сдвижные двери");
            case 0x12:
                return UiTranslations.t("Передние двери");
            case 0x13:
                return UiTranslations.t("Зажигание - вариант 1");
            case 0x14:
                return UiTranslations.t("Зажигание - вариант 2");
            case 0x15:
                return UiTranslations.t("Лючок топливного бака");
            case 0x16:
                return UiTranslations.t("Дверь водителя");
            case 0x17:
                return UiTranslations.t("Замок сиденья");
            case 0x18:
                return UiTranslations.t("Отсек под сиденьем");
            case 0x19:
                return UiTranslations.t("Блокировка руля");
            case 0x1A:
                return UiTranslations.t("Замок шлема");
            case 0x1B:
                return UiTranslations.t("Вещевой отсек");
            case 0x1C:
                return UiTranslations.t("Кофры");
            case 0x1D:
                return UiTranslations.t("Багажник - открывание из салона");
            case 0x1E:
                return UiTranslations.t("Ящик для инструментов");
            case 0x1F:
                return UiTranslations.t("Крышка топливного бака");
            case 0x20:
                return UiTranslations.t("Капот");
            case 0x21:
                return UiTranslations.t("Дверь пассажира");
            case 0x22:
                return UiTranslations.t("Дверь багажного отделения");
            case 0x23:
                return UiTranslations.t("Крышка грузового отсека");
            default:
                return fallback == null || fallback.isEmpty() ? UiTranslations.t("Замок не указан") : fallback;
        }
    }

    /**
     * Holds one vehicle application. silcaNames is sorted and is the input that silcaLabel reads.
     */
    static final class Application {
        int id;
        final VehicleCatalog.Vehicle vehicle = new VehicleCatalog.Vehicle();
        String description = "";
        int location;
        final SortedSet<String> silcaNames = new TreeSet<>();

        /**
         * Builds "brand model - generation - years". An empty model or generation is replaced by a
         * placeholder, and brandName is used as it stands.
         */
        String label() {
            String model = vehicle.modelName.isEmpty() ? UiTranslations.t("Модель не указана") : vehicle.modelName;
            String years;
            // A year of 0 means unknown. For example, start 2001 and end 2005 give "2001-2005",
            // start 2005 and end 0 give a "from 2005" form, and equal years print once.
            if (vehicle.start == 0 && vehicle.end == 0) {
                years = UiTranslations.t("Годы не указаны");
            } else if (vehicle.start == 0) {
                years = UiTranslations.t("До ") + vehicle.end;
            } else if (vehicle.end == 0) {
                years = UiTranslations.t("С ") + vehicle.start;
            } else if (vehicle.start == vehicle.end) {
                years = String.valueOf(vehicle.start);
            } else {
                years = vehicle.start + "-" + vehicle.end;
            }
            String generation = vehicle.generationName.isEmpty() ? UiTranslations.t("Поколение не указано") : vehicle.generationName;
            return vehicle.brandName + " " + model + " - " + generation + " - " + years;
        }

    }

    static final class Layout {
        /**
         * The list is final and created with the layout, so callers add details to it rather than
         * replacing it.
         */
        final List<Detail> details = new ArrayList<>();
        String description;
        String counts;
    }

    static final class Detail {
        int type;
        String name;
        String rule;
    }
}
