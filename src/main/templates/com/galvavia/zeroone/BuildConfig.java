package com.galvavia.zeroone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ai.z1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 116;
  public static final String VERSION_NAME = "0.8.4";
  public static final boolean DEBUG_BUILD = false;
  public static final String API_URL = "${api.url}";
    public static final String BASE_HOST = "https://api-host.example";
    public static final String AUTHORITY_FILE_PROVIDER = "ai.z1.fileprovider";
}
