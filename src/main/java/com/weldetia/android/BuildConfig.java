package com.weldetia.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weldetia.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1306;
  public static final String VERSION_NAME = "1.3.6";
  public static final String OAK = "YOUR_OAK";
}
