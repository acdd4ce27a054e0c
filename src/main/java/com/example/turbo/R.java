package com.example.turbo;

/**
 * Application-level resource IDs.
 */
public final class R {

  private R() { /* no instances */ }

  public static final class string {
    public static int app_name = 0x7f090001;
    private string() { /* no instances */ }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f040006;
    public static int ic_launcher_foreground = 0x7f040007;
    private drawable() { /* no instances */ }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
    private mipmap() { /* no instances */ }
  }

  public static final class xml {
    public static int network_security_config = 0x7f0c0000;
    private xml() { /* no instances */ }
  }
}
