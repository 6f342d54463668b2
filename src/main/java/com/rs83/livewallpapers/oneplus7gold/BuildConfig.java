package com.rs83.livewallpapers.oneplus7gold;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.rs83.livewallpapers.oneplus7gold";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oneplus4";
  public static final int VERSION_CODE = 2098180;
  public static final String VERSION_NAME = "1.0";
}
