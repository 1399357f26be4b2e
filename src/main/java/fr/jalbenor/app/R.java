package fr.jalbenor.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int launch_background = 0x7f020004;
  }

  public static final class font {
    private font() {}

    public static int barlow_condensed_bold = 0x7f050000;

    public static int barlow_condensed_semibold = 0x7f050001;

    public static int barlow_medium = 0x7f050002;

    public static int barlow_regular = 0x7f050003;

    public static int barlow_semibold = 0x7f050004;
  }

  public static final class raw {
    private raw() {}

    public static int alert = 0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0003;
  }

  public static final class style {
    private style() {}

    public static int Theme_JalbeNor = 0x7f0b0009;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0d0000;

    public static int export_paths = 0x7f0d0001;

    public static int network_security_config = 0x7f0d0002;
  }
}
