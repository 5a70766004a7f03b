package com.quadara.ai;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.quadara.ai";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 10204;
  public static final String VERSION_NAME = "1.2.4";
  public static final boolean DEBUG = false;
  public static final String APAL_ENV = "prod";
  public static final String MQTT_HOST = "203.0.113.10";
  public static final String SERVER_BASE_URL = "https://server.example";
  public static final int MQTT_PORT = 1883;
}
