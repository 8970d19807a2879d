/*
 * Checks a key card's fields, given as string maps, together with a cut pattern that has one
 * semicolon-separated segment per axis. It then turns the pattern into a fixed 32-byte array of
 * machine depth symbols for a target card. The constructor rejects features it does not convert,
 * along with incomplete patterns, so match can assume clean symbols and at most 32 positions.
 * match compares geometry axis by axis, with an optional swap of two axes, and maps each pattern
 * symbol to a depth value, then to a target symbol. The static helpers treat a missing or blank
 * field as empty.
 */
package ru.belrolix.instacode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.belrolix.xhorse.XhorseCard;
import ru.belrolix.xhorse.XhorseModel;

final class MachineCutJob {

    final int series;
    final String cardNumber;
    final int type;
    final int alignment;
    final String pattern;
    /**
     * Per-axis cut symbols; index i pairs with axes.get(i).
     */
    final String[] symbols;
    /**
     * Unmodifiable copies of the source axis maps, in source order, so later changes to the
     * caller's maps do not reach match.
     */
    final List<Map<String, String>> axes = new ArrayList<>();

    MachineCutJob(int series, Map<String, String> card,
                  List<Map<String, String>> source, String pattern) {
        this.series = series;
        cardNumber = required(card, "ICCardNumber");
        type = number(card, "KeyType");
        alignment = number(card, "KeyAlignment");
        this.pattern = pattern;
        // Zero axes or more than two are rejected, and match's 1 - axis swap relies on this limit.
        if (source.isEmpty() || source.size() > 2) {
            throw new IllegalArgumentException(
                    "Для этой карточки ещё нет проверенного преобразования осей");
        }
        // The -1 limit keeps trailing empty segments, so "1234;" gives two entries. The empty
        // second entry then fails the length check instead of being dropped.
        symbols = pattern.split(";", -1);
        if (symbols.length != source.size()) {
            throw new IllegalArgumentException(
                    "Укажите нарезку всех независимых сторон");
        }
        int positions = 0;
        for (int i = 0; i < source.size(); i++) {
            Map<String, String> axis = new LinkedHashMap<>(source.get(i));
            axes.add(Collections.unmodifiableMap(axis));
            int count = number(axis, "NoOfCuts");
            // The total is checked after the loop: two axes of 20 cuts each pass individually but
            // sum to 40 and are rejected.
            positions += count;
            if (count < 1 || count > 32 || symbols[i].length() != count
                    || symbols[i].contains("?") || symbols[i].contains("#")) {
                throw new IllegalArgumentException(
                        "Укажите все глубины нарезки без неизвестных позиций");
            }
            if (!value(axis, "FixedDepths").isEmpty()) {
                throw new IllegalArgumentException(
                        "Позиционные глубины требуют отдельного преобразования задания");
            }
            // Empty fields pass these loops because parts returns an empty list.
            for (String rotation : parts(value(axis, "Rotations"))) {
                if (!rotation.equals("0")) {
                    throw new IllegalArgumentException(
                            "Угловые глубины пока не поддерживаются для нарезки");
                }
            }
            for (String origin : parts(value(axis, "AxisOrigin"))) {
                if (!origin.equals("0")) {
                    throw new IllegalArgumentException(
                            "Смещённые оси требуют отдельного преобразования задания");
                }
            }
            for (String cutType : parts(value(axis, "CutTypes"))) {
                if (!cutType.equals("N")) {
                    throw new IllegalArgumentException(
                            "Для специальной формы вырезов ещё нет проверенного "
                                    + "преобразования задания");
                }
            }
        }
        if (positions > 32) {
            throw new IllegalArgumentException("В задании больше 32 позиций");
        }
    }

    /**
     * Output positions follow target axis order. With swap on a two-axis card, target axis 0 reads
     * source axis 1 and its pattern segment.
     */
    byte[] match(XhorseCard target, boolean swap) {
        if (target.axisCount != axes.size() || target.type != type
                || target.alignment != alignment) {
            throw new IllegalArgumentException(
                    "Тип, базирование или число осей Xhorse не совпадает с "
                            + "InstaCode");
        }
        if (axes.size() == 1 && swap) {
            throw new IllegalArgumentException("У карточки только одна ось");
        }
        // The constructor caps the summed cut counts at 32, and target cut counts must equal them,
        // so output cannot run past the array. Unused trailing bytes stay 0.
        byte[] result = new byte[32];
        int output = 0;
        for (int axis = 0; axis < axes.size(); axis++) {
            int sourceAxis = swap ? 1 - axis : axis;
            Map<String, String> source = axes.get(sourceAxis);
            int count = number(source, "NoOfCuts");
            if (target.cuts(axis) != count) {
                throw new IllegalArgumentException(
                        "Количество позиций Xhorse не совпадает с серией");
            }
            checkDimension(source, "BladeWidth", target.width);
            checkDimension(source, "BladeLength", target.length);
            checkDimension(source, "BladeThickness", target.thickness);
            List<String> spaces = parts(required(source, "Spaces"));
            List<String> flatSizes = parts(required(source, "Flats"));
            List<String> depths = parts(required(source, "Depths"));
            List<String> depthSymbols = parts(required(source, "Symbols"));
            // Extra spacing or flat entries beyond count are ignored, but depths and symbols must
            // pair one to one.
            if (spaces.size() < count || flatSizes.size() < count
                    || depths.size() != depthSymbols.size()) {
                throw new IllegalArgumentException(
                        "Неполные технологические размеры InstaCode");
            }
            for (int cut = 0; cut < count; cut++) {
                if (target.space(axis, cut) != integer(spaces.get(cut))
                        || target.flat(axis, cut) != integer(flatSizes.get(cut))) {
                    throw new IllegalArgumentException(
                            "Шаги или площадки Xhorse не совпадают с InstaCode");
                }
                String symbol = String.valueOf(symbols[sourceAxis].charAt(cut));
                // Depths and their symbols are paired by index, and the first matching symbol
                // wins. The size check above keeps depthIndex valid for depths.
                int depthIndex = depthSymbols.indexOf(symbol);
                if (depthIndex < 0) {
                    throw new IllegalArgumentException(
                            "Неизвестная глубина InstaCode: " + symbol);
                }
                int value = integer(depths.get(depthIndex));
                // 0 marks "not found": an accepted candidate is at least '!', so it can never be
                // 0.
                char machineSymbol = 0;
                for (int level = 0; level < target.depths(axis); level++) {
                    if (target.depth(axis, level) == value) {
                        // Only printable symbols that are not reserved pattern characters
                        char candidate = target.symbol(axis, level);
                        if (candidate >= '!' && candidate <= '~'
                                && candidate != '?' && candidate != ';') {
                            machineSymbol = candidate;
                            break;
                        }
                    }
                }
                if (machineSymbol == 0) {
                    throw new IllegalArgumentException("Глубина " + symbol
                            + " отсутствует в карточке Xhorse");
                }
                // The cast is lossless because accepted symbols lie in the ASCII range '!'..'~'.
                result[output++] = (byte) machineSymbol;
            }
        }
        return result;
    }

    /**
     * Returns "BA" only for the two listed models and only when the trimmed card number exactly
     * equals a listed entry, so "0982" does not match. Otherwise it returns an empty string.
     */
    String orderHint(XhorseModel model) {
        if (model != XhorseModel.XC_MINI_KM02
                && model != XhorseModel.XC_MINI_KM03) {
            return "";
        }
        // Card numbers that need the "BA" order hint on these models
        List<String> baOrderCards = Arrays.asList(
                "982", "1341", "1417", "1468", "1876", "2005");
        return baOrderCards.contains(cardNumber) ? "BA" : "";
    }

    /**
     * An absent or blank source dimension skips the comparison. A present one must parse and equal
     * the target value exactly.
     */
    private static void checkDimension(Map<String, String> source, String key,
                                       int value) {
        String text = value(source, key);
        if (!text.isEmpty() && integer(text) != value) {
            throw new IllegalArgumentException("Размер " + key
                    + " не совпадает в карточках");
        }
    }

    /**
     * Both null and whitespace-only values become "", which every caller treats as absent.
     */
    static String value(Map<String, String> map, String key) {
        String value = map.get(key);
        return value == null ? "" : value.trim();
    }

    /**
     * Throws instead of returning "", so any value it returns is non-empty and trimmed.
     */
    static String required(Map<String, String> map, String key) {
        String value = value(map, key);
        if (value.isEmpty()) {
            throw new IllegalArgumentException("В карточке нет поля " + key);
        }
        return value;
    }

    static int number(Map<String, String> map, String key) {
        return integer(required(map, key));
    }

    /**
     * Parse failures are rethrown as IllegalArgumentException, so callers see one exception type
     * for every bad card.
     */
    static int integer(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            throw new IllegalArgumentException(
                    "Неверный числовой параметр карточки");
        }
    }

    /**
     * Empty input gives an empty list rather than the single empty element split would return.
     * split without a limit drops trailing empty entries, so "0;0;" gives two parts. Entries are
     * not trimmed individually.
     */
    static List<String> parts(String value) {
        return value.isEmpty() ? Collections.<String>emptyList()
                : Arrays.asList(value.split(";"));
    }
}
