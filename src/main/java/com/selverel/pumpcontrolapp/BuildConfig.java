package com.selverel.pumpcontrolapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selverel.pumpcontrolapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "R16-109";
}
