package com.callalia.companion;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.callalia.companion";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 47;
    public static final String VERSION_NAME = "1.47";
    public static final boolean PUBLIC_BUILD = true;
}
