package com.galsavex.duroob;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int colorPrimary = 0x7f060031;

    public static int iconBackground = 0x7f060074;

    public static int notification_icon_color = 0x7f0603b5;

    public static int splashscreen_background = 0x7f0603c5;
  }

  public static final class drawable {

    private drawable() {}

    public static int assets_compass_kaaba = 0x7f080077;

    public static int assets_map_flagblue = 0x7f080078;

    public static int assets_map_flagred = 0x7f080079;

    public static int assets_splashlogo = 0x7f08007a;

    public static int ic_launcher_background = 0x7f080102;

    public static int node_modules_maplibre_maplibrereactnative_lib_module_assets_heading =
        0x7f0801aa;

    public static int notification_icon = 0x7f0801b2;

    public static int rn_edit_text_material = 0x7f0801bd;

    public static int splashscreen_logo = 0x7f0801be;
  }

  public static final class integer {

    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b0049;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;
  }

  public static final class raw {

    private raw() {}

    public static int assets_sounds_arrive = 0x7f110000;

    public static int assets_sounds_start = 0x7f110001;

    public static int assets_sounds_stop = 0x7f110002;

    public static int keep = 0x7f110004;
  }

  public static final class string {

    private string() {}

    public static int app_name = 0x7f12001d;

    public static int expo_splash_screen_resize_mode = 0x7f1200b3;

    public static int gcm_defaultSenderId = 0x7f1200b8;

    public static int google_api_key = 0x7f1200b9;

    public static int google_app_id = 0x7f1200ba;

    public static int google_crash_reporting_api_key = 0x7f1200bb;

    public static int google_storage_bucket = 0x7f1200bc;

    public static int project_id = 0x7f120145;

    public static int react_native_dev_server_ip = 0x7f120147;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 0x7f13000d;

    public static int Theme_App_SplashScreen = 0x7f130287;
  }
}
