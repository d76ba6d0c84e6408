package com.welrerel.mobileit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welrerel.mobileit.test.copy2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "welrerel_test_copy2";
  public static final int VERSION_CODE = 4002205;
  public static final String VERSION_NAME = "4.2.205-R75";
}
