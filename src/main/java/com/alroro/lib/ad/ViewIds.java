/*
 * A lookup table of int view ids, one public static final constant per name, with no methods and
 * no state. Names run in ASCII order and the values rise strictly from top to bottom, so no two
 * names share a value. Each value is a compile-time constant, so Java copies it into every class
 * that reads it when that class is compiled. A changed value here reaches a caller only once the
 * caller is rebuilt as well.
 */
package com.alroro.lib.ad;

/**
 * View ids of the ad library's resources.
 */
public final class ViewIds {

    /**
     * accessibility_action_clickable_span sorts before the numbered custom actions because the 'a'
     * of action precedes the 'c' of custom, and it holds the lowest value in the table,
     * 2131296269.
     */
    public static final int accessibility_action_clickable_span = 2131296269;
    /**
     * The 32 custom action names, _0 to _31, are ordered as strings, not as numbers, and the
     * values follow that order: _0, _1, _10 through _19, _2, _20 and onward. An index added to _0
     * therefore lands on the wrong name for any index above 1; _0 + 2 is 2131296272, which is _10,
     * while _2 is 2131296282.
     */
    public static final int accessibility_custom_action_0 = 2131296270;
    public static final int accessibility_custom_action_1 = 2131296271;
    public static final int accessibility_custom_action_10 = 2131296272;
    public static final int accessibility_custom_action_11 = 2131296273;
    public static final int accessibility_custom_action_12 = 2131296274;
    public static final int accessibility_custom_action_13 = 2131296275;
    public static final int accessibility_custom_action_14 = 2131296276;
    public static final int accessibility_custom_action_15 = 2131296277;
    public static final int accessibility_custom_action_16 = 2131296278;
    public static final int accessibility_custom_action_17 = 2131296279;
    public static final int accessibility_custom_action_18 = 2131296280;
    public static final int accessibility_custom_action_19 = 2131296281;
    /**
     * The block from 2131296270 to 2131296301 is contiguous, so the step of one runs through the
     * string order: _19 is 2131296281, _2 is 2131296282 and _20 is 2131296283.
     */
    public static final int accessibility_custom_action_2 = 2131296282;
    public static final int accessibility_custom_action_20 = 2131296283;
    public static final int accessibility_custom_action_21 = 2131296284;
    public static final int accessibility_custom_action_22 = 2131296285;
    public static final int accessibility_custom_action_23 = 2131296286;
    public static final int accessibility_custom_action_24 = 2131296287;
    public static final int accessibility_custom_action_25 = 2131296288;
    public static final int accessibility_custom_action_26 = 2131296289;
    public static final int accessibility_custom_action_27 = 2131296290;
    public static final int accessibility_custom_action_28 = 2131296291;
    public static final int accessibility_custom_action_29 = 2131296292;
    public static final int accessibility_custom_action_3 = 2131296293;
    public static final int accessibility_custom_action_30 = 2131296294;
    public static final int accessibility_custom_action_31 = 2131296295;
    public static final int accessibility_custom_action_4 = 2131296296;
    public static final int accessibility_custom_action_5 = 2131296297;
    public static final int accessibility_custom_action_6 = 2131296298;
    public static final int accessibility_custom_action_7 = 2131296299;
    public static final int accessibility_custom_action_8 = 2131296300;
    public static final int accessibility_custom_action_9 = 2131296301;
    /**
     * Values are not contiguous across the table: action_bar is 2131296304 while the last custom
     * action is 2131296301, and action_text later jumps from 2131296319 to 2131296321. No constant
     * here holds the skipped values, so an id cannot be derived from a neighbour by an offset.
     */
    public static final int action_bar = 2131296304;
    public static final int action_bar_activity_content = 2131296305;
    public static final int action_bar_container = 2131296306;
    public static final int action_bar_root = 2131296307;
    public static final int action_bar_spinner = 2131296308;
    public static final int action_bar_subtitle = 2131296309;
    public static final int action_bar_title = 2131296310;
    public static final int action_container = 2131296311;
    public static final int action_context_bar = 2131296312;
    public static final int action_divider = 2131296313;
    public static final int action_image = 2131296314;
    public static final int action_menu_divider = 2131296315;
    public static final int action_menu_presenter = 2131296316;
    public static final int action_mode_bar = 2131296317;
    public static final int action_mode_bar_stub = 2131296318;
    public static final int action_mode_close_button = 2131296319;
    public static final int action_text = 2131296321;
    public static final int actions = 2131296322;
    public static final int activity_chooser_view_content = 2131296323;
    /**
     * The camelCase names adBadgeImgView and adImageView come before ad_body, and ad_icon comes
     * before add, because ASCII puts uppercase letters before the underscore and the underscore
     * before lowercase letters. The table keeps this byte order throughout, with values rising
     * alongside it.
     */
    public static final int adBadgeImgView = 2131296324;
    public static final int adImageView = 2131296326;
    public static final int ad_body = 2131296328;
    public static final int ad_call_to_action = 2131296329;
    public static final int ad_headline = 2131296330;
    public static final int ad_icon = 2131296331;
    public static final int add = 2131296336;
    public static final int adjust_height = 2131296337;
    public static final int adjust_width = 2131296338;
    public static final int admobBannerRootView = 2131296339;
    public static final int admobRootView = 2131296340;
    public static final int adxBannerRootView = 2131296341;
    public static final int alertTitle = 2131296342;
    public static final int async = 2131296350;
    public static final int auto = 2131296351;
    public static final int blocking = 2131296358;
    public static final int bottom = 2131296359;
    public static final int browser_actions_header_text = 2131296360;
    public static final int browser_actions_menu_item_icon = 2131296361;
    public static final int browser_actions_menu_item_text = 2131296362;
    public static final int browser_actions_menu_items = 2131296363;
    public static final int browser_actions_menu_view = 2131296364;
    public static final int buttonPanel = 2131296365;
    public static final int checkbox = 2131296372;
    public static final int checked = 2131296373;
    public static final int chronometer = 2131296376;
    public static final int closeAdImageView = 2131296380;
    public static final int content = 2131296397;
    public static final int contentPanel = 2131296398;
    public static final int custom = 2131296400;
    public static final int customPanel = 2131296401;
    public static final int dark = 2131296407;
    public static final int decor_content_parent = 2131296410;
    public static final int default_activity_button = 2131296411;
    public static final int dialog_button = 2131296418;
    public static final int edit_query = 2131296430;
    public static final int end = 2131296433;
    public static final int expand_activities_button = 2131296437;
    public static final int expanded_menu = 2131296438;
    public static final int forever = 2131296449;
    public static final int gone = 2131296452;
    public static final int group_divider = 2131296453;
    public static final int home = 2131296457;
    public static final int homeAdContainer = 2131296458;
    public static final int icon = 2131296464;
    public static final int icon_group = 2131296465;
    public static final int icon_only = 2131296466;
    public static final int image = 2131296468;
    public static final int imageViewAdIcon = 2131296469;
    public static final int imageViewAdPic = 2131296470;
    public static final int imageViewAdPicShadow = 2131296471;
    public static final int info = 2131296473;
    public static final int invisible = 2131296474;
    public static final int italic = 2131296475;
    public static final int left = 2131296496;
    public static final int light = 2131296497;
    /**
     * line1 and line3 hold consecutive values, 2131296498 and 2131296499, and there is no line2 in
     * the table, so the digit is only part of the name and counts nothing.
     */
    public static final int line1 = 2131296498;
    public static final int line3 = 2131296499;
    public static final int listMode = 2131296501;
    public static final int list_item = 2131296502;
    public static final int mediaView = 2131296514;
    public static final int message = 2131296520;
    /**
     * multiply at 2131296559 follows message at 2131296520, the widest jump in the table at 39; no
     * constant here matches a value inside that jump.
     */
    public static final int multiply = 2131296559;
    public static final int none = 2131296566;
    public static final int normal = 2131296567;
    public static final int notification_background = 2131296568;
    public static final int notification_main_column = 2131296569;
    public static final int notification_main_column_container = 2131296570;
    public static final int off = 2131296571;
    public static final int on = 2131296572;
    public static final int packed = 2131296574;
    public static final int parent = 2131296576;
    public static final int parentPanel = 2131296577;
    public static final int percent = 2131296581;
    public static final int progressForwarding = 2131296588;
    public static final int progress_circular = 2131296591;
    public static final int progress_horizontal = 2131296592;
    public static final int radio = 2131296595;
    public static final int right = 2131296598;
    public static final int right_icon = 2131296599;
    public static final int right_side = 2131296600;
    public static final int screen = 2131296606;
    public static final int scrollIndicatorDown = 2131296608;
    public static final int scrollIndicatorUp = 2131296609;
    public static final int scrollView = 2131296610;
    public static final int search_badge = 2131296612;
    public static final int search_bar = 2131296613;
    public static final int search_button = 2131296614;
    public static final int search_close_btn = 2131296615;
    public static final int search_edit_frame = 2131296616;
    public static final int search_go_btn = 2131296617;
    public static final int search_mag_icon = 2131296618;
    public static final int search_plate = 2131296619;
    public static final int search_src_text = 2131296620;
    public static final int search_voice_btn = 2131296621;
    public static final int select_dialog_listview = 2131296622;
    public static final int shortcut = 2131296635;
    public static final int spacer = 2131296647;
    public static final int split_action_bar = 2131296651;
    public static final int spread = 2131296652;
    public static final int spread_inside = 2131296653;
    public static final int src_atop = 2131296654;
    public static final int src_in = 2131296655;
    public static final int src_over = 2131296656;
    public static final int standard = 2131296657;
    public static final int start = 2131296658;
    public static final int submenuarrow = 2131296664;
    public static final int submit_area = 2131296665;
    public static final int tabMode = 2131296668;
    public static final int tag_accessibility_actions = 2131296669;
    public static final int tag_accessibility_clickable_spans = 2131296670;
    public static final int tag_accessibility_heading = 2131296671;
    public static final int tag_accessibility_pane_title = 2131296672;
    public static final int tag_screen_reader_focusable = 2131296673;
    public static final int tag_transition_group = 2131296674;
    public static final int tag_unhandled_key_event_manager = 2131296675;
    public static final int tag_unhandled_key_listeners = 2131296676;
    /**
     * text and text2 sit at 2131296683 and 2131296684, and textSpacerNoButtons skips to
     * 2131296686, so neighbouring names do not by that alone have neighbouring values.
     */
    public static final int text = 2131296683;
    public static final int text2 = 2131296684;
    public static final int textSpacerNoButtons = 2131296686;
    public static final int textSpacerNoTitle = 2131296687;
    public static final int textViewAction = 2131296689;
    public static final int textViewAppDesc = 2131296690;
    public static final int textViewAppName = 2131296691;
    public static final int time = 2131296703;
    public static final int title = 2131296704;
    public static final int titleDividerNoCustom = 2131296705;
    public static final int title_template = 2131296706;
    public static final int top = 2131296708;
    public static final int topPanel = 2131296709;
    public static final int unchecked = 2131296724;
    public static final int uniform = 2131296725;
    public static final int up = 2131296727;
    public static final int wide = 2131296732;
    public static final int wrap = 2131296734;
    /**
     * wrap_content closes the table with its largest value. Every constant lies between 2131296269
     * and 2131296735, but because of the gaps above, a number in that span is not by that alone
     * one of these ids.
     */
    public static final int wrap_content = 2131296735;
}
