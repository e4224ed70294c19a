package org.midevex.midevex;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int midevex_background = 0x7f010000;
    public static int midevex_foreground = 0x7f010001;
    public static int midevex_monochrome = 0x7f010002;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int midevex = 0x7f020000;

    private mipmap() {
    }
  }

  public static final class style {
    public static int MideVexTheme = 0x7f030000;

    private style() {
    }
  }
}
