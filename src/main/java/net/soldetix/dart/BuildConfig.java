package net.soldetix.dart;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.genmobile.dart";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gm";
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "1.1.10";
  public static final String SERVER = "https://app.carrier.example";
}
