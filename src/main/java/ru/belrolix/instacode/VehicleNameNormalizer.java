package ru.belrolix.instacode;

import java.util.Locale;

/**
 * Compact form of a vehicle name for alias prefix matching and for finding a typed name inside a
 * brand's text.
 */
final class VehicleNameNormalizer {
    private VehicleNameNormalizer() {}

    /**
     * Lower-cases and keeps only letters of any script and digits, so "Mercedes-Benz" and
     * "mercedes benz" both give "mercedesbenz". Null, or text with nothing left, gives "".
     */
    static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]", "");
    }
}
