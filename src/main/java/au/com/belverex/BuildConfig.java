package au.com.belverex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "au.com.belverex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 278;
  public static final String VERSION_NAME = "3.11.14";
  // Field from build type: release
  public static final String EF_GAID = "UA-00000000-0";
}
