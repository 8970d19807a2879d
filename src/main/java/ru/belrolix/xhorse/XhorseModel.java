/*
 * Maps advertised Bluetooth names to machine models by prefix and gives each model the GATT UUIDs
 * it uses, all built on the standard Bluetooth base UUID. The first flag of each model selects the
 * characteristic layout; the other two are only stored for callers to read.
 */
package ru.belrolix.xhorse;

import java.util.UUID;

public enum XhorseModel {
    XC_MINI_KM02("KM02", true, false, false),
    XC_MINI_KM03("KM03", true, false, false),
    MINI_PLUS_KM04("KM04", true, false, false),
    MINI_PLUS_KM05("KM05", true, false, false),
    DOLPHIN_KM06("KM06", false, true, false),
    PANDA_KM08("KM08", false, false, false),
    MINI_PLUS_II_KM09("KM09", false, false, false),
    DOLPHIN_II_KM10("KM10", false, false, false),
    DOLPHIN_II_KM11("KM11", false, false, false),
    DOLPHIN_KM12("KM12", false, true, false),
    MINI_PLUS_II_KM13("KM13", false, false, false),
    MINI_PRO_KM14("KM14", false, false, false),
    XC_TWINS_KM15("KM15", false, false, true),
    DOLPHIN_II_KM17("KM17", false, false, true);

    public final String prefix;
    public final boolean legacyFfe1;
    public final boolean queryInstallment;
    public final boolean queryAppSync;
    public static final UUID SERVICE = uuid("ffe0");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, which is written to
     * switch notifications on.
     */
    public static final UUID CCCD = uuid("2902");

    XhorseModel(String prefix, boolean legacy, boolean installment, boolean sync) {
        this.prefix = prefix; legacyFfe1 = legacy; queryInstallment = installment; queryAppSync = sync;
    }

    /** Legacy models share one characteristic (ffe1) for write and notify. */
    public UUID writeUuid() { return uuid(legacyFfe1 ? "ffe1" : "ffe2"); }
    /**
     * Newer models write to ffe2 and notify on ffe3.
     */
    public UUID notifyUuid() { return uuid(legacyFfe1 ? "ffe1" : "ffe3"); }

    public static XhorseModel fromAdvertisedName(String name) {
        // The first constant in declaration order whose prefix starts the name wins; a null or
        // unknown name gives null.
        if (name != null) for (XhorseModel p : values()) if (name.startsWith(p.prefix)) return p;
        return null;
    }

    /**
     * These four models use the 28-byte extended settings layout.
     */
    public boolean plusSettings() {
        return this == MINI_PLUS_II_KM09 || this == MINI_PLUS_II_KM13
                || this == MINI_PRO_KM14 || this == XC_TWINS_KM15;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
