package cn.norberio.perch;

/**
 * Auto-generated build configuration.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.norberio.perch";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10300;
  public static final String VERSION_NAME = "0.1.3";
  public static final boolean SPLASH_GATE = false;
}
