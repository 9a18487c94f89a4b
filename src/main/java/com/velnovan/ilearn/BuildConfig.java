package com.velnovan.ilearn;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnovan.ilearn.anc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "anc";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.0.5";
}
