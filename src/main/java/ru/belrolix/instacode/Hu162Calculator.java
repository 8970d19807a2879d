/*
 * Turns HU162 plate numbers typed by the user into a cut pattern string "A;B;C", or "A;1" for the
 * card without side rows, and checks such patterns. A card id picks a Variant that fixes how many
 * main and side positions exist. calculate reads digits into row A, inverts set positions, then
 * derives rows B and C from the entered side plates (door) or from the first row A values
 * (ignition). fromMain, restoreKnownSides and validPattern rebuild B and C from row A alone with b
 * = 6 - a and c = a - 1, so a pattern is valid only if it equals what its row A implies.
 */
package ru.belrolix.instacode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Hu162Calculator {
    /**
     * DOOR takes the side plates as separate input plus only the main plates after them; IGNITION
     * takes every main plate and derives the sides from the first ones.
     */
    enum Source { DOOR, IGNITION }

    /**
     * main is the length of row A; side is the length of rows B and C, or zero when the card has a
     * single fixed side cut.
     */
    static final class Variant {
        final int card;
        final int main;
        final int side;
        final String name;

        Variant(int card, int main, int side, String name) {
            this.card = card;
            this.main = main;
            this.side = side;
            this.name = name;
        }

        /**
         * Door input on a card with sides covers six positions following the side ones: 9-3-3
         * gives positions 4 to 9, 10-4-4 gives 5 to 10.
         */
        int frontCount(Source source) {
            return side > 0 && source == Source.DOOR ? 6 : main;
        }

        int frontStart(Source source) {
            return side > 0 && source == Source.DOOR ? side + 1 : 1;
        }
    }

    static Variant variant(int cardId) {
        switch (cardId) {
            case 2687: return new Variant(cardId, 8, 0, "8-1");
            case 2689: return new Variant(cardId, 9, 3, "9-3-3");
            case 2656: return new Variant(cardId, 10, 4, "10-4-4");
            default: return null;
        }
    }

    static String normalize(String input) {
        return input == null ? "" : input.replaceAll("\\s+", "");
    }

    /**
     * Whitespace is stripped before the length check, so a length of 0 accepts only blank or null
     * input and yields an empty array; first only shifts the position number shown in the error.
     */
    private static int[] digits(String input, int length, int maxValue, int first, String label) {
        String value = normalize(input);
        if (value.length() != length) {
            throw new IllegalArgumentException(UiTranslations.t("Заполните все пластины: ") + label + " (" + length + ").");
        }
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            if (ch < '1' || ch > '0' + maxValue) {
                throw new IllegalArgumentException(label + UiTranslations.t(" - позиция ") + (first + i) + UiTranslations.t(": укажите номер от 1 до ") + maxValue + ".");
            }
            result[i] = ch - '0';
        }
        return result;
    }

    static String calculate(int cardId, Source source, String front, String sideInput) {
        Variant variant = variant(cardId);
        if (variant == null || source == null) {
            throw new IllegalArgumentException(UiTranslations.t("Эта карточка не поддерживает расчёт HU162."));
        }
        if (variant.side == 0 && source == Source.IGNITION) {
            throw new IllegalArgumentException(UiTranslations.t("Для HU162 8-1 используйте общий ввод пластин замка."));
        }
        int[] frontNumbers = digits(front, variant.frontCount(source), 5,
                variant.frontStart(source), UiTranslations.t("Основные пластины"));
        int[] sides = digits(sideInput, variant.side > 0 && source == Source.DOOR ? variant.side : 0, 4,
                1, UiTranslations.t("Боковые пластины"));
        int[] main = new int[variant.main];
        int[] b = new int[variant.side];
        int[] c = new int[variant.side];
        // For 9-3-3 door input the digits go to indexes 3 to 8, leaving indexes 0 to 2 at zero
        // until the side loop fills them.
        int offset = variant.frontStart(source) - 1;
        for (int i = 0; i < frontNumbers.length; i++) {
            main[offset + i] = frontNumbers[i];
        }
        // 1-based positions whose depth is inverted (6 - n) for this variant
        int[] toggle = variant.main == 8 ? new int[]{2, 4, 5, 7}
                : variant.main == 9 ? new int[]{5, 6, 8} : new int[]{6, 8, 9};
        for (int position : toggle) {
            main[position - 1] = 6 - main[position - 1];
        }
        if (variant.side == 0) {
            return join(main) + ";1";
        }
        if (source == Source.DOOR) {
            for (int i = 0; i < variant.side; i++) {
                // Example for 9-3-3 with side input 213: only index 0 is taken directly, so b = 2,
                // 4, 2, c = 3, 1, 3 and row A starts 4, 2, 4.
                boolean direct = variant.main == 9 ? i == 0 : i >= 2;
                b[i] = direct ? sides[i] : 5 - sides[i];
                c[i] = 5 - b[i];
                main[i] = 6 - b[i];
            }
        } else {
            // Position 1 is not in the 9-3-3 toggle list, so it is inverted here before the sides
            // are derived; a row A value outside 2 to 5 would put b or c outside 1 to 4.
            if (variant.main == 9) main[0] = 6 - main[0];
            for (int i = 0; i < variant.side; i++) {
                if (main[i] < 2 || main[i] > 5) {
                    throw new IllegalArgumentException(
                            UiTranslations.t("Пластины зажигания - позиция ")
                                    + (i + 1) + UiTranslations.t(": это значение не даёт допустимую боковую нарезку."));
                }
                b[i] = 6 - main[i];
                c[i] = main[i] - 1;
            }
        }
        return join(main) + ";" + join(b) + ";" + join(c);
    }

    static String fromMain(int cardId, String mainInput) {
        Variant variant = variant(cardId);
        if (variant == null) {
            throw new IllegalArgumentException(UiTranslations.t("Эта карточка не поддерживает расчёт HU162."));
        }
        // Row A is taken as final: no toggles are applied, unlike calculate.
        int[] main = digits(mainInput, variant.main, 5, 1, UiTranslations.t("Готовый ряд A"));
        if (variant.side == 0) return join(main) + ";1";
        int[] b = new int[variant.side];
        int[] c = new int[variant.side];
        for (int i = 0; i < variant.side; i++) {
            if (main[i] < 2) {
                throw new IllegalArgumentException(UiTranslations.t("Готовый ряд A: первые боковые позиции должны иметь значения от 2 до 5."));
            }
            b[i] = 6 - main[i];
            c[i] = main[i] - 1;
        }
        return join(main) + ";" + join(b) + ";" + join(c);
    }


    static String restoreKnownSides(int cardId, String rowAInput) {
        Variant variant = variant(cardId);
        String rowA = normalize(rowAInput);
        // A '?' marks an unknown position; it stays in row A and gives '?' in B and C, as does a
        // side position holding 1.
        if (variant == null || rowA.length() != variant.main || !rowA.matches("[1-5?]+")) {
            throw new IllegalArgumentException(UiTranslations.t("Эта карточка не поддерживает расчёт HU162."));
        }
        if (variant.side == 0) return rowA + ";1";
        StringBuilder b = new StringBuilder();
        StringBuilder c = new StringBuilder();
        for (int i = 0; i < variant.side; i++) {
            char value = rowA.charAt(i);
            if (value >= '2' && value <= '5') {
                b.append(6 - (value - '0'));
                c.append((value - '0') - 1);
            } else {
                b.append('?');
                c.append('?');
            }
        }
        return rowA + ";" + b + ";" + c;
    }

    static boolean validPattern(int cardId, String pattern) {
        try {
            // Only the first segment is used as input; the whole pattern must equal what fromMain
            // derives from it, so any change to B, C or the trailing 1 fails, and null or
            // malformed input lands in the catch and gives false.
            String[] parts = pattern.split(";", -1);
            return fromMain(cardId, parts[0]).equals(pattern);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean validForAxes(int cardId, String pattern, List<Map<String, String>> axes) {
        if (!validPattern(cardId, pattern)) return false;
        String[] parts = pattern.split(";", -1);
        if (parts.length != axes.size()) return false;
        try {
            for (int a = 0; a < parts.length; a++) {
                Map<String, String> axis = axes.get(a);
                // A missing key or non-numeric NoOfCuts throws and becomes false in the catch
                // below.
                if (parts[a].length() != Integer.parseInt(axis.get("NoOfCuts"))) return false;
                // Symbols is split on semicolons, and every character of the part must match one
                // of those entries exactly.
                Set<String> symbols = new HashSet<>(Arrays.asList(axis.get("Symbols").split(";", -1)));
                for (char ch : parts[a].toCharArray()) {
                    if (!symbols.contains(String.valueOf(ch))) return false;
                }
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static int sideWafer(int cutAngle, int centralAngle) {
        if ((cutAngle != 60 && cutAngle != 90) || (centralAngle != 30 && centralAngle != 60)) {
            throw new IllegalArgumentException(UiTranslations.t("Выберите оба показания угла."));
        }
        // Central then cut angle: 30/60 gives 1, 30/90 gives 2, 60/60 gives 3, 60/90 gives 4.
        return (centralAngle == 30 ? 1 : 3) + (cutAngle == 90 ? 1 : 0);
    }

    private static String join(int[] values) {
        StringBuilder out = new StringBuilder();
        for (int value : values) out.append(value);
        return out.toString();
    }
}
