package com.telberel.mydasma;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telberel.mydasma";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.83";
    public static final int VERSION_CODE = 140;
    public static final String RELEASE_CHANNEL = "fresh-v1";
    public static final boolean FCM_CONFIGURED_AT_BUILD = true;
    public static final String API_BASE_URL = "https://portal.example/sites/bims/public/api.php";
    public static final String PLAY_INTEGRITY_CLOUD_PROJECT_NUMBER = "";
}
