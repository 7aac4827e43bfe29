package com.dranotra;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.opitulus.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0-test";
  public static final boolean TEST_BUILD = true;
  public static final String FEEDBACK_EMAIL = "feedback@mail.example";
}
