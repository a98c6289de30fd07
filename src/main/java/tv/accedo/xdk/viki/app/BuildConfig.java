package tv.accedo.xdk.viki.app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.tv.watch.watchbrasil.vero";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vero";
  public static final int VERSION_CODE = 2021500;
  public static final String VERSION_NAME = "1.2";
  // Fields from product flavor: vero
  public static final String APP_URL = "https://tv-portal.example/prd/androidtv/index.html";
}
