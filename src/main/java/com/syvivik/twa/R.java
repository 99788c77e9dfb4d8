package com.syvivik.twa;

/**
 * 资源 ID 入口类。
 */
public final class R {

  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_round = 0x7f0e0001;
    private mipmap() {}
  }

  public static final class drawable {
    public static int ic_notification = 0x7f0800ae;
    public static int ic_play = 0x7f0800b0;
    public static int ic_pause = 0x7f0800af;
    public static int ic_skip_previous = 0x7f0800b2;
    public static int ic_skip_next = 0x7f0800b1;

    // 启动页
    public static int splash_background = 0x7f08010c;
    public static int splash_character = 0x7f08010e;
    public static int splash_hi_bubble = 0x7f080111;
    public static int splash_hi_bubble_tail = 0x7f080112;
    public static int splash_vinyl_blue = 0x7f080115;
    public static int splash_vinyl_gold = 0x7f080117;
    public static int splash_vinyl_blue_img = 0x7f080116;
    public static int splash_vinyl_gold_img = 0x7f080118;
    public static int splash_dots = 0x7f08010f;
    public static int splash_progress_track = 0x7f080114;
    public static int splash_bg_gradient = 0x7f08010d;
    public static int splash_ground_glow = 0x7f080110;
    public static int splash_progress_thumb = 0x7f080113;

    private drawable() {}
  }

  public static final class id {
    public static int webView = 0x7f0a0106;

    // 启动页
    public static int splashOverlay = 0x7f0a00d6;
    public static int splashVinylBlue = 0x7f0a00d9;
    public static int splashVinylGold = 0x7f0a00da;
    public static int splashCharacter = 0x7f0a00cf;
    public static int splashBrandTitle = 0x7f0a00ce;
    public static int splashBrandSlogan = 0x7f0a00cd;
    public static int splashProgressTrack = 0x7f0a00d8;
    public static int splashProgressThumb = 0x7f0a00d7;

    public static int splashHiContainer = 0x7f0a00d1;
    public static int splashHiBubble = 0x7f0a00d0;

    public static int splashNote1 = 0x7f0a00d2;
    public static int splashNote2 = 0x7f0a00d3;
    public static int splashNote3 = 0x7f0a00d4;
    public static int splashNote4 = 0x7f0a00d5;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0d001c;
    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f10001c;
    public static int notification_channel_name = 0x7f100072;
    public static int notification_channel_desc = 0x7f100070;
    public static int notification_channel_id = 0x7f100071;
    private string() {}
  }

  public static final class color {
    // theme
    public static int theme_primary = 0x7f060074;
    public static int theme_background = 0x7f060073;

    // 启动页
    public static int splash_bg_start = 0x7f06005b;
    public static int splash_bg_mid = 0x7f06005a;
    public static int splash_bg_end = 0x7f060059;
    public static int splash_glow_purple = 0x7f060061;
    public static int splash_glow_blue = 0x7f060060;
    public static int splash_brand_start = 0x7f06005e;
    public static int splash_brand_mid = 0x7f06005d;
    public static int splash_brand_end = 0x7f06005c;
    public static int splash_slogan = 0x7f060068;
    public static int splash_vinyl_gold_start = 0x7f06006c;
    public static int splash_vinyl_gold_end = 0x7f06006b;
    public static int splash_vinyl_blue_start = 0x7f06006a;
    public static int splash_vinyl_blue_end = 0x7f060069;
    public static int splash_bubble_bg = 0x7f06005f;
    public static int splash_progress_track = 0x7f060067;
    public static int splash_progress_thumb1 = 0x7f060063;
    public static int splash_progress_thumb2 = 0x7f060064;
    public static int splash_progress_thumb3 = 0x7f060065;
    public static int splash_progress_thumb4 = 0x7f060066;
    public static int splash_progress_stroke = 0x7f060062;

    private color() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f130000;
    private xml() {}
  }

  public static final class style {
    public static int Theme_SyviVik = 0x7f11012f;
    private style() {}
  }
}
