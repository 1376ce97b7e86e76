package jp.ne.gallenor.got;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.ne.gallenor.got";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 175;
  public static final String VERSION_NAME = "1.2.41";
  public static final String ENVELOPE_BASE_URL = "https://api.service.example";
}
