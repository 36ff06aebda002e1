package com.samsung.android.camera.effect;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = -1;
  public static final String APPLICATION_ID = "com.samsung.android.camera.effect";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "sdk";
  public static final String VERSION_NAME = "";
}
