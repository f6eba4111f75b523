package com.fendador.capsuredevice;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
