package org.torterix.apparecchio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "org.torterix.apparecchio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "J.1RC.om";
  public static final String OCCHIO_SERVICE = "https://connect.example/AppArecchio-Connect/";
}
