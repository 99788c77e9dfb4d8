package com.syvivik.twa;

/**
 * 自带默认 WebView 路由。
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.syvivik.twa";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.3.2";
  public static final boolean DEBUG_MODE = false;
  /** 正式包默认 WebView URL */
  public static final String DEFAULT_WEB_URL = "https://xtmusic.example";
  /** Debug 包默认 WebView URL */
  public static final String DEBUG_WEB_URL = "https://xtmusic.example";
}
