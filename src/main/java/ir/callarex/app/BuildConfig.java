package ir.callarex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ir.callarex.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 12;

  public static final String VERSION_NAME = "3.2.4";
}
