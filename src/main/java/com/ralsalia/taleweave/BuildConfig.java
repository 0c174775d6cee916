package com.ralsalia.taleweave;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ralsalia.taleweave";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.3.3";
  public static final int VERSION_CODE = 18;
  public static final boolean BILLING_READY = Boolean.parseBoolean("false");
  public static final boolean BILLING_TESTING = Boolean.parseBoolean("false");
  public static final boolean BILLING_QA = Boolean.parseBoolean("false");
  public static final String SUBSCRIPTION_PRODUCT = "taleweave_pass_monthly";
  public static final String SUBSCRIPTION_BASE_PLAN = "monthly";
  public static final boolean ADMOB_CONFIGURED = Boolean.parseBoolean("true");
}
