package fr.jalbenor.app;

public final class BuildConfig {
  // Fields from default config.
  public static final String APPLICATION_ID = "fr.jalbenor";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String DEFAULT_SERVER_URL = "https://moto-dev.company.example";
  public static final String UPDATE_URL = "https://maj.company.example/moto-maj/app/";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.6";
}
