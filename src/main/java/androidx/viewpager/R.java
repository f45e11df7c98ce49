package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha = 2130968625;

    public static int font = 2130969101;

    public static int fontProviderAuthority = 2130969103;

    public static int fontProviderCerts = 2130969104;

    public static int fontProviderFetchStrategy = 2130969106;

    public static int fontProviderFetchTimeout = 2130969107;

    public static int fontProviderPackage = 2130969108;

    public static int fontProviderQuery = 2130969109;

    public static int fontStyle = 2130969111;

    public static int fontVariationSettings = 2130969112;

    public static int fontWeight = 2130969113;

    public static int ttcIndex = 2130969853;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131100445;

    public static int notification_icon_bg_color = 2131100446;

    public static int ripple_material_light = 2131100460;

    public static int secondary_text_default_material_light = 2131100462;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131165274;

    public static int compat_button_inset_vertical_material = 2131165275;

    public static int compat_button_padding_horizontal_material = 2131165276;

    public static int compat_button_padding_vertical_material = 2131165277;

    public static int compat_control_corner_material = 2131165278;

    public static int compat_notification_large_icon_max_height = 2131165279;

    public static int compat_notification_large_icon_max_width = 2131165280;

    public static int notification_action_icon_size = 2131165968;

    public static int notification_action_text_size = 2131165969;

    public static int notification_big_circle_margin = 2131165970;

    public static int notification_content_margin_start = 2131165971;

    public static int notification_large_icon_height = 2131165972;

    public static int notification_large_icon_width = 2131165973;

    public static int notification_main_column_padding_top = 2131165974;

    public static int notification_media_narrow_margin = 2131165975;

    public static int notification_right_icon_size = 2131165976;

    public static int notification_right_side_padding_top = 2131165977;

    public static int notification_small_icon_background_padding = 2131165978;

    public static int notification_small_icon_size_as_large = 2131165979;

    public static int notification_subtext_size = 2131165980;

    public static int notification_top_pad = 2131165981;

    public static int notification_top_pad_large_text = 2131165982;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 2131231221;

    public static int notification_bg = 2131231222;

    public static int notification_bg_low = 2131231223;

    public static int notification_bg_low_normal = 2131231224;

    public static int notification_bg_low_pressed = 2131231225;

    public static int notification_bg_normal = 2131231226;

    public static int notification_bg_normal_pressed = 2131231227;

    public static int notification_icon_background = 2131231228;

    public static int notification_template_icon_bg = 2131231230;

    public static int notification_template_icon_low_bg = 2131231231;

    public static int notification_tile_bg = 2131231232;

    public static int notify_panel_notification_icon_bg = 2131231233;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 2131296334;

    public static int action_divider = 2131296337;

    public static int action_image = 2131296338;

    public static int action_text = 2131296348;

    public static int actions = 2131296349;

    public static int async = 2131296370;

    public static int blocking = 2131296388;

    public static int chronometer = 2131296553;

    public static int forever = 2131296787;

    public static int icon = 2131296847;

    public static int icon_group = 2131296848;

    public static int info = 2131296861;

    public static int italic = 2131296870;

    public static int line1 = 2131296885;

    public static int line3 = 2131296886;

    public static int normal = 2131297030;

    public static int notification_background = 2131297034;

    public static int notification_main_column = 2131297035;

    public static int notification_main_column_container = 2131297036;

    public static int right_icon = 2131297231;

    public static int right_side = 2131297232;

    public static int tag_transition_group = 2131297361;

    public static int tag_unhandled_key_event_manager = 2131297362;

    public static int tag_unhandled_key_listeners = 2131297363;

    public static int text = 2131297365;

    public static int text2 = 2131297366;

    public static int time = 2131297382;

    public static int title = 2131297386;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131361862;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 2131493032;

    public static int notification_action_tombstone = 2131493033;

    public static int notification_template_custom_big = 2131493040;

    public static int notification_template_icon_group = 2131493041;

    public static int notification_template_part_chronometer = 2131493045;

    public static int notification_template_part_time = 2131493046;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 2131952518;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2132017630;

    public static int TextAppearance_Compat_Notification_Info = 2132017631;

    public static int TextAppearance_Compat_Notification_Line2 = 2132017633;

    public static int TextAppearance_Compat_Notification_Time = 2132017636;

    public static int TextAppearance_Compat_Notification_Title = 2132017638;

    public static int Widget_Compat_NotificationActionContainer = 2132018003;

    public static int Widget_Compat_NotificationActionText = 2132018004;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968625, 2130969226 };

    public static int[] FontFamily = new int[] { 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110 };

    public static int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969101, 2130969111, 2130969112, 2130969113, 2130969853 };

    public static int[] GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

    public static int[] GradientColorItem = new int[] { 16843173, 16844052 };

    private styleable() {}
  }
}
