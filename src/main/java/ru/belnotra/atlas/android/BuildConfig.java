package ru.belnotra.atlas.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.belnotra.solitaire.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Solitaire";
  public static final int VERSION_CODE = 15145334;
  public static final String VERSION_NAME = "5.334";
}
