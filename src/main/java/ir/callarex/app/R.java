package ir.callarex.app;

public final class R {
  private R() {}

  public static final class array {
    private array() {}

    public static int collaboration_type_labels = 0x7f030000;

    public static int documentSelectorArray = 0x7f030001;
  }

  public static final class color {
    private color() {}

    public static int author_idle_ring = 0x7f06001d;

    public static int author_story_ring = 0x7f06001e;

    public static int book_accent = 0x7f060023;

    public static int book_ink = 0x7f060024;

    public static int book_muted = 0x7f060025;

    public static int book_surface = 0x7f060026;

    public static int button_bg = 0x7f060031;

    public static int catalog_filter_chip_background = 0x7f06003a;

    public static int catalog_filter_chip_stroke = 0x7f06003b;

    public static int catalog_filter_chip_text = 0x7f06003c;

    public static int checkout_control_tint = 0x7f06003d;

    public static int checkout_outline_text = 0x7f06003e;

    public static int checkout_primary_background = 0x7f06003f;

    public static int checkout_primary_text = 0x7f060040;

    public static int gray = 0x7f06007a;

    public static int kb_audio_background = 0x7f06007d;

    public static int kb_audio_cover_panel = 0x7f06007e;

    public static int kb_audio_glass = 0x7f06007f;

    public static int kb_audio_glass_border = 0x7f060080;

    public static int kb_audio_scrim = 0x7f060081;

    public static int kb_navigation_text = 0x7f060082;

    public static int kb_theme_accent = 0x7f060083;

    public static int kb_theme_border = 0x7f060084;

    public static int kb_theme_gold = 0x7f060085;

    public static int kb_theme_muted = 0x7f060086;

    public static int kb_theme_on_gold = 0x7f060087;

    public static int kb_theme_page = 0x7f060088;

    public static int kb_theme_raised = 0x7f060089;

    public static int kb_theme_selected = 0x7f06008a;

    public static int kb_theme_surface = 0x7f06008b;

    public static int kb_theme_text = 0x7f06008c;

    public static int kb_theme_toolbar = 0x7f06008d;

    public static int ketabestan_push_gold = 0x7f06008e;

    public static int purchase_button_color = 0x7f060328;

    public static int purple_500 = 0x7f060329;

    public static int purple_700 = 0x7f06032a;

    public static int teal_200 = 0x7f060337;

    public static int teal_700 = 0x7f060338;
  }

  public static final class dimen {
    private dimen() {}

    public static int author_idle_ring_width = 0x7f070052;

    public static int author_story_ring_width = 0x7f070053;
  }

  public static final class drawable {
    private drawable() {}

    public static int audio_more_button_background = 0x7f080077;

    public static int audio_player_glass_panel = 0x7f080078;

    public static int background_action_mode = 0x7f08007b;

    public static int barchasp = 0x7f08007c;

    public static int baseline_dashboard_24 = 0x7f08007d;

    public static int baseline_info_24 = 0x7f08007e;

    public static int baseline_local_library_24 = 0x7f08007f;

    public static int bg_audio_mini_player = 0x7f080080;

    public static int bg_auth_input = 0x7f080081;

    public static int bg_auth_night = 0x7f080082;

    public static int bg_auth_note = 0x7f080083;

    public static int bg_badge_gold = 0x7f080084;

    public static int bg_bookshelf_progress_badge = 0x7f080085;

    public static int bg_catalog_library_card = 0x7f080086;

    public static int bg_catalog_showcase_panel = 0x7f080087;

    public static int bg_catalog_tag = 0x7f080088;

    public static int bg_catalog_tag_gold = 0x7f080089;

    public static int bg_checkout_chip_active = 0x7f08008a;

    public static int bg_checkout_chip_disabled = 0x7f08008b;

    public static int bg_checkout_link = 0x7f08008c;

    public static int bg_checkout_screen = 0x7f08008d;

    public static int bg_coming_soon_badge = 0x7f08008e;

    public static int bg_community_detail_stat = 0x7f08008f;

    public static int bg_community_input = 0x7f080090;

    public static int bg_community_official_badge = 0x7f080091;

    public static int bg_community_preview = 0x7f080092;

    public static int bg_community_preview_gold = 0x7f080093;

    public static int bg_community_recommend_badge = 0x7f080094;

    public static int bg_featured_author_badge = 0x7f080095;

    public static int bg_featured_author_icon = 0x7f080096;

    public static int bg_gateway_card = 0x7f080097;

    public static int bg_gateway_hero_scrim = 0x7f080098;

    public static int bg_gateway_open = 0x7f080099;

    public static int bg_gateway_orb = 0x7f08009a;

    public static int bg_gateway_overline = 0x7f08009b;

    public static int bg_ketabestan_logo = 0x7f08009c;

    public static int bg_ketabestan_page = 0x7f08009d;

    public static int bg_newsletter_benefits = 0x7f08009e;

    public static int bg_newsletter_note = 0x7f08009f;

    public static int bg_notebook_portal = 0x7f0800a0;

    public static int bg_otp_digit_phase10 = 0x7f0800a1;

    public static int bg_physical_order_screen = 0x7f0800a2;

    public static int bg_physical_stock_badge = 0x7f0800a3;

    public static int bg_profile_adventure_header = 0x7f0800a4;

    public static int bg_profile_menu_row = 0x7f0800a5;

    public static int bg_profile_role = 0x7f0800a6;

    public static int bg_profile_section = 0x7f0800a7;

    public static int bg_publication_physical_card = 0x7f0800a8;

    public static int bg_publication_price = 0x7f0800a9;

    public static int bg_service_icon_active = 0x7f0800aa;

    public static int bg_service_icon_inactive = 0x7f0800ab;

    public static int bg_service_page_header = 0x7f0800ac;

    public static int bg_service_status_active = 0x7f0800ad;

    public static int bg_service_status_soon = 0x7f0800ae;

    public static int bg_showcase_cover_fade = 0x7f0800af;

    public static int bg_showcase_magic_badge = 0x7f0800b0;

    public static int bg_showcase_section_header = 0x7f0800b1;

    public static int bg_world_map_text = 0x7f0800b2;

    public static int book_board_r30 = 0x7f0800b3;

    public static int book_pages_r29 = 0x7f0800b4;

    public static int book_spine_r29 = 0x7f0800b5;

    public static int btn_gray_background = 0x7f0800ba;

    public static int btn_purple_background = 0x7f0800bb;

    public static int cover = 0x7f0800d3;

    public static int ic_add_white_24dp = 0x7f0800db;

    public static int ic_baseline_arrow_forward_24 = 0x7f0800dd;

    public static int ic_baseline_bookmark_24 = 0x7f0800de;

    public static int ic_baseline_delete_24 = 0x7f0800df;

    public static int ic_baseline_edit_24 = 0x7f0800e0;

    public static int ic_baseline_enhanced_encryption_24 = 0x7f0800e1;

    public static int ic_baseline_headphones_24 = 0x7f0800e2;

    public static int ic_baseline_pause_24 = 0x7f0800e3;

    public static int ic_baseline_play_arrow_24 = 0x7f0800e4;

    public static int ic_baseline_search_24 = 0x7f0800e5;

    public static int ic_catalog_arrow_24 = 0x7f0800ec;

    public static int ic_catalog_empty_48 = 0x7f0800ed;

    public static int ic_catalog_search_24 = 0x7f0800ee;

    public static int ic_checkout_back = 0x7f0800ef;

    public static int ic_community_back = 0x7f0800f2;

    public static int ic_featured_author_28 = 0x7f0800f3;

    public static int ic_gateway_archive = 0x7f0800f4;

    public static int ic_gateway_book = 0x7f0800f5;

    public static int ic_gateway_comic = 0x7f0800f6;

    public static int ic_gateway_fantasy = 0x7f0800f7;

    public static int ic_gateway_knowledge = 0x7f0800f8;

    public static int ic_home_24 = 0x7f0800f9;

    public static int ic_image_error = 0x7f0800fa;

    public static int ic_image_placeholder = 0x7f0800fb;

    public static int ic_ketabestan_notification = 0x7f0800fc;

    public static int ic_ketabestan_push = 0x7f0800fd;

    public static int ic_launcher_foreground = 0x7f0800ff;

    public static int ic_nav_badge = 0x7f080107;

    public static int ic_nav_challenge = 0x7f080108;

    public static int ic_nav_device = 0x7f080109;

    public static int ic_nav_info = 0x7f08010a;

    public static int ic_nav_logout = 0x7f08010b;

    public static int ic_nav_mission = 0x7f08010c;

    public static int ic_nav_profile = 0x7f08010d;

    public static int ic_nav_reward = 0x7f08010e;

    public static int ic_nav_rules = 0x7f08010f;

    public static int ic_nav_star = 0x7f080110;

    public static int ic_nav_wallet = 0x7f080111;

    public static int ic_newsletter_24 = 0x7f080112;

    public static int ic_newsletter_check_20 = 0x7f080113;

    public static int ic_notch = 0x7f080114;

    public static int ic_notebook_portal = 0x7f080115;

    public static int ic_outline_format_size_24 = 0x7f080116;

    public static int ic_outline_menu_24 = 0x7f080117;

    public static int ic_profile_24 = 0x7f080118;

    public static int ic_publication_digital = 0x7f080119;

    public static int ic_publication_physical = 0x7f08011a;

    public static int ic_publication_sample = 0x7f08011b;

    public static int ic_service_collaboration_24 = 0x7f08011d;

    public static int ic_service_events_24 = 0x7f08011e;

    public static int ic_service_rules_24 = 0x7f08011f;

    public static int ic_service_support_24 = 0x7f080120;

    public static int ic_services_24 = 0x7f080121;

    public static int ic_world_map_24 = 0x7f080122;

    public static int icon_overflow = 0x7f080123;

    public static int ketabestan_audio_grass_background = 0x7f080125;

    public static int ketabestan_brand_logo = 0x7f080126;

    public static int ketabestan_city = 0x7f080127;

    public static int ketabestan_events_lighthouse = 0x7f080128;

    public static int ketabestan_forbidden_ruins = 0x7f080129;

    public static int ketabestan_forgotten_forest = 0x7f08012a;

    public static int ketabestan_gateways_hero = 0x7f08012b;

    public static int ketabestan_logo = 0x7f08012c;

    public static int ketabestan_lost_songs = 0x7f08012d;

    public static int ketabestan_midgard_dark_shrine = 0x7f08012e;

    public static int ketabestan_midgard_faction_hall = 0x7f08012f;

    public static int ketabestan_midgard_saar_shrine = 0x7f080130;

    public static int ketabestan_system_splash = 0x7f080131;

    public static int ketabestan_whisper_hall = 0x7f080132;

    public static int ketabestan_world_clouds_far = 0x7f080133;

    public static int ketabestan_world_fog_near = 0x7f080134;

    public static int ketabestan_world_map = 0x7f080135;

    public static int ketabestan_world_sage = 0x7f080136;

    public static int ketabestan_world_sky = 0x7f080137;

    public static int ketabestan_world_terrain = 0x7f080138;

    public static int ketabestan_writers_citadel = 0x7f080139;

    public static int midgard_card_base_ancient_evil = 0x7f08019b;

    public static int midgard_card_base_darkness = 0x7f08019c;

    public static int midgard_card_base_divine = 0x7f08019d;

    public static int midgard_card_base_light_l1 = 0x7f08019e;

    public static int midgard_card_lineage_ancient_evil = 0x7f08019f;

    public static int midgard_card_lineage_ancient_evil_layout = 0x7f0801a0;

    public static int midgard_card_lineage_demon = 0x7f0801a1;

    public static int midgard_card_lineage_demon_layout = 0x7f0801a2;

    public static int midgard_card_lineage_divine = 0x7f0801a3;

    public static int midgard_card_lineage_divine_layout = 0x7f0801a4;

    public static int midgard_card_lineage_fairy = 0x7f0801a5;

    public static int midgard_card_lineage_fairy_layout = 0x7f0801a6;

    public static int midgard_card_lineage_human = 0x7f0801a7;

    public static int midgard_card_lineage_human_layout = 0x7f0801a8;

    public static int midgard_card_lineage_jinn = 0x7f0801a9;

    public static int midgard_card_lineage_jinn_layout = 0x7f0801aa;

    public static int midgard_card_lineage_parizad = 0x7f0801ab;

    public static int midgard_card_lineage_parizad_layout = 0x7f0801ac;

    public static int midgard_card_lineage_thaar = 0x7f0801ad;

    public static int midgard_card_lineage_thaar_layout = 0x7f0801ae;

    public static int midgard_card_sister_abgineh = 0x7f0801af;

    public static int midgard_card_sister_abgineh_layout = 0x7f0801b0;

    public static int midgard_card_sister_bolourin = 0x7f0801b1;

    public static int midgard_card_sister_bolourin_layout = 0x7f0801b2;

    public static int midgard_card_sister_kasgin = 0x7f0801b3;

    public static int midgard_card_sister_kasgin_layout = 0x7f0801b4;

    public static int midgard_card_sister_nasvar = 0x7f0801b5;

    public static int midgard_card_sister_nasvar_layout = 0x7f0801b6;

    public static int midgard_card_sister_sakhrin = 0x7f0801b7;

    public static int midgard_card_sister_sakhrin_layout = 0x7f0801b8;

    public static int midgard_card_sister_simin = 0x7f0801b9;

    public static int midgard_card_sister_simin_layout = 0x7f0801ba;

    public static int midgard_card_sister_zarrin = 0x7f0801bb;

    public static int midgard_card_sister_zarrin_layout = 0x7f0801bc;

    public static int midgard_card_special_nabat = 0x7f0801bd;

    public static int midgard_card_special_nabat_layout = 0x7f0801be;

    public static int midgard_card_special_nabat_network = 0x7f0801bf;

    public static int midgard_card_special_nabat_network_layout = 0x7f0801c0;

    public static int midgard_emblem_crown_castle = 0x7f0801c1;

    public static int midgard_emblem_demon_bull = 0x7f0801c2;

    public static int midgard_emblem_divine = 0x7f0801c3;

    public static int midgard_emblem_eclipse = 0x7f0801c4;

    public static int midgard_emblem_fairy = 0x7f0801c5;

    public static int midgard_emblem_half_crown_sword = 0x7f0801c6;

    public static int midgard_emblem_jinn_lamp = 0x7f0801c7;

    public static int midgard_emblem_mage_staff = 0x7f0801c8;

    public static int midgard_emblem_parizad = 0x7f0801c9;

    public static int midgard_emblem_shield = 0x7f0801ca;

    public static int midgard_emblem_thaar = 0x7f0801cb;

    public static int midgard_emblem_warrior_spear = 0x7f0801cc;

    public static int midgard_emblem_warrior_sword = 0x7f0801cd;

    public static int midgard_emblem_xerxes_goat = 0x7f0801ce;

    public static int otp_background = 0x7f080202;

    public static int outline_forward_30_24 = 0x7f080203;

    public static int outline_replay_30_24 = 0x7f080204;

    public static int progress_xp = 0x7f080205;

    public static int repfr = 0x7f080209;

    public static int selector_blue = 0x7f08020a;

    public static int selector_green = 0x7f08020b;

    public static int selector_purple = 0x7f08020c;

    public static int selector_red = 0x7f08020d;

    public static int selector_yellow = 0x7f08020e;
  }

  public static final class id {
    private id() {}

    public static int about = 0x7f09000e;

    public static int aboutBody = 0x7f09000f;

    public static int aboutContainer = 0x7f090010;

    public static int aboutEmailButton = 0x7f090011;

    public static int aboutEnamadWebView = 0x7f090012;

    public static int aboutHighlights = 0x7f090013;

    public static int aboutLogo = 0x7f090014;

    public static int aboutPhoneButton = 0x7f090015;

    public static int aboutProgress = 0x7f090016;

    public static int aboutSubtitle = 0x7f090017;

    public static int aboutTitle = 0x7f090018;

    public static int aboutToolbar = 0x7f090019;

    public static int aboutVersionValue = 0x7f09001a;

    public static int aboutWebsiteButton = 0x7f09001b;

    public static int actionBadge = 0x7f090040;

    public static int actionIcon = 0x7f090043;

    public static int actionSubtitle = 0x7f090044;

    public static int actionTitle = 0x7f090045;

    public static int action_creator_works_to_publication_detail = 0x7f090050;

    public static int action_navigation_catalog_list_to_navigation_catalog = 0x7f090058;

    public static int action_navigation_catalog_self = 0x7f090059;

    public static int action_navigation_catalog_to_creator_works = 0x7f09005a;

    public static int action_navigation_catalog_to_navigation_catalog_detail = 0x7f09005b;

    public static int activity_container = 0x7f09005f;

    public static int allAuthorsButton = 0x7f090066;

    public static int annotation = 0x7f09006d;

    public static int audioMiniPlayerSlot = 0x7f090073;

    public static int audioMoreButton = 0x7f090074;

    public static int audioSettingsButton = 0x7f090075;

    public static int authorName = 0x7f090076;

    public static int authorPortrait = 0x7f090077;

    public static int authorRing = 0x7f090078;

    public static int blue = 0x7f090085;

    public static int bookAuthor = 0x7f090086;

    public static int bookMeta = 0x7f090087;

    public static int book_cover_view = 0x7f090088;

    public static int book_title_view = 0x7f090089;

    public static int bookmark = 0x7f09008a;

    public static int bookmarkButton = 0x7f09008b;

    public static int bookmark_chapter = 0x7f09008c;

    public static int bookmark_item = 0x7f09008d;

    public static int bookmark_progression = 0x7f09008e;

    public static int bookmark_timestamp = 0x7f09008f;

    public static int bookshelf_addBookFab = 0x7f090090;

    public static int bookshelf_allBooksTitle = 0x7f090091;

    public static int bookshelf_authorText = 0x7f090092;

    public static int bookshelf_bookList = 0x7f090093;

    public static int bookshelf_cardView = 0x7f090094;

    public static int bookshelf_continueAuthor = 0x7f090095;

    public static int bookshelf_continueButton = 0x7f090096;

    public static int bookshelf_continueCard = 0x7f090097;

    public static int bookshelf_continueCover = 0x7f090098;

    public static int bookshelf_continueProgress = 0x7f090099;

    public static int bookshelf_continueProgressText = 0x7f09009a;

    public static int bookshelf_continueTitle = 0x7f09009b;

    public static int bookshelf_countText = 0x7f09009c;

    public static int bookshelf_coverImage = 0x7f09009d;

    public static int bookshelf_emptyState = 0x7f09009e;

    public static int bookshelf_exploreButton = 0x7f09009f;

    public static int bookshelf_lastOpenedText = 0x7f0900a0;

    public static int bookshelf_progressBar = 0x7f0900a1;

    public static int bookshelf_progressIndicator = 0x7f0900a2;

    public static int bookshelf_progressText = 0x7f0900a3;

    public static int bookshelf_readingAction = 0x7f0900a4;

    public static int bookshelf_refreshPurchases = 0x7f0900a5;

    public static int bookshelf_syncStatus = 0x7f0900a6;

    public static int bookshelf_titleText = 0x7f0900a7;

    public static int btnBackToLibrary = 0x7f0900b2;

    public static int btnBuyOrRead = 0x7f0900b3;

    public static int btnBuyPhysical = 0x7f0900b4;

    public static int btnChangePhone = 0x7f0900b5;

    public static int btnEditName = 0x7f0900b6;

    public static int btnEmergencyDevice = 0x7f0900b7;

    public static int btnGiftBook = 0x7f0900b8;

    public static int btnLaterRead = 0x7f0900b9;

    public static int btnLogin = 0x7f0900ba;

    public static int btnManageEmail = 0x7f0900bb;

    public static int btnRegister = 0x7f0900bc;

    public static int btnResend = 0x7f0900bd;

    public static int btnSendOtp = 0x7f0900be;

    public static int btnSubmitOrder = 0x7f0900bf;

    public static int btnVerify = 0x7f0900c0;

    public static int catalogAccessAll = 0x7f0900c7;

    public static int catalogAccessChips = 0x7f0900c8;

    public static int catalogAccessFree = 0x7f0900c9;

    public static int catalogAccessPaid = 0x7f0900ca;

    public static int catalogAccessSubscription = 0x7f0900cb;

    public static int catalogAdvancedFilters = 0x7f0900cc;

    public static int catalogAuthorFilter = 0x7f0900cd;

    public static int catalogDetailAuthorText = 0x7f0900ce;

    public static int catalogDetailCoverImage = 0x7f0900cf;

    public static int catalogDetailDescriptionText = 0x7f0900d0;

    public static int catalogDetailIdentifierText = 0x7f0900d1;

    public static int catalogDetailLanguageText = 0x7f0900d2;

    public static int catalogDetailPagesText = 0x7f0900d3;

    public static int catalogDetailPriceText = 0x7f0900d4;

    public static int catalogDetailPublishedText = 0x7f0900d5;

    public static int catalogDetailPublisherText = 0x7f0900d6;

    public static int catalogDetailSubjectText = 0x7f0900d7;

    public static int catalogDetailSubtitleText = 0x7f0900d8;

    public static int catalogDetailTitleText = 0x7f0900d9;

    public static int catalogDetailTranslatorText = 0x7f0900da;

    public static int catalogEmptyState = 0x7f0900db;

    public static int catalogFiltersToggle = 0x7f0900dc;

    public static int catalogFormatAll = 0x7f0900dd;

    public static int catalogFormatAudio = 0x7f0900de;

    public static int catalogFormatChips = 0x7f0900df;

    public static int catalogFormatComic = 0x7f0900e0;

    public static int catalogFormatPodcast = 0x7f0900e1;

    public static int catalogFormatText = 0x7f0900e2;

    public static int catalogGenreFilter = 0x7f0900e3;

    public static int catalogListExcerptText = 0x7f0900e4;

    public static int catalogListRatingText = 0x7f0900e5;

    public static int catalogList_accessText = 0x7f0900e6;

    public static int catalogList_authorText = 0x7f0900e7;

    public static int catalogList_button = 0x7f0900e8;

    public static int catalogList_cardView = 0x7f0900e9;

    public static int catalogList_coverImage = 0x7f0900ea;

    public static int catalogList_formatText = 0x7f0900eb;

    public static int catalogList_genreText = 0x7f0900ec;

    public static int catalogList_titleText = 0x7f0900ed;

    public static int catalogPublisherFilter = 0x7f0900ee;

    public static int catalogResetFilters = 0x7f0900ef;

    public static int catalogResultCount = 0x7f0900f0;

    public static int catalogScrollList = 0x7f0900f1;

    public static int catalogSearchInput = 0x7f0900f2;

    public static int catalogSearchLayout = 0x7f0900f3;

    public static int catalogShowcaseList = 0x7f0900f4;

    public static int catalogTitle = 0x7f0900f5;

    public static int catalogUrl = 0x7f0900f6;

    public static int catalog_GroupList = 0x7f0900f7;

    public static int catalog_LinearLayout = 0x7f0900f8;

    public static int catalog_LoadingMessage = 0x7f0900f9;

    public static int catalog_NavigationList = 0x7f0900fa;

    public static int catalog_ProgressBar = 0x7f0900fb;

    public static int catalog_PublicationsList = 0x7f0900fc;

    public static int cbSignedCopy = 0x7f0900fd;

    public static int chapterActionButton = 0x7f090106;

    public static int chapterBackButton = 0x7f090107;

    public static int chapterCounter = 0x7f090108;

    public static int chapterDownloadSummary = 0x7f090109;

    public static int chapterList = 0x7f09010a;

    public static int chapterRowMeta = 0x7f09010b;

    public static int chapterRowProgress = 0x7f09010c;

    public static int chapterRowTitle = 0x7f09010d;

    public static int chapterScreenProgress = 0x7f09010e;

    public static int chapterScreenTitle = 0x7f09010f;

    public static int chapterTitle = 0x7f090110;

    public static int chaptersButton = 0x7f090111;

    public static int checkoutAcceptRules = 0x7f090114;

    public static int checkoutAccount = 0x7f090115;

    public static int checkoutApplyCoupon = 0x7f090116;

    public static int checkoutBookTitle = 0x7f090117;

    public static int checkoutCoupon = 0x7f090118;

    public static int checkoutCouponStatus = 0x7f090119;

    public static int checkoutCurrencyForeign = 0x7f09011a;

    public static int checkoutCurrencyRial = 0x7f09011b;

    public static int checkoutDiscount = 0x7f09011c;

    public static int checkoutDiscountRow = 0x7f09011d;

    public static int checkoutFinalPrice = 0x7f09011e;

    public static int checkoutOriginalPrice = 0x7f09011f;

    public static int checkoutPay = 0x7f090120;

    public static int checkoutPayWithCharacterCard = 0x7f090121;

    public static int checkoutPaymentGuide = 0x7f090122;

    public static int checkoutPaymentProblems = 0x7f090123;

    public static int checkoutPrivacyLink = 0x7f090124;

    public static int checkoutProgress = 0x7f090125;

    public static int checkoutRoot = 0x7f090126;

    public static int checkoutTermsLink = 0x7f090127;

    public static int checkoutToolbar = 0x7f090128;

    public static int collaborationEmail = 0x7f090130;

    public static int collaborationMessage = 0x7f090131;

    public static int collaborationName = 0x7f090132;

    public static int collaborationOrganization = 0x7f090133;

    public static int collaborationPhone = 0x7f090134;

    public static int collaborationPortfolio = 0x7f090135;

    public static int collaborationProgress = 0x7f090136;

    public static int collaborationSubmit = 0x7f090137;

    public static int collaborationType = 0x7f090138;

    public static int comic_display_mode_group = 0x7f09013a;

    public static int comic_display_settings = 0x7f09013b;

    public static int comic_fullscreen = 0x7f09013c;

    public static int comic_mode_auto = 0x7f09013d;

    public static int comic_mode_fill = 0x7f09013e;

    public static int comic_mode_fit_height = 0x7f09013f;

    public static int comic_mode_fit_page = 0x7f090140;

    public static int comic_mode_fit_width = 0x7f090141;

    public static int comic_mode_original = 0x7f090142;

    public static int comic_reset_zoom = 0x7f090143;

    public static int comingSoonBadge = 0x7f090144;

    public static int communityAverageRating = 0x7f090145;

    public static int communityBookCover = 0x7f090146;

    public static int communityBookTitle = 0x7f090147;

    public static int communityCard = 0x7f090148;

    public static int communityCardAverage = 0x7f090149;

    public static int communityCardExcerpts = 0x7f09014a;

    public static int communityCardRatings = 0x7f09014b;

    public static int communityCardRecommend = 0x7f09014c;

    public static int communityCardReviews = 0x7f09014d;

    public static int communityCardStars = 0x7f09014e;

    public static int communityCardStatus = 0x7f09014f;

    public static int communityEmptyText = 0x7f090150;

    public static int communityOpenExcerptsButton = 0x7f090151;

    public static int communityOpenReviewsButton = 0x7f090152;

    public static int communityPostStatus = 0x7f090153;

    public static int communityProgress = 0x7f090154;

    public static int communityRatingDistribution = 0x7f090155;

    public static int communityRecommend = 0x7f090156;

    public static int communityStars = 0x7f090157;

    public static int communitySummaryCounts = 0x7f090158;

    public static int communityToolbar = 0x7f090159;

    public static int communityTopExcerptBlock = 0x7f09015a;

    public static int communityTopExcerptText = 0x7f09015b;

    public static int communityTopReviewBlock = 0x7f09015c;

    public static int communityTopReviewText = 0x7f09015d;

    public static int container = 0x7f090163;

    public static int controls = 0x7f090168;

    public static int coverView = 0x7f09016d;

    public static int creatorBadge = 0x7f09016f;

    public static int creatorCommunityButton = 0x7f090170;

    public static int creatorDescription = 0x7f090171;

    public static int creatorEmptyState = 0x7f090172;

    public static int creatorFollowersCount = 0x7f090173;

    public static int creatorName = 0x7f090174;

    public static int creatorPortrait = 0x7f090175;

    public static int creatorWorksCount = 0x7f090176;

    public static int creatorWorksList = 0x7f090177;

    public static int del = 0x7f090182;

    public static int delete = 0x7f090183;

    public static int deleteButton = 0x7f090184;

    public static int deleteChapterButton = 0x7f090185;

    public static int delete_my_excerpt = 0x7f090186;

    public static int detailAuthorRow = 0x7f09018e;

    public static int detailContainer = 0x7f09018f;

    public static int detailIdentifierRow = 0x7f090190;

    public static int detailLanguageRow = 0x7f090191;

    public static int detailPagesRow = 0x7f090192;

    public static int detailPublishedRow = 0x7f090193;

    public static int detailPublisherRow = 0x7f090194;

    public static int detailScrollView = 0x7f090195;

    public static int detailSubjectRow = 0x7f090196;

    public static int detailTranslatorRow = 0x7f090197;

    public static int deviceDate = 0x7f090198;

    public static int deviceName = 0x7f090199;

    public static int deviceRecyclerView = 0x7f09019a;

    public static int downloadAllChaptersButton = 0x7f0901a3;

    public static int downloadCancelButton = 0x7f0901a4;

    public static int downloadPanel = 0x7f0901a5;

    public static int downloadPercent = 0x7f0901a6;

    public static int downloadProgress = 0x7f0901a7;

    public static int downloadStatus = 0x7f0901a8;

    public static int drawer_layout = 0x7f0901b1;

    public static int drm = 0x7f0901b2;

    public static int drm_button_renew = 0x7f0901b3;

    public static int drm_button_return = 0x7f0901b4;

    public static int drm_end = 0x7f0901b5;

    public static int drm_label_actions = 0x7f0901b6;

    public static int drm_start = 0x7f0901b7;

    public static int drm_value_copies_left = 0x7f0901b8;

    public static int drm_value_end = 0x7f0901b9;

    public static int drm_value_issued = 0x7f0901ba;

    public static int drm_value_license_type = 0x7f0901bb;

    public static int drm_value_prints_left = 0x7f0901bc;

    public static int drm_value_provider = 0x7f0901bd;

    public static int drm_value_start = 0x7f0901be;

    public static int drm_value_state = 0x7f0901bf;

    public static int drm_value_updated = 0x7f0901c0;

    public static int editEmail = 0x7f0901c7;

    public static int editName = 0x7f0901c8;

    public static int editPassword = 0x7f0901c9;

    public static int editPhone = 0x7f0901ca;

    public static int edit_my_excerpt = 0x7f0901cb;

    public static int emailLayout = 0x7f0901cf;

    public static int emergencyBack = 0x7f0901d1;

    public static int emergencyCodesBox = 0x7f0901d2;

    public static int emergencyConfirm = 0x7f0901d3;

    public static int emergencyDeviceButton = 0x7f0901d4;

    public static int emergencyEmail = 0x7f0901d5;

    public static int emergencyEmailCode = 0x7f0901d6;

    public static int emergencyPhone = 0x7f0901d7;

    public static int emergencyProgress = 0x7f0901d8;

    public static int emergencyRequestCodes = 0x7f0901d9;

    public static int emergencySmsCode = 0x7f0901da;

    public static int etAddress = 0x7f0901e1;

    public static int etBusinessId = 0x7f0901e2;

    public static int etCity = 0x7f0901e3;

    public static int etName = 0x7f0901e4;

    public static int etNote = 0x7f0901e5;

    public static int etPhone = 0x7f0901e6;

    public static int etPostalCode = 0x7f0901e7;

    public static int etProvince = 0x7f0901e8;

    public static int etShopName = 0x7f0901e9;

    public static int eventsContainer = 0x7f0901ea;

    public static int eventsEmpty = 0x7f0901eb;

    public static int eventsProgress = 0x7f0901ec;

    public static int eventsRetry = 0x7f0901ed;

    public static int excerpt = 0x7f0901ee;

    public static int excerptChapterInput = 0x7f0901ef;

    public static int excerptComposerCard = 0x7f0901f0;

    public static int excerptLikeButton = 0x7f0901f1;

    public static int excerptLimitText = 0x7f0901f2;

    public static int excerptMeta = 0x7f0901f3;

    public static int excerptOfficialBadge = 0x7f0901f4;

    public static int excerptOwner = 0x7f0901f5;

    public static int excerptSortSpinner = 0x7f0901f6;

    public static int excerptText = 0x7f0901f7;

    public static int excerptTextInput = 0x7f0901f8;

    public static int excerptsContainer = 0x7f0901f9;

    public static int excerptsSection = 0x7f0901fa;

    public static int fantasyWorldMap = 0x7f0901ff;

    public static int featuredAuthorsList = 0x7f090200;

    public static int featuredAuthorsProgress = 0x7f090201;

    public static int featuredAuthorsRetry = 0x7f090202;

    public static int featuredAuthorsSection = 0x7f090203;

    public static int featuredAuthorsState = 0x7f090204;

    public static int footnote = 0x7f090212;

    public static int fragment_reader_container = 0x7f090215;

    public static int gatewayDescription = 0x7f090218;

    public static int gatewayIcon = 0x7f090219;

    public static int gatewayOrb = 0x7f09021a;

    public static int gatewayTitle = 0x7f09021b;

    public static int green = 0x7f090221;

    public static int groupView_groupLinks = 0x7f090222;

    public static int groupView_groupPublications = 0x7f090223;

    public static int guideEnabled = 0x7f090227;

    public static int guideMenu = 0x7f090228;

    public static int header = 0x7f090229;

    public static int highlight = 0x7f09022f;

    public static int highlight_chapter = 0x7f090230;

    public static int highlight_overflow = 0x7f090231;

    public static int highlight_text = 0x7f090232;

    public static int highlight_time_stamp = 0x7f090233;

    public static int homeContinueAuthor = 0x7f090236;

    public static int homeContinueButton = 0x7f090237;

    public static int homeContinueCard = 0x7f090238;

    public static int homeContinueCover = 0x7f090239;

    public static int homeContinueProgress = 0x7f09023a;

    public static int homeContinueProgressText = 0x7f09023b;

    public static int homeContinueTitle = 0x7f09023c;

    public static int homeDiscoverButton = 0x7f09023d;

    public static int homeDiscoverCard = 0x7f09023e;

    public static int homeGreeting = 0x7f09023f;

    public static int homeLibraryCount = 0x7f090240;

    public static int homeNotebookButton = 0x7f090241;

    public static int homeOpenLibrary = 0x7f090242;

    public static int homeOpenProfile = 0x7f090243;

    public static int homeOpenSearch = 0x7f090244;

    public static int homeOpenServices = 0x7f090245;

    public static int homeOpeningProgress = 0x7f090246;

    public static int homeReadingCount = 0x7f090247;

    public static int homeRemoteProgress = 0x7f090248;

    public static int homeRemoteSections = 0x7f090249;

    public static int homeRemoteState = 0x7f09024a;

    public static int ib_close = 0x7f09024e;

    public static int imgLogo = 0x7f090257;

    public static int imgLogoOtp = 0x7f090258;

    public static int indentation = 0x7f09025b;

    public static int infoBody = 0x7f09025e;

    public static int infoRoot = 0x7f09025f;

    public static int infoTitle = 0x7f090260;

    public static int infoToolbar = 0x7f090261;

    public static int itemRecycle_headerTitle = 0x7f090267;

    public static int itemRecycle_moreButton = 0x7f090268;

    public static int kb_translate_paragraph = 0x7f09026c;

    public static int ketabestan_update_dialog_tag = 0x7f09026d;

    public static int list_view = 0x7f09027a;

    public static int loginLinkButton = 0x7f09027c;

    public static int logo = 0x7f09027d;

    public static int metadataCard = 0x7f09029c;

    public static int miniAudioBack = 0x7f09029f;

    public static int miniAudioCover = 0x7f0902a0;

    public static int miniAudioForward = 0x7f0902a1;

    public static int miniAudioPlayPause = 0x7f0902a2;

    public static int miniAudioSubtitle = 0x7f0902a3;

    public static int miniAudioTitle = 0x7f0902a4;

    public static int mobile_navigation = 0x7f0902a5;

    public static int moving_watermark = 0x7f0902ad;

    public static int my_excerpts_list = 0x7f0902c6;

    public static int my_excerpts_message = 0x7f0902c7;

    public static int my_excerpts_progress = 0x7f0902c8;

    public static int my_excerpts_retry = 0x7f0902c9;

    public static int nameLayout = 0x7f0902ca;

    public static int navHeaderSubtitle = 0x7f0902cb;

    public static int navHeaderTitle = 0x7f0902cc;

    public static int nav_about = 0x7f0902cd;

    public static int nav_authors = 0x7f0902ce;

    public static int nav_badges = 0x7f0902cf;

    public static int nav_challenges = 0x7f0902d0;

    public static int nav_club = 0x7f0902d1;

    public static int nav_devices = 0x7f0902d3;

    public static int nav_drawer = 0x7f0902d4;

    public static int nav_group_account = 0x7f0902d5;

    public static int nav_host_fragment = 0x7f0902d6;

    public static int nav_logout = 0x7f0902d8;

    public static int nav_missions = 0x7f0902d9;

    public static int nav_profile = 0x7f0902da;

    public static int nav_rewards = 0x7f0902db;

    public static int nav_rules = 0x7f0902dc;

    public static int nav_view = 0x7f0902dd;

    public static int nav_wallet = 0x7f0902de;

    public static int navigation_about = 0x7f0902df;

    public static int navigation_bookshelf = 0x7f0902e6;

    public static int navigation_catalog = 0x7f0902e7;

    public static int navigation_catalog_list = 0x7f0902e8;

    public static int navigation_collaboration = 0x7f0902e9;

    public static int navigation_creator_works = 0x7f0902ea;

    public static int navigation_events = 0x7f0902eb;

    public static int navigation_home = 0x7f0902ed;

    public static int navigation_newsletter = 0x7f0902ee;

    public static int navigation_profile = 0x7f0902ef;

    public static int navigation_publication_detail = 0x7f0902f0;

    public static int navigation_rules = 0x7f0902f1;

    public static int navigation_services = 0x7f0902f2;

    public static int navigation_support = 0x7f0902f3;

    public static int navigation_textView = 0x7f0902f4;

    public static int negative = 0x7f0902f5;

    public static int newsletterArticles = 0x7f0902f9;

    public static int newsletterCopyUsername = 0x7f0902fa;

    public static int newsletterDownload = 0x7f0902fb;

    public static int newsletterMore = 0x7f0902fc;

    public static int newsletterOpenBale = 0x7f0902fd;

    public static int newsletterProgress = 0x7f0902fe;

    public static int newsletterRefresh = 0x7f0902ff;

    public static int newsletterStatus = 0x7f090300;

    public static int newsletterVersion = 0x7f090301;

    public static int noResultLabel = 0x7f090302;

    public static int notch = 0x7f090308;

    public static int note = 0x7f090309;

    public static int otp1 = 0x7f09031e;

    public static int otp2 = 0x7f09031f;

    public static int otp3 = 0x7f090320;

    public static int otp4 = 0x7f090321;

    public static int otp5 = 0x7f090322;

    public static int otp6 = 0x7f090323;

    public static int otpInput = 0x7f090324;

    public static int outline_pager = 0x7f090326;

    public static int outline_reviews = 0x7f090327;

    public static int outline_tab_layout = 0x7f090328;

    public static int overflow = 0x7f09032a;

    public static int overlay = 0x7f09032b;

    public static int passwordLayout = 0x7f090333;

    public static int pattern_watermark = 0x7f090337;

    public static int paymentChecking = 0x7f090338;

    public static int paymentErrorMessage = 0x7f090339;

    public static int paymentErrorPanel = 0x7f09033a;

    public static int paymentProgress = 0x7f09033b;

    public static int paymentRetry = 0x7f09033c;

    public static int paymentToolbar = 0x7f09033d;

    public static int paymentWebContainer = 0x7f09033e;

    public static int paymentWebRoot = 0x7f09033f;

    public static int phoneInput = 0x7f090342;

    public static int phoneLayout = 0x7f090343;

    public static int physicalAvailability = 0x7f090344;

    public static int physicalBookTitle = 0x7f090345;

    public static int physicalCardPrice = 0x7f090346;

    public static int physicalCardStatus = 0x7f090347;

    public static int physicalCardStock = 0x7f090348;

    public static int physicalContent = 0x7f090349;

    public static int physicalCover = 0x7f09034a;

    public static int physicalDiscount = 0x7f09034b;

    public static int physicalDiscountRow = 0x7f09034c;

    public static int physicalErrorMessage = 0x7f09034d;

    public static int physicalErrorPanel = 0x7f09034e;

    public static int physicalLoading = 0x7f09034f;

    public static int physicalProgress = 0x7f090350;

    public static int physicalPurchaseCard = 0x7f090351;

    public static int physicalQuantityMinus = 0x7f090352;

    public static int physicalQuantityPlus = 0x7f090353;

    public static int physicalQuantityValue = 0x7f090354;

    public static int physicalRetry = 0x7f090355;

    public static int physicalRoot = 0x7f090356;

    public static int physicalSelectedStock = 0x7f090357;

    public static int physicalServerNote = 0x7f090358;

    public static int physicalSubtotal = 0x7f090359;

    public static int physicalToolbar = 0x7f09035a;

    public static int physicalTotal = 0x7f09035b;

    public static int physicalUnitPrice = 0x7f09035c;

    public static int physicalVariantGroup = 0x7f09035d;

    public static int physicalWholesaleCard = 0x7f09035e;

    public static int physicalWholesaleFields = 0x7f09035f;

    public static int physicalWholesaleHint = 0x7f090360;

    public static int physicalWholesaleSwitch = 0x7f090361;

    public static int playPause = 0x7f090363;

    public static int playerBackdrop = 0x7f090364;

    public static int positive = 0x7f090367;

    public static int profileAccess = 0x7f09036a;

    public static int profileAccessStatus = 0x7f09036b;

    public static int profileAccountButton = 0x7f09036c;

    public static int profileAdminSection = 0x7f09036d;

    public static int profileAppearance = 0x7f09036e;

    public static int profileAudit = 0x7f09036f;

    public static int profileAvatar = 0x7f090370;

    public static int profileBadges = 0x7f090371;

    public static int profileBookStat = 0x7f090372;

    public static int profileCardMarket = 0x7f090373;

    public static int profileCardVerify = 0x7f090374;

    public static int profileCards = 0x7f090375;

    public static int profileChallenges = 0x7f090376;

    public static int profileClub = 0x7f090377;

    public static int profileContent = 0x7f090378;

    public static int profileCrashReport = 0x7f090379;

    public static int profileExports = 0x7f09037a;

    public static int profileFinance = 0x7f09037b;

    public static int profileGuideHelp = 0x7f09037c;

    public static int profileMissions = 0x7f09037d;

    public static int profileName = 0x7f09037e;

    public static int profilePartnerDashboard = 0x7f09037f;

    public static int profilePartnerSection = 0x7f090380;

    public static int profilePartnerShipping = 0x7f090381;

    public static int profilePhone = 0x7f090382;

    public static int profilePhysicalOrders = 0x7f090383;

    public static int profilePointStat = 0x7f090384;

    public static int profilePurchases = 0x7f090385;

    public static int profileRank = 0x7f090386;

    public static int profileReaderSection = 0x7f090387;

    public static int profileRevenue = 0x7f090388;

    public static int profileRewards = 0x7f090389;

    public static int profileRole = 0x7f09038a;

    public static int profileSales = 0x7f09038b;

    public static int profileSettlements = 0x7f09038c;

    public static int profileStreak = 0x7f09038d;

    public static int profileStreakStat = 0x7f09038e;

    public static int profileUsers = 0x7f09038f;

    public static int profileWallet = 0x7f090390;

    public static int profileWalletStat = 0x7f090391;

    public static int profileWorks = 0x7f090392;

    public static int profileXpLabel = 0x7f090393;

    public static int profileXpProgress = 0x7f090394;

    public static int progressBar = 0x7f090395;

    public static int publicationTitle = 0x7f090398;

    public static int purchaseActions = 0x7f090399;

    public static int purchaseStatusText = 0x7f09039a;

    public static int purchase_button = 0x7f09039b;

    public static int purple = 0x7f09039c;

    public static int reader_excerpt_chapter = 0x7f0903a9;

    public static int reader_excerpt_meta = 0x7f0903aa;

    public static int reader_excerpt_overflow = 0x7f0903ab;

    public static int reader_excerpt_text = 0x7f0903ac;

    public static int recyclerView = 0x7f0903b1;

    public static int red = 0x7f0903b2;

    public static int registerLinkButton = 0x7f0903b3;

    public static int releaseCountdowns = 0x7f0903b4;

    public static int revealSpoilerButton = 0x7f0903b7;

    public static int reviewAdminReply = 0x7f0903b9;

    public static int reviewBadges = 0x7f0903ba;

    public static int reviewComposerCard = 0x7f0903bb;

    public static int reviewHelpfulButton = 0x7f0903bc;

    public static int reviewMeta = 0x7f0903bd;

    public static int reviewProgressBar = 0x7f0903be;

    public static int reviewProgressValue = 0x7f0903bf;

    public static int reviewRatingBar = 0x7f0903c0;

    public static int reviewRecommendCheck = 0x7f0903c1;

    public static int reviewSortSpinner = 0x7f0903c2;

    public static int reviewSpoilerCheck = 0x7f0903c3;

    public static int reviewStars = 0x7f0903c4;

    public static int reviewText = 0x7f0903c5;

    public static int reviewTextInput = 0x7f0903c6;

    public static int reviewTitle = 0x7f0903c7;

    public static int reviewTitleInput = 0x7f0903c8;

    public static int reviewUser = 0x7f0903c9;

    public static int reviewVersionSpinner = 0x7f0903ca;

    public static int reviewsContainer = 0x7f0903cb;

    public static int reviewsSection = 0x7f0903cc;

    public static int rl_custom_layout = 0x7f0903d1;

    public static int root = 0x7f0903d2;

    public static int sampleButton = 0x7f0903d6;

    public static int search = 0x7f0903e1;

    public static int search_overlay = 0x7f0903e9;

    public static int search_recyclerView = 0x7f0903eb;

    public static int select_text = 0x7f0903f0;

    public static int sendOtpButton = 0x7f0903f3;

    public static int serviceEntryDescription = 0x7f0903f4;

    public static int serviceEntryIcon = 0x7f0903f5;

    public static int serviceEntryOrb = 0x7f0903f6;

    public static int serviceEntryTitle = 0x7f0903f7;

    public static int serviceEvents = 0x7f0903f8;

    public static int serviceNewsletter = 0x7f0903f9;

    public static int serviceRequests = 0x7f0903fa;

    public static int serviceRules = 0x7f0903fb;

    public static int serviceSupport = 0x7f0903fc;

    public static int settings = 0x7f0903fd;

    public static int sharePublicationButton = 0x7f0903fe;

    public static int showcaseBanner = 0x7f090405;

    public static int showcaseBannerImage = 0x7f090406;

    public static int showcaseBannerTitle = 0x7f090407;

    public static int showcaseBookAuthor = 0x7f090408;

    public static int showcaseBookCover = 0x7f090409;

    public static int showcaseBookStars = 0x7f09040a;

    public static int showcaseBookTitle = 0x7f09040b;

    public static int showcaseBookVotes = 0x7f09040c;

    public static int showcaseEmpty = 0x7f09040d;

    public static int showcasePublications = 0x7f09040e;

    public static int showcaseSectionDirection = 0x7f09040f;

    public static int showcaseSectionTitle = 0x7f090410;

    public static int sidemark = 0x7f090411;

    public static int skipBackward = 0x7f090413;

    public static int skipForward = 0x7f090415;

    public static int sleepTimerButton = 0x7f090417;

    public static int submitExcerptButton = 0x7f090436;

    public static int submitReviewButton = 0x7f090437;

    public static int supportMessage = 0x7f090439;

    public static int supportName = 0x7f09043a;

    public static int supportPhone = 0x7f09043b;

    public static int supportProgress = 0x7f09043c;

    public static int supportSubject = 0x7f09043e;

    public static int supportSubmit = 0x7f09043f;

    public static int tabExcerpts = 0x7f090440;

    public static int tabReviews = 0x7f090442;

    public static int tab_bookshelf = 0x7f090443;

    public static int tab_home = 0x7f090444;

    public static int tab_profile = 0x7f090445;

    public static int tab_search = 0x7f090446;

    public static int tab_services = 0x7f090447;

    public static int text = 0x7f090455;

    public static int textPhone = 0x7f090458;

    public static int timelineBar = 0x7f090467;

    public static int timelineDuration = 0x7f090468;

    public static int timelinePosition = 0x7f090469;

    public static int toc = 0x7f09046d;

    public static int toolbar = 0x7f09046f;

    public static int tts = 0x7f09047e;

    public static int tvTimer = 0x7f09047f;

    public static int txtAppVersion = 0x7f090480;

    public static int txtDeviceId = 0x7f090481;

    public static int txtDeviceName = 0x7f090482;

    public static int txtEmail = 0x7f090483;

    public static int txtName = 0x7f090484;

    public static int txtOsVersion = 0x7f090485;

    public static int txtPhone = 0x7f090486;

    public static int typeText = 0x7f090487;

    public static int underline = 0x7f090489;

    public static int verifyOtpButton = 0x7f09048e;

    public static int worldMapGestureHint = 0x7f0904a1;

    public static int worldMapHeader = 0x7f0904a2;

    public static int yellow = 0x7f0904a9;
  }

  public static final class layout {
    private layout() {}

    public static int activity_about = 0x7f0c001c;

    public static int activity_audio_chapters = 0x7f0c001d;

    public static int activity_book_community = 0x7f0c001e;

    public static int activity_checkout_info = 0x7f0c001f;

    public static int activity_device_manager = 0x7f0c0020;

    public static int activity_digital_purchase = 0x7f0c0021;

    public static int activity_emergency_device_change = 0x7f0c0022;

    public static int activity_login = 0x7f0c0023;

    public static int activity_main = 0x7f0c0024;

    public static int activity_otp_verify = 0x7f0c0025;

    public static int activity_payment_checkout = 0x7f0c0026;

    public static int activity_payment_webview = 0x7f0c0027;

    public static int activity_physical_order = 0x7f0c0028;

    public static int activity_profile = 0x7f0c0029;

    public static int activity_reader = 0x7f0c002a;

    public static int activity_register = 0x7f0c002b;

    public static int activity_show_device = 0x7f0c002c;

    public static int activity_splash = 0x7f0c002d;

    public static int add_catalog_dialog = 0x7f0c002e;

    public static int fragment_about = 0x7f0c0041;

    public static int fragment_audiobook = 0x7f0c0042;

    public static int fragment_bookshelf = 0x7f0c0043;

    public static int fragment_catalog = 0x7f0c0044;

    public static int fragment_catalog_feed_list = 0x7f0c0045;

    public static int fragment_collaboration = 0x7f0c0046;

    public static int fragment_creator_works = 0x7f0c0047;

    public static int fragment_drm_management = 0x7f0c0048;

    public static int fragment_events = 0x7f0c0049;

    public static int fragment_home = 0x7f0c004a;

    public static int fragment_listview = 0x7f0c004b;

    public static int fragment_my_excerpts = 0x7f0c004c;

    public static int fragment_newsletter = 0x7f0c004d;

    public static int fragment_outline = 0x7f0c004e;

    public static int fragment_profile = 0x7f0c004f;

    public static int fragment_publication_detail = 0x7f0c0050;

    public static int fragment_reader = 0x7f0c0051;

    public static int fragment_rules = 0x7f0c0052;

    public static int fragment_search = 0x7f0c0053;

    public static int fragment_services = 0x7f0c0054;

    public static int fragment_support = 0x7f0c0055;

    public static int item_audio_chapter = 0x7f0c0058;

    public static int item_author_spotlight = 0x7f0c0059;

    public static int item_book_excerpt = 0x7f0c005a;

    public static int item_book_review = 0x7f0c005b;

    public static int item_device = 0x7f0c005c;

    public static int item_discovery_gateway = 0x7f0c005d;

    public static int item_group_view = 0x7f0c005e;

    public static int item_profile_action = 0x7f0c005f;

    public static int item_reader_excerpt = 0x7f0c0060;

    public static int item_recycle_book = 0x7f0c0061;

    public static int item_recycle_bookmark = 0x7f0c0062;

    public static int item_recycle_button = 0x7f0c0063;

    public static int item_recycle_catalog = 0x7f0c0064;

    public static int item_recycle_highlight = 0x7f0c0065;

    public static int item_recycle_horizontal = 0x7f0c0066;

    public static int item_recycle_navigation = 0x7f0c0067;

    public static int item_recycle_search = 0x7f0c0068;

    public static int item_service_entry = 0x7f0c0069;

    public static int item_showcase_publication = 0x7f0c006a;

    public static int item_showcase_section = 0x7f0c006b;

    public static int nav_header = 0x7f0c00a7;

    public static int popup_footnote = 0x7f0c00b7;

    public static int popup_note = 0x7f0c00b8;

    public static int section_header = 0x7f0c00c0;

    public static int view_action_mode = 0x7f0c00c5;

    public static int view_action_mode_reverse = 0x7f0c00c6;

    public static int view_audio_mini_player = 0x7f0c00c7;

    public static int view_notebook_portal = 0x7f0c00c8;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav_menu = 0x7f0e0000;

    public static int menu_action_mode = 0x7f0e0001;

    public static int menu_bookmark = 0x7f0e0002;

    public static int menu_my_excerpt = 0x7f0e0003;

    public static int menu_reader = 0x7f0e0004;

    public static int nav_drawer_menu = 0x7f0e0005;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_background = 0x7f0f0001;

    public static int ic_launcher_foreground = 0x7f0f0002;

    public static int ic_launcher_round = 0x7f0f0003;
  }

  public static final class navigation {
    private navigation() {}

    public static int about = 0x7f100000;

    public static int bookshelf = 0x7f100001;

    public static int catalogs = 0x7f100002;

    public static int home = 0x7f100003;

    public static int navigation = 0x7f100004;

    public static int profile = 0x7f100005;

    public static int services = 0x7f100006;
  }

  public static final class plurals {
    private plurals() {}

    public static int bookshelf_book_count = 0x7f110000;

    public static int catalog_results_count = 0x7f110001;

    public static int creator_works_count = 0x7f110002;

    public static int featured_author_works_count = 0x7f110003;

    public static int home_stage7_library_count = 0x7f110004;

    public static int home_stage7_reading_count = 0x7f110005;

    public static int lcp_error_license_status_revoked = 0x7f110006;
  }

  public static final class raw {
    private raw() {}

    public static int midgard_seal_crack = 0x7f120001;

    public static int world_travel_waves = 0x7f120002;

    public static int world_travel_whisper = 0x7f120003;
  }

  public static final class string {
    private string() {}

    public static int about_action_email = 0x7f13001b;

    public static int about_action_phone = 0x7f13001c;

    public static int about_action_website = 0x7f13001d;

    public static int about_default_body = 0x7f13001e;

    public static int about_default_email = 0x7f13001f;

    public static int about_default_highlights = 0x7f130020;

    public static int about_default_phone = 0x7f130021;

    public static int about_default_subtitle = 0x7f130022;

    public static int about_default_title = 0x7f130023;

    public static int about_default_website = 0x7f130024;

    public static int about_fallback_to_local = 0x7f130025;

    public static int about_no_handler = 0x7f130026;

    public static int about_section_contact = 0x7f130027;

    public static int about_section_mission = 0x7f130028;

    public static int about_section_story = 0x7f130029;

    public static int about_section_trust = 0x7f13002a;

    public static int acknowledgements_french_state = 0x7f13002b;

    public static int acknowledgements_label = 0x7f13002c;

    public static int action_mode_menu_excerpt = 0x7f13002d;

    public static int action_mode_menu_highlight = 0x7f13002e;

    public static int action_mode_menu_note = 0x7f13002f;

    public static int action_mode_menu_underline = 0x7f130030;

    public static int add_a_note = 0x7f130031;

    public static int add_an_annotation = 0x7f130032;

    public static int add_book = 0x7f130033;

    public static int add_catalog = 0x7f130034;

    public static int app_name = 0x7f130036;

    public static int app_version = 0x7f130037;

    public static int app_version_header = 0x7f130038;

    public static int app_version_label = 0x7f130039;

    public static int author_has_fresh_post = 0x7f13003b;

    public static int blue = 0x7f13003c;

    public static int bookmark_added = 0x7f13003d;

    public static int bookmark_exists = 0x7f13003e;

    public static int bookmarks_tab_label = 0x7f13003f;

    public static int bookshelf_all_books = 0x7f130040;

    public static int bookshelf_continue_label = 0x7f130041;

    public static int bookshelf_continue_reading = 0x7f130042;

    public static int bookshelf_continue_short = 0x7f130043;

    public static int bookshelf_empty_message = 0x7f130044;

    public static int bookshelf_empty_title = 0x7f130045;

    public static int bookshelf_explore_books = 0x7f130046;

    public static int bookshelf_finished = 0x7f130047;

    public static int bookshelf_last_opened_value = 0x7f130048;

    public static int bookshelf_my_library = 0x7f130049;

    public static int bookshelf_progress_value = 0x7f13004a;

    public static int bookshelf_read_again = 0x7f13004b;

    public static int bookshelf_ready_to_read = 0x7f13004c;

    public static int bookshelf_saved_position = 0x7f13004d;

    public static int bookshelf_start_reading = 0x7f13004e;

    public static int bookshelf_unknown_author = 0x7f13004f;

    public static int bsd_license_label = 0x7f130056;

    public static int bsd_license_label_accessible = 0x7f130057;

    public static int cancel = 0x7f13005f;

    public static int catalog_access_free = 0x7f130060;

    public static int catalog_access_paid = 0x7f130061;

    public static int catalog_access_subscription = 0x7f130062;

    public static int catalog_all_special_authors = 0x7f130063;

    public static int catalog_authors_empty = 0x7f130064;

    public static int catalog_authors_error = 0x7f130065;

    public static int catalog_authors_loading = 0x7f130066;

    public static int catalog_authors_retry = 0x7f130067;

    public static int catalog_detail_download_button = 0x7f130068;

    public static int catalog_discover_subtitle = 0x7f130069;

    public static int catalog_discover_title = 0x7f13006a;

    public static int catalog_empty_filters = 0x7f13006b;

    public static int catalog_featured_author_badge = 0x7f13006c;

    public static int catalog_featured_author_name = 0x7f13006d;

    public static int catalog_filter_access = 0x7f13006e;

    public static int catalog_filter_all = 0x7f13006f;

    public static int catalog_filter_all_authors = 0x7f130070;

    public static int catalog_filter_all_genres = 0x7f130071;

    public static int catalog_filter_all_publishers = 0x7f130072;

    public static int catalog_filter_author = 0x7f130073;

    public static int catalog_filter_format = 0x7f130074;

    public static int catalog_filter_genre = 0x7f130075;

    public static int catalog_filter_publisher = 0x7f130076;

    public static int catalog_format_audio = 0x7f130077;

    public static int catalog_format_comic = 0x7f130078;

    public static int catalog_format_text = 0x7f130079;

    public static int catalog_list_more = 0x7f13007a;

    public static int catalog_parse_error = 0x7f13007b;

    public static int catalog_reset_filters = 0x7f13007c;

    public static int catalog_search_hint = 0x7f13007d;

    public static int catalog_showcase_empty = 0x7f13007e;

    public static int catalog_special_authors = 0x7f13007f;

    public static int catalog_unknown_author = 0x7f130080;

    public static int chapter_page = 0x7f130081;

    public static int checkout_accept_rules = 0x7f130085;

    public static int checkout_account_value = 0x7f130086;

    public static int checkout_adjustment_not_applied = 0x7f130087;

    public static int checkout_apply_coupon = 0x7f130088;

    public static int checkout_complete_free_purchase = 0x7f130089;

    public static int checkout_confirming_payment = 0x7f13008a;

    public static int checkout_connection_error = 0x7f13008b;

    public static int checkout_coupon_applied = 0x7f13008c;

    public static int checkout_coupon_hint = 0x7f13008d;

    public static int checkout_coupon_section = 0x7f13008e;

    public static int checkout_currency_foreign = 0x7f13008f;

    public static int checkout_currency_rial = 0x7f130090;

    public static int checkout_currency_section = 0x7f130091;

    public static int checkout_discount_label = 0x7f130092;

    public static int checkout_error_title = 0x7f130093;

    public static int checkout_final_price_label = 0x7f130094;

    public static int checkout_foreign_coming_soon = 0x7f130095;

    public static int checkout_gateway_load_error = 0x7f130096;

    public static int checkout_invalid_amount = 0x7f130097;

    public static int checkout_invalid_order = 0x7f130098;

    public static int checkout_invalid_server_response = 0x7f130099;

    public static int checkout_original_price_label = 0x7f13009a;

    public static int checkout_pay = 0x7f13009b;

    public static int checkout_pay_amount = 0x7f13009c;

    public static int checkout_payment_guide_body = 0x7f13009d;

    public static int checkout_payment_guide_link = 0x7f13009e;

    public static int checkout_payment_guide_title = 0x7f13009f;

    public static int checkout_payment_not_completed = 0x7f1300a0;

    public static int checkout_payment_not_confirmed = 0x7f1300a1;

    public static int checkout_payment_problems_body = 0x7f1300a2;

    public static int checkout_payment_problems_link = 0x7f1300a3;

    public static int checkout_payment_problems_title = 0x7f1300a4;

    public static int checkout_payment_start_failed = 0x7f1300a5;

    public static int checkout_privacy_body = 0x7f1300a6;

    public static int checkout_privacy_link = 0x7f1300a7;

    public static int checkout_privacy_title = 0x7f1300a8;

    public static int checkout_purchase_completed = 0x7f1300a9;

    public static int checkout_quote_failed = 0x7f1300aa;

    public static int checkout_rules_required_message = 0x7f1300ab;

    public static int checkout_rules_required_title = 0x7f1300ac;

    public static int checkout_secure_gateway = 0x7f1300ad;

    public static int checkout_terms_body = 0x7f1300ae;

    public static int checkout_terms_link = 0x7f1300af;

    public static int checkout_terms_title = 0x7f1300b0;

    public static int checkout_title = 0x7f1300b1;

    public static int checkout_toman_value = 0x7f1300b2;

    public static int close = 0x7f1300b4;

    public static int collaboration_email = 0x7f1300b7;

    public static int collaboration_email_error = 0x7f1300b8;

    public static int collaboration_heading = 0x7f1300b9;

    public static int collaboration_message = 0x7f1300ba;

    public static int collaboration_name = 0x7f1300bb;

    public static int collaboration_network_error = 0x7f1300bc;

    public static int collaboration_organization = 0x7f1300bd;

    public static int collaboration_phone = 0x7f1300be;

    public static int collaboration_portfolio = 0x7f1300bf;

    public static int collaboration_process = 0x7f1300c0;

    public static int collaboration_submit = 0x7f1300c1;

    public static int collaboration_subtitle = 0x7f1300c2;

    public static int collaboration_title = 0x7f1300c3;

    public static int collaboration_type = 0x7f1300c4;

    public static int collaboration_url_error = 0x7f1300c5;

    public static int comic_display_settings = 0x7f1300c6;

    public static int comic_fullscreen = 0x7f1300c7;

    public static int comic_mode_auto = 0x7f1300c8;

    public static int comic_mode_fill = 0x7f1300c9;

    public static int comic_mode_fit_height = 0x7f1300ca;

    public static int comic_mode_fit_page = 0x7f1300cb;

    public static int comic_mode_fit_width = 0x7f1300cc;

    public static int comic_mode_original = 0x7f1300cd;

    public static int comic_reset_zoom = 0x7f1300ce;

    public static int community_add_excerpt = 0x7f1300e1;

    public static int community_admin_reply = 0x7f1300e2;

    public static int community_card_loading = 0x7f1300e3;

    public static int community_card_no_rating = 0x7f1300e4;

    public static int community_card_open_excerpts = 0x7f1300e5;

    public static int community_card_open_reviews = 0x7f1300e6;

    public static int community_card_title = 0x7f1300e7;

    public static int community_card_write_review = 0x7f1300e8;

    public static int community_catalog_no_rating = 0x7f1300e9;

    public static int community_catalog_rating = 0x7f1300ea;

    public static int community_chapter_hint = 0x7f1300eb;

    public static int community_connection_error = 0x7f1300ec;

    public static int community_disabled = 0x7f1300ed;

    public static int community_excerpt_hint = 0x7f1300ee;

    public static int community_excerpt_limit = 0x7f1300ef;

    public static int community_excerpts_tab = 0x7f1300f0;

    public static int community_helpful = 0x7f1300f1;

    public static int community_likes = 0x7f1300f2;

    public static int community_login_required = 0x7f1300f3;

    public static int community_my_private_excerpt_owner = 0x7f1300f4;

    public static int community_no_excerpts = 0x7f1300f5;

    public static int community_no_reviews = 0x7f1300f6;

    public static int community_official_excerpt = 0x7f1300f7;

    public static int community_private_excerpt_badge = 0x7f1300f8;

    public static int community_private_excerpt_meta = 0x7f1300f9;

    public static int community_progress_value = 0x7f1300fa;

    public static int community_rating_required = 0x7f1300fb;

    public static int community_reading_progress_label = 0x7f1300fc;

    public static int community_recommend_check = 0x7f1300fd;

    public static int community_recommend_percent = 0x7f1300fe;

    public static int community_reveal_spoiler = 0x7f1300ff;

    public static int community_review_hint = 0x7f130100;

    public static int community_review_title_hint = 0x7f130101;

    public static int community_reviews_tab = 0x7f130102;

    public static int community_showcase_no_votes = 0x7f130103;

    public static int community_showcase_stars = 0x7f130104;

    public static int community_showcase_votes = 0x7f130105;

    public static int community_spoiler_check = 0x7f130106;

    public static int community_submit_excerpt = 0x7f130107;

    public static int community_submit_review = 0x7f130108;

    public static int community_summary_counts = 0x7f130109;

    public static int community_title = 0x7f13010a;

    public static int community_top_excerpt = 0x7f13010b;

    public static int community_top_review = 0x7f13010c;

    public static int community_verified_buyer = 0x7f13010d;

    public static int community_your_review = 0x7f13010e;

    public static int confirm_delete_book_text = 0x7f13010f;

    public static int confirm_delete_book_title = 0x7f130110;

    public static int confirm_delete_catalog_text = 0x7f130111;

    public static int confirm_delete_catalog_title = 0x7f130112;

    public static int contents_tab_label = 0x7f130113;

    public static int copyright = 0x7f130115;

    public static int copyright_label = 0x7f130116;

    public static int cover_image = 0x7f130117;

    public static int creator_empty_state = 0x7f130118;

    public static int creator_works_description = 0x7f130119;

    public static int creator_works_toolbar = 0x7f13011a;

    public static int delete = 0x7f13011e;

    public static int delete_highlight_or_annotation = 0x7f13011f;

    public static int details = 0x7f130121;

    public static int drm_information_header = 0x7f130122;

    public static int drm_label_actions = 0x7f130123;

    public static int drm_label_copies_left = 0x7f130124;

    public static int drm_label_end = 0x7f130125;

    public static int drm_label_issued = 0x7f130126;

    public static int drm_label_license_type = 0x7f130127;

    public static int drm_label_prints_left = 0x7f130128;

    public static int drm_label_provider = 0x7f130129;

    public static int drm_label_renew = 0x7f13012a;

    public static int drm_label_return = 0x7f13012b;

    public static int drm_label_rights = 0x7f13012c;

    public static int drm_label_start = 0x7f13012d;

    public static int drm_label_state = 0x7f13012e;

    public static int drm_label_updated = 0x7f13012f;

    public static int enter_title = 0x7f130131;

    public static int enter_url = 0x7f130132;

    public static int epubactivity_book_nav_options = 0x7f130133;

    public static int epubactivity_drm_info = 0x7f130134;

    public static int epubactivity_read_aloud_start = 0x7f130135;

    public static int epubactivity_search = 0x7f130136;

    public static int epubactivity_set_bookmark = 0x7f130137;

    public static int epubactivity_settings = 0x7f130138;

    public static int error_unexpected = 0x7f13014c;

    public static int events_empty = 0x7f13014d;

    public static int events_heading = 0x7f13014e;

    public static int events_join = 0x7f13014f;

    public static int events_load_error = 0x7f130150;

    public static int events_no_link = 0x7f130151;

    public static int events_retry = 0x7f130152;

    public static int events_subtitle = 0x7f130153;

    public static int events_title = 0x7f130154;

    public static int failed_parsing_catalog = 0x7f130161;

    public static int featured_author_description = 0x7f130166;

    public static int gateway_audio_description = 0x7f130167;

    public static int gateway_audio_title = 0x7f130168;

    public static int gateway_choose_path = 0x7f130169;

    public static int gateway_comic_description = 0x7f13016a;

    public static int gateway_comic_title = 0x7f13016b;

    public static int gateway_fantasy_description = 0x7f13016c;

    public static int gateway_fantasy_filter = 0x7f13016d;

    public static int gateway_fantasy_title = 0x7f13016e;

    public static int gateway_free_description = 0x7f13016f;

    public static int gateway_free_title = 0x7f130170;

    public static int gateway_heading = 0x7f130171;

    public static int gateway_knowledge_description = 0x7f130172;

    public static int gateway_knowledge_filter = 0x7f130173;

    public static int gateway_knowledge_title = 0x7f130174;

    public static int gateway_open = 0x7f130175;

    public static int gateway_overline = 0x7f130176;

    public static int gateway_subtitle = 0x7f130177;

    public static int gateway_text_description = 0x7f130178;

    public static int gateway_text_title = 0x7f130179;

    public static int gcm_defaultSenderId = 0x7f13017a;

    public static int github_tab_label = 0x7f13017b;

    public static int github_tag = 0x7f13017c;

    public static int go_backward_30_seconds = 0x7f13017d;

    public static int go_forward_30_seconds = 0x7f13017e;

    public static int google_api_key = 0x7f13017f;

    public static int google_app_id = 0x7f130180;

    public static int google_crash_reporting_api_key = 0x7f130181;

    public static int google_storage_bucket = 0x7f130182;

    public static int green = 0x7f130183;

    public static int highlights_tab_label = 0x7f130185;

    public static int home_stage7_continue_heading = 0x7f130186;

    public static int home_stage7_discover_action = 0x7f130187;

    public static int home_stage7_discover_message = 0x7f130188;

    public static int home_stage7_discover_title = 0x7f130189;

    public static int home_stage7_greeting_guest = 0x7f13018a;

    public static int home_stage7_greeting_user = 0x7f13018b;

    public static int home_stage7_hero_subtitle = 0x7f13018c;

    public static int home_stage7_library_label = 0x7f13018d;

    public static int home_stage7_quick_access = 0x7f13018e;

    public static int home_stage7_reading_label = 0x7f13018f;

    public static int import_error = 0x7f130191;

    public static int import_publication_download_failed = 0x7f130192;

    public static int import_publication_inconsistent_state = 0x7f130193;

    public static int import_publication_no_acquisition = 0x7f130194;

    public static int import_publication_success = 0x7f130195;

    public static int import_publication_unable_add_pub_database = 0x7f130196;

    public static int import_publication_unexpected_io_exception = 0x7f130197;

    public static int invalid_title = 0x7f13019a;

    public static int invalid_url = 0x7f13019b;

    public static int kb_translate_paragraph = 0x7f13019d;

    public static int kb_translation_close = 0x7f13019e;

    public static int kb_translation_continue = 0x7f13019f;

    public static int kb_translation_copied = 0x7f1301a0;

    public static int kb_translation_copy = 0x7f1301a1;

    public static int kb_translation_missing = 0x7f1301a2;

    public static int kb_translation_title = 0x7f1301a3;

    public static int kb_translation_tools = 0x7f1301a4;

    public static int landmarks_tab_label = 0x7f1301a5;

    public static int lcp_error_container_file_not_found = 0x7f1301a6;

    public static int lcp_error_container_open_failed = 0x7f1301a7;

    public static int lcp_error_container_read_failed = 0x7f1301a8;

    public static int lcp_error_container_write_failed = 0x7f1301a9;

    public static int lcp_error_crl_fetching = 0x7f1301aa;

    public static int lcp_error_decryption_content_decrypt_error = 0x7f1301ab;

    public static int lcp_error_decryption_content_key_decrypt_error = 0x7f1301ac;

    public static int lcp_error_license_integrity_certificate_revoked = 0x7f1301ad;

    public static int lcp_error_license_integrity_invalid_certificate_signature = 0x7f1301ae;

    public static int lcp_error_license_integrity_invalid_license_signature = 0x7f1301af;

    public static int lcp_error_license_integrity_invalid_license_signature_date = 0x7f1301b0;

    public static int lcp_error_license_integrity_invalid_user_key_check = 0x7f1301b1;

    public static int lcp_error_license_interaction_not_available = 0x7f1301b2;

    public static int lcp_error_license_profile_not_supported = 0x7f1301b3;

    public static int lcp_error_license_status_cancelled = 0x7f1301b4;

    public static int lcp_error_license_status_expired = 0x7f1301b5;

    public static int lcp_error_license_status_not_started = 0x7f1301b6;

    public static int lcp_error_license_status_returned = 0x7f1301b7;

    public static int lcp_error_network = 0x7f1301b8;

    public static int lcp_error_parsing = 0x7f1301b9;

    public static int lcp_error_parsing_license_document = 0x7f1301ba;

    public static int lcp_error_parsing_malformed_json = 0x7f1301bb;

    public static int lcp_error_parsing_status_document = 0x7f1301bc;

    public static int lcp_error_renew_invalid_renewal_period = 0x7f1301bd;

    public static int lcp_error_renew_renew_failed = 0x7f1301be;

    public static int lcp_error_renew_unexpected_server_error = 0x7f1301bf;

    public static int lcp_error_return_already_returned_or_expired = 0x7f1301c0;

    public static int lcp_error_return_return_failed = 0x7f1301c1;

    public static int lcp_error_return_unexpected_server_error = 0x7f1301c2;

    public static int lcp_error_runtime = 0x7f1301c3;

    public static int lcp_error_unknown = 0x7f1301c4;

    public static int main_navigation = 0x7f13020e;

    public static int missing_lcp_support = 0x7f13022b;

    public static int more_options = 0x7f13022c;

    public static int my_excerpts_tab_label = 0x7f13026b;

    public static int navigation_drawer_close = 0x7f13026e;

    public static int navigation_drawer_open = 0x7f13026f;

    public static int newsletter_benefit_discounts = 0x7f130271;

    public static int newsletter_benefit_events = 0x7f130272;

    public static int newsletter_benefit_new_books = 0x7f130273;

    public static int newsletter_benefits_title = 0x7f130274;

    public static int newsletter_bot_username = 0x7f130275;

    public static int newsletter_bot_username_label = 0x7f130276;

    public static int newsletter_copy_username = 0x7f130277;

    public static int newsletter_intro = 0x7f130278;

    public static int newsletter_join_description = 0x7f130279;

    public static int newsletter_join_title = 0x7f13027a;

    public static int newsletter_open_bale = 0x7f13027b;

    public static int newsletter_privacy_note = 0x7f13027c;

    public static int newsletter_title = 0x7f13027d;

    public static int newsletter_username_copied = 0x7f13027e;

    public static int no_result = 0x7f13027f;

    public static int note = 0x7f130281;

    public static int ok = 0x7f130282;

    public static int opening_error = 0x7f130283;

    public static int opening_publication_audio_engine_initialization = 0x7f130284;

    public static int opening_publication_cannot_render = 0x7f130285;

    public static int pagelist_tab_label = 0x7f130286;

    public static int physical_address = 0x7f13028c;

    public static int physical_address_required = 0x7f13028d;

    public static int physical_bookseller_hint = 0x7f13028e;

    public static int physical_bookseller_title = 0x7f13028f;

    public static int physical_business_id = 0x7f130290;

    public static int physical_city = 0x7f130291;

    public static int physical_city_required = 0x7f130292;

    public static int physical_connection_error = 0x7f130293;

    public static int physical_continue_payment = 0x7f130294;

    public static int physical_delivery_section = 0x7f130295;

    public static int physical_discount_value = 0x7f130296;

    public static int physical_insufficient_stock = 0x7f130297;

    public static int physical_invalid_phone = 0x7f130298;

    public static int physical_invalid_postal = 0x7f130299;

    public static int physical_loading = 0x7f13029a;

    public static int physical_name_required = 0x7f13029b;

    public static int physical_note = 0x7f13029c;

    public static int physical_order_failed = 0x7f13029d;

    public static int physical_order_title = 0x7f13029e;

    public static int physical_out_of_stock = 0x7f13029f;

    public static int physical_payable = 0x7f1302a0;

    public static int physical_payment_success = 0x7f1302a1;

    public static int physical_postal_code = 0x7f1302a2;

    public static int physical_province = 0x7f1302a3;

    public static int physical_province_required = 0x7f1302a4;

    public static int physical_quantity_section = 0x7f1302a5;

    public static int physical_recipient_name = 0x7f1302a6;

    public static int physical_recipient_phone = 0x7f1302a7;

    public static int physical_required_fields = 0x7f1302a8;

    public static int physical_retry = 0x7f1302a9;

    public static int physical_select_variant = 0x7f1302aa;

    public static int physical_shop_name = 0x7f1302ab;

    public static int physical_shop_required = 0x7f1302ac;

    public static int physical_signed_copy = 0x7f1302ad;

    public static int physical_stock_hidden = 0x7f1302ae;

    public static int physical_stock_value = 0x7f1302af;

    public static int physical_subtotal = 0x7f1302b0;

    public static int physical_summary_section = 0x7f1302b1;

    public static int physical_toman_value = 0x7f1302b2;

    public static int physical_unavailable = 0x7f1302b3;

    public static int physical_unit_price = 0x7f1302b4;

    public static int physical_variant_hint = 0x7f1302b5;

    public static int physical_variant_section = 0x7f1302b6;

    public static int physical_wholesale_discount = 0x7f1302b7;

    public static int physical_wholesale_discount_applied = 0x7f1302b8;

    public static int physical_wholesale_min_error = 0x7f1302b9;

    public static int pitch_rate = 0x7f1302ba;

    public static int play_or_pause = 0x7f1302bb;

    public static int popup_delete_button = 0x7f1302bc;

    public static int profile_admin_section = 0x7f1302bd;

    public static int profile_audit_log = 0x7f1302be;

    public static int profile_badges = 0x7f1302bf;

    public static int profile_club_points = 0x7f1302c0;

    public static int profile_content_management = 0x7f1302c1;

    public static int profile_feature_coming_soon = 0x7f1302c2;

    public static int profile_finance_reports = 0x7f1302c3;

    public static int profile_guest_name = 0x7f1302c4;

    public static int profile_magic_rank = 0x7f1302c5;

    public static int profile_manage_account = 0x7f1302c6;

    public static int profile_missions = 0x7f1302c7;

    public static int profile_partner_section = 0x7f1302c8;

    public static int profile_phone_missing = 0x7f1302c9;

    public static int profile_purchases = 0x7f1302ca;

    public static int profile_reader_section = 0x7f1302cb;

    public static int profile_report_exports = 0x7f1302cc;

    public static int profile_revenue_share = 0x7f1302cd;

    public static int profile_role_admin = 0x7f1302ce;

    public static int profile_role_partner = 0x7f1302cf;

    public static int profile_role_reader = 0x7f1302d0;

    public static int profile_roles_permissions = 0x7f1302d1;

    public static int profile_sales_report = 0x7f1302d2;

    public static int profile_settlements = 0x7f1302d3;

    public static int profile_users_management = 0x7f1302d4;

    public static int profile_wallet = 0x7f1302d5;

    public static int profile_works = 0x7f1302d6;

    public static int progression = 0x7f1302d7;

    public static int project_id = 0x7f1302d8;

    public static int publication_about_book = 0x7f1302d9;

    public static int publication_access_check_failed = 0x7f1302da;

    public static int publication_access_options = 0x7f1302db;

    public static int publication_author = 0x7f1302dc;

    public static int publication_book_information = 0x7f1302dd;

    public static int publication_buy_digital = 0x7f1302de;

    public static int publication_buy_physical = 0x7f1302df;

    public static int publication_checking_access = 0x7f1302e0;

    public static int publication_confirming_payment = 0x7f1302e1;

    public static int publication_connecting_payment = 0x7f1302e2;

    public static int publication_currency_rial = 0x7f1302e3;

    public static int publication_currency_toman = 0x7f1302e4;

    public static int publication_description_missing = 0x7f1302e5;

    public static int publication_details_title = 0x7f1302e6;

    public static int publication_digital_unavailable = 0x7f1302e7;

    public static int publication_download_and_read = 0x7f1302e8;

    public static int publication_error_filesystem_forbidden = 0x7f1302e9;

    public static int publication_error_filesystem_insufficient_space = 0x7f1302ea;

    public static int publication_error_filesystem_not_found = 0x7f1302eb;

    public static int publication_error_filesystem_unexpected = 0x7f1302ec;

    public static int publication_error_incorrect_credentials = 0x7f1302ed;

    public static int publication_error_invalid_publication = 0x7f1302ee;

    public static int publication_error_network_forbidden = 0x7f1302ef;

    public static int publication_error_network_not_found = 0x7f1302f0;

    public static int publication_error_network_ssl_handshake = 0x7f1302f1;

    public static int publication_error_network_timeout = 0x7f1302f2;

    public static int publication_error_network_unexpected = 0x7f1302f3;

    public static int publication_error_network_unreachable = 0x7f1302f4;

    public static int publication_error_out_of_memory = 0x7f1302f5;

    public static int publication_error_restricted = 0x7f1302f6;

    public static int publication_error_scheme_not_supported = 0x7f1302f7;

    public static int publication_error_unexpected = 0x7f1302f8;

    public static int publication_error_unsupported_asset = 0x7f1302f9;

    public static int publication_for_sale_status = 0x7f1302fa;

    public static int publication_guest_status = 0x7f1302fb;

    public static int publication_identifier = 0x7f1302fc;

    public static int publication_invalid_identifier = 0x7f1302fd;

    public static int publication_language = 0x7f1302fe;

    public static int publication_language_arabic = 0x7f1302ff;

    public static int publication_language_english = 0x7f130300;

    public static int publication_language_persian = 0x7f130301;

    public static int publication_login_to_buy = 0x7f130302;

    public static int publication_owned_status = 0x7f130303;

    public static int publication_pages = 0x7f130304;

    public static int publication_pages_value = 0x7f130305;

    public static int publication_payment_cancelled = 0x7f130306;

    public static int publication_payment_connection_failed = 0x7f130307;

    public static int publication_payment_not_confirmed = 0x7f130308;

    public static int publication_payment_start_failed = 0x7f130309;

    public static int publication_payment_success = 0x7f13030a;

    public static int publication_physical_card_subtitle = 0x7f13030b;

    public static int publication_physical_card_title = 0x7f13030c;

    public static int publication_physical_checking = 0x7f13030d;

    public static int publication_physical_from_price = 0x7f13030e;

    public static int publication_physical_not_configured = 0x7f13030f;

    public static int publication_physical_order_now = 0x7f130310;

    public static int publication_physical_total_stock = 0x7f130311;

    public static int publication_physical_variant_count = 0x7f130312;

    public static int publication_please_wait = 0x7f130313;

    public static int publication_price_value = 0x7f130314;

    public static int publication_published = 0x7f130315;

    public static int publication_publisher = 0x7f130316;

    public static int publication_read_sample = 0x7f130317;

    public static int publication_retry = 0x7f130318;

    public static int publication_sample_downloading = 0x7f130319;

    public static int publication_starting_payment = 0x7f13031a;

    public static int publication_subject = 0x7f13031b;

    public static int publication_translator = 0x7f13031c;

    public static int publication_unavailable = 0x7f13031d;

    public static int publication_unavailable_description = 0x7f13031e;

    public static int publication_untitled = 0x7f13031f;

    public static int purple = 0x7f130320;

    public static int reader_error = 0x7f130323;

    public static int reader_excerpt_actions = 0x7f130324;

    public static int reader_excerpt_chapter_hint = 0x7f130325;

    public static int reader_excerpt_confirm_title = 0x7f130326;

    public static int reader_excerpt_delete = 0x7f130327;

    public static int reader_excerpt_delete_message = 0x7f130328;

    public static int reader_excerpt_delete_title = 0x7f130329;

    public static int reader_excerpt_edit = 0x7f13032a;

    public static int reader_excerpt_edit_title = 0x7f13032b;

    public static int reader_excerpt_empty = 0x7f13032c;

    public static int reader_excerpt_location_missing = 0x7f13032d;

    public static int reader_excerpt_login_required = 0x7f13032e;

    public static int reader_excerpt_progress = 0x7f13032f;

    public static int reader_excerpt_retry = 0x7f130330;

    public static int reader_excerpt_save = 0x7f130331;

    public static int reader_excerpt_saving = 0x7f130332;

    public static int reader_excerpt_selection_missing = 0x7f130333;

    public static int reader_excerpt_text_hint = 0x7f130334;

    public static int reader_excerpt_too_short = 0x7f130335;

    public static int reader_excerpt_unknown_chapter = 0x7f130336;

    public static int reader_moving_watermark = 0x7f130337;

    public static int reader_pattern_watermark = 0x7f130338;

    public static int reader_reviews_action = 0x7f130339;

    public static int reader_reviews_loading = 0x7f13033a;

    public static int red = 0x7f130348;

    public static int repfr = 0x7f130349;

    public static int return_button = 0x7f13034a;

    public static int return_publication = 0x7f13034b;

    public static int rules_account_body = 0x7f13034c;

    public static int rules_account_title = 0x7f13034d;

    public static int rules_changes_body = 0x7f13034e;

    public static int rules_changes_title = 0x7f13034f;

    public static int rules_conduct_body = 0x7f130350;

    public static int rules_conduct_title = 0x7f130351;

    public static int rules_copyright_body = 0x7f130352;

    public static int rules_copyright_title = 0x7f130353;

    public static int rules_intro = 0x7f130354;

    public static int rules_privacy_body = 0x7f130355;

    public static int rules_privacy_title = 0x7f130356;

    public static int rules_publish_body = 0x7f130357;

    public static int rules_publish_title = 0x7f130358;

    public static int rules_purchase_body = 0x7f130359;

    public static int rules_purchase_title = 0x7f13035a;

    public static int rules_title = 0x7f13035b;

    public static int rules_updated = 0x7f13035c;

    public static int save = 0x7f13035d;

    public static int search_error_cancelled = 0x7f13035e;

    public static int search_error_not_searchable = 0x7f13035f;

    public static int search_error_other = 0x7f130360;

    public static int seek_bar = 0x7f130365;

    public static int service_collaboration_description = 0x7f130367;

    public static int service_coming_soon = 0x7f130368;

    public static int service_enter = 0x7f130369;

    public static int service_events = 0x7f13036a;

    public static int service_events_description = 0x7f13036b;

    public static int service_newsletter = 0x7f13036c;

    public static int service_newsletter_description = 0x7f13036d;

    public static int service_requests = 0x7f13036e;

    public static int service_rules = 0x7f13036f;

    public static int service_rules_description = 0x7f130370;

    public static int service_support = 0x7f130371;

    public static int service_support_description = 0x7f130372;

    public static int services_choose = 0x7f130373;

    public static int services_heading = 0x7f130374;

    public static int services_overline = 0x7f130375;

    public static int services_stage8_active = 0x7f130376;

    public static int services_stage8_available = 0x7f130377;

    public static int services_stage8_newsletter_description = 0x7f130378;

    public static int services_stage8_next_services = 0x7f130379;

    public static int services_stage8_overline = 0x7f13037a;

    public static int services_stage8_soon = 0x7f13037b;

    public static int services_stage8_subtitle = 0x7f13037c;

    public static int services_subtitle = 0x7f13037d;

    public static int services_subtitle_complete = 0x7f13037e;

    public static int share = 0x7f13037f;

    public static int speed_rate = 0x7f130382;

    public static int support_faq_body = 0x7f130387;

    public static int support_faq_title = 0x7f130388;

    public static int support_heading = 0x7f130389;

    public static int support_message = 0x7f13038a;

    public static int support_message_error = 0x7f13038b;

    public static int support_name = 0x7f13038c;

    public static int support_network_error = 0x7f13038d;

    public static int support_overline = 0x7f13038e;

    public static int support_phone = 0x7f13038f;

    public static int support_phone_error = 0x7f130390;

    public static int support_required_error = 0x7f130391;

    public static int support_subject = 0x7f130392;

    public static int support_submit = 0x7f130393;

    public static int support_subtitle = 0x7f130394;

    public static int support_title = 0x7f130395;

    public static int timestamp = 0x7f130399;

    public static int title_about = 0x7f13039a;

    public static int title_bookshelf = 0x7f13039b;

    public static int title_catalogs = 0x7f13039c;

    public static int title_fragment_drm_management = 0x7f13039d;

    public static int title_home = 0x7f13039e;

    public static int title_profile = 0x7f13039f;

    public static int title_search = 0x7f1303a0;

    public static int title_services = 0x7f1303a1;

    public static int title_world = 0x7f1303a2;

    public static int tts_disable_follow = 0x7f1303a5;

    public static int tts_enable_follow = 0x7f1303a6;

    public static int tts_error_initialization = 0x7f1303a7;

    public static int tts_error_language_support_incomplete = 0x7f1303a8;

    public static int tts_error_network = 0x7f1303a9;

    public static int tts_error_other = 0x7f1303aa;

    public static int tts_next = 0x7f1303ab;

    public static int tts_paragraph_not_found = 0x7f1303ac;

    public static int tts_pause = 0x7f1303ad;

    public static int tts_play = 0x7f1303ae;

    public static int tts_previous = 0x7f1303af;

    public static int tts_settings = 0x7f1303b0;

    public static int tts_stop = 0x7f1303b1;

    public static int tts_voice = 0x7f1303b2;

    public static int world_map_accessibility = 0x7f1303b3;

    public static int world_map_audio_library = 0x7f1303b4;

    public static int world_map_comic_library = 0x7f1303b5;

    public static int world_map_events_lighthouse = 0x7f1303b6;

    public static int world_map_forbidden_ruins = 0x7f1303b7;

    public static int world_map_forgotten_forest = 0x7f1303b8;

    public static int world_map_gesture_hint = 0x7f1303b9;

    public static int world_map_ketabestan_city = 0x7f1303ba;

    public static int world_map_locked_message = 0x7f1303bb;

    public static int world_map_lost_songs = 0x7f1303bc;

    public static int world_map_midgard_locked_message = 0x7f1303bd;

    public static int world_map_subtitle = 0x7f1303be;

    public static int world_map_text_library = 0x7f1303bf;

    public static int world_map_title = 0x7f1303c0;

    public static int world_map_whisper_hall = 0x7f1303c1;

    public static int world_map_writers_citadel = 0x7f1303c2;

    public static int yellow = 0x7f1303c3;

    public static int zero = 0x7f1303c4;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000b;

    public static int AppTheme_NoActionBar = 0x7f14000c;

    public static int KetabestanNewsletterBenefit = 0x7f140129;

    public static int KetabestanPublicationMetadataLabel = 0x7f14012a;

    public static int KetabestanPublicationMetadataRow = 0x7f14012b;

    public static int KetabestanPublicationMetadataValue = 0x7f14012c;

    public static int KetabestanRulesBody = 0x7f14012d;

    public static int KetabestanRulesHeading = 0x7f14012e;

    public static int KetabestanServiceActive = 0x7f14012f;

    public static int KetabestanServiceCard = 0x7f140130;

    public static int KetabestanServiceCardContent = 0x7f140131;

    public static int KetabestanServiceIcon = 0x7f140132;

    public static int KetabestanServiceSoon = 0x7f140133;

    public static int KetabestanServiceTitle = 0x7f140134;

    public static int ProfileActionButton = 0x7f140159;

    public static int ProfileSectionTitle = 0x7f14015a;

    public static int ProfileStatText = 0x7f14015b;

    public static int PublicationMetadataLabel = 0x7f14015c;

    public static int PublicationMetadataRow = 0x7f14015d;

    public static int PublicationMetadataValue = 0x7f14015e;

    public static int TextAppearance_Ketabestan_CatalogSection = 0x7f1401f3;

    public static int Theme_App_Splash = 0x7f14022c;

    public static int Theme_Ketabestan_Auth = 0x7f140249;

    public static int Theme_Ketabestan_Checkout = 0x7f14024a;

    public static int Widget_Ketabestan_CatalogSearch = 0x7f140360;

    public static int Widget_Ketabestan_CatalogTag = 0x7f140361;

    public static int Widget_Ketabestan_CatalogTag_Gold = 0x7f140362;

    public static int Widget_Ketabestan_ComingSoonBadge = 0x7f140363;

    public static int Widget_Ketabestan_FilterButton = 0x7f140364;

    public static int Widget_Ketabestan_FilterChip = 0x7f140365;

    public static int Widget_Ketabestan_OtpDigit = 0x7f140366;

    public static int Widget_Login_Button_Filled = 0x7f140367;

    public static int Widget_Login_Button_Outlined = 0x7f140368;

    public static int Widget_Login_Button_Text = 0x7f140369;

    public static int Widget_Login_Card = 0x7f14036a;

    public static int Widget_Login_Card_Inner = 0x7f14036b;

    public static int Widget_Login_TextInputLayout = 0x7f14036c;
  }

  public static final class xml {
    private xml() {}

    public static int book_share_paths = 0x7f160000;

    public static int data_extraction_rules = 0x7f160001;

    public static int network_security_config = 0x7f160003;
  }
}
