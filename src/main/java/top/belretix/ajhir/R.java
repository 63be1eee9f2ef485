package top.belretix.ajhir;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int ic_launcher_background = 0x7f060036;

    public static int splash_accent = 0x7f060053;

    public static int splash_background = 0x7f060054;

    public static int splash_text = 0x7f060055;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 0x7f08005f;

    public static int ic_launcher_foreground = 0x7f080060;

    public static int ic_launcher_logo = 0x7f080061;

    public static int ic_stat_notify = 0x7f080062;

    public static int splash_bg_gradient = 0x7f080070;

    public static int splash_logo = 0x7f080071;

    public static int splash_progress_indeterminate = 0x7f080072;

    public static int splash_progress_track = 0x7f080073;

    public static int splash_ring = 0x7f080074;
  }

  public static final class id {
    private id() {
    }

    public static int splash = 0x7f0a008f;

    public static int splash_logo = 0x7f0a0090;

    public static int splash_ring_outer = 0x7f0a0091;

    public static int splash_spinner = 0x7f0a0092;

    public static int splash_title = 0x7f0a0093;

    public static int webview = 0x7f0a00bb;
  }

  public static final class layout {
    private layout() {
    }

    public static int activity_main = 0x7f0d001c;

    public static int view_splash = 0x7f0d002b;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 0x7f0f001c;

    public static int splash_logo_desc = 0x7f0f0031;

    public static int splash_tagline = 0x7f0f0032;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_ajhir = 0x7f10010a;

    public static int Theme_ajhir_Splash = 0x7f10010b;
  }

  public static final class xml {
    private xml() {
    }

    public static int network_security_config = 0x7f120000;
  }
}
