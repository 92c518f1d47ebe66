package com.oblatro.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.oblatro.app";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.10.0-test";
  public static final String AUTH_BASE = System.getProperty("oblatro.auth_base", "https://auth-service.example");
  public static final String AUTH_PUBLISHABLE_KEY = "YOUR_PUBLISHABLE_KEY";
  public static final String API_BASE = System.getProperty("oblatro.api_base", "https://api-service.example");
  public static final boolean TEST_MODE = true;
}
