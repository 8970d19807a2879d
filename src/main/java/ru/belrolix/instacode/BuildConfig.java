package ru.belrolix.instacode;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.belrolix.instacode";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 74;
    public static final String VERSION_NAME = "0.49.25";
    public static final boolean XHORSE_CONNECTIONS_ENABLED = false;
}
