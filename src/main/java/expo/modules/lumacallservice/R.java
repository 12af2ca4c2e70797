package expo.modules.lumacallservice;

public final class R {
  private R() {}
}
