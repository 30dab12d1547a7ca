package tw.com.renberio.scmagazine;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tw.com.renberio.googlesc_retail";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googlesc_retail";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "5.1.5";
}
