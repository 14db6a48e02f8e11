package br.com.alritor.tracker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.flexitron.tracker";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flexitronFree";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "v1.3.1";
  public static final String FLAVOR_THEME = "flexitron";
  public static final String FLAVOR_VERSION = "free";
}
