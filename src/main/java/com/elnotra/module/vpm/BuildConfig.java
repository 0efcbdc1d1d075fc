package com.elnotra.module.vpm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.elnotra.module.vpm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 880;
  public static final String VERSION_NAME = "8.8.0-SNAPSHOT";
  public static final String MODULE_VERSION = "9.5.5";
}
