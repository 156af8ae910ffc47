package com.jalriro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalriro.upinventory";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uphelp";
  public static final int VERSION_CODE = 174;
  public static final String VERSION_NAME = "4.1.14";
  public static final Boolean enableCrashlytics = true;
  public static final String BUILD_DIR = "/Users/developer/project/android/app/src/uphelpRelease/assets";
}
