package com.example.udp;

/**
 * 自动生成的项目信息
 */
public final class BuildConfig {
  public static final boolean DEBUG = true;
}
