/*
 * Holds int constants and nothing else: no methods and no instance state. In declaration order the
 * values strictly ascend, from 2131165493 up to 2131166051, and no two are equal. Most are
 * compile-time constants set where declared, but img_native_ad_default and native_ad_load_icon are
 * blank finals assigned in the static block, which changes how other classes see them. Names group
 * by prefix, each group takes a run of values, and some runs are separated by gaps.
 */
package com.alroro.lib.ad;

/**
 * Being final only blocks subclassing; with no constructor declared, Java supplies a public
 * no-argument one, so instances can still be made, though they carry no fields of their own.
 */
public final class DrawableIds {
    /**
     * The abc_ run has 86 names with values 2131165493 to 2131165578, each exactly one above the
     * previous, so the run has no gaps and any value added between two of its entries would equal
     * an existing one.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165493;
    public static final int abc_action_bar_item_background_material = 2131165494;
    public static final int abc_btn_borderless_material = 2131165495;
    public static final int abc_btn_check_material = 2131165496;
    public static final int abc_btn_check_material_anim = 2131165497;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165498;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165499;
    public static final int abc_btn_colored_material = 2131165500;
    public static final int abc_btn_default_mtrl_shape = 2131165501;
    public static final int abc_btn_radio_material = 2131165502;
    public static final int abc_btn_radio_material_anim = 2131165503;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165504;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165505;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165506;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165507;
    public static final int abc_cab_background_internal_bg = 2131165508;
    public static final int abc_cab_background_top_material = 2131165509;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165510;
    public static final int abc_control_background_material = 2131165511;
    public static final int abc_dialog_material_background = 2131165512;
    public static final int abc_edit_text_material = 2131165513;
    public static final int abc_ic_ab_back_material = 2131165514;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165515;
    public static final int abc_ic_clear_material = 2131165516;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165517;
    public static final int abc_ic_go_search_api_material = 2131165518;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165519;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165520;
    public static final int abc_ic_menu_overflow_material = 2131165521;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165522;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165523;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165524;
    public static final int abc_ic_search_api_material = 2131165525;
    public static final int abc_ic_star_black_16dp = 2131165526;
    public static final int abc_ic_star_black_36dp = 2131165527;
    public static final int abc_ic_star_black_48dp = 2131165528;
    public static final int abc_ic_star_half_black_16dp = 2131165529;
    public static final int abc_ic_star_half_black_36dp = 2131165530;
    public static final int abc_ic_star_half_black_48dp = 2131165531;
    public static final int abc_ic_voice_search_api_material = 2131165532;
    public static final int abc_item_background_holo_dark = 2131165533;
    public static final int abc_item_background_holo_light = 2131165534;
    public static final int abc_list_divider_material = 2131165535;
    public static final int abc_list_divider_mtrl_alpha = 2131165536;
    public static final int abc_list_focused_holo = 2131165537;
    public static final int abc_list_longpressed_holo = 2131165538;
    public static final int abc_list_pressed_holo_dark = 2131165539;
    public static final int abc_list_pressed_holo_light = 2131165540;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165541;
    public static final int abc_list_selector_background_transition_holo_light = 2131165542;
    public static final int abc_list_selector_disabled_holo_dark = 2131165543;
    public static final int abc_list_selector_disabled_holo_light = 2131165544;
    public static final int abc_list_selector_holo_dark = 2131165545;
    public static final int abc_list_selector_holo_light = 2131165546;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165547;
    public static final int abc_popup_background_mtrl_mult = 2131165548;
    public static final int abc_ratingbar_indicator_material = 2131165549;
    public static final int abc_ratingbar_material = 2131165550;
    public static final int abc_ratingbar_small_material = 2131165551;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165552;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165553;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165554;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165555;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165556;
    public static final int abc_seekbar_thumb_material = 2131165557;
    public static final int abc_seekbar_tick_mark_material = 2131165558;
    public static final int abc_seekbar_track_material = 2131165559;
    public static final int abc_spinner_mtrl_am_alpha = 2131165560;
    public static final int abc_spinner_textfield_background_material = 2131165561;
    public static final int abc_switch_thumb_material = 2131165562;
    public static final int abc_switch_track_mtrl_alpha = 2131165563;
    public static final int abc_tab_indicator_material = 2131165564;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165565;
    public static final int abc_text_cursor_material = 2131165566;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165567;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165568;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165569;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165570;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165571;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165572;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165573;
    public static final int abc_textfield_default_mtrl_alpha = 2131165574;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165575;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165576;
    public static final int abc_textfield_search_material = 2131165577;
    /**
     * abc_vector_test, at 2131165578, closes the abc_ run; the next declared value, 2131165582, is
     * four higher, so 2131165579 to 2131165581 belong to no field here.
     */
    public static final int abc_vector_test = 2131165578;
    /**
     * The bean_ names are not consecutive: 2131165582 to 2131165584 form a run, then
     * bean_rounded_white jumps six to 2131165590.
     */
    public static final int bean_default_native_ad_btn = 2131165582;
    public static final int bean_default_native_ad_btn_normal = 2131165583;
    public static final int bean_default_native_ad_btn_pressed = 2131165584;
    public static final int bean_rounded_white = 2131165590;
    /**
     * The btn_ names take 2131165593 through 2131165600, eight names in a row with step one, after
     * a gap of three following 2131165590.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165593;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165594;
    public static final int btn_checkbox_unchecked_mtrl = 2131165595;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165596;
    public static final int btn_radio_off_mtrl = 2131165597;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165598;
    public static final int btn_radio_on_mtrl = 2131165599;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165600;
    /**
     * The common_ names form a run of nineteen from 2131165602 to 2131165620; only 2131165601
     * separates it from the btn_ run, and no field here holds that value.
     */
    public static final int common_full_open_on_phone = 2131165602;
    public static final int common_google_signin_btn_icon_dark = 2131165603;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165604;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165605;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165606;
    public static final int common_google_signin_btn_icon_disabled = 2131165607;
    public static final int common_google_signin_btn_icon_light = 2131165608;
    public static final int common_google_signin_btn_icon_light_focused = 2131165609;
    public static final int common_google_signin_btn_icon_light_normal = 2131165610;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165611;
    public static final int common_google_signin_btn_text_dark = 2131165612;
    public static final int common_google_signin_btn_text_dark_focused = 2131165613;
    public static final int common_google_signin_btn_text_dark_normal = 2131165614;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165615;
    public static final int common_google_signin_btn_text_disabled = 2131165616;
    public static final int common_google_signin_btn_text_light = 2131165617;
    public static final int common_google_signin_btn_text_light_focused = 2131165618;
    public static final int common_google_signin_btn_text_light_normal = 2131165619;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165620;
    /**
     * The two googleg_ names sit at 2131165636 and 2131165637, sixteen above the end of the
     * common_ run.
     */
    public static final int googleg_disabled_color_18 = 2131165636;
    public static final int googleg_standard_color_18 = 2131165637;
    /**
     * The five icon_ names run from 2131165697 to 2131165701, sixty above
     * googleg_standard_color_18.
     */
    public static final int icon_ad_badge_bean = 2131165697;
    public static final int icon_bean_ad_grey = 2131165698;
    public static final int icon_bean_ad_white = 2131165699;
    public static final int icon_bean_close_ad = 2131165700;
    public static final int icon_bean_close_ad_white = 2131165701;
    /**
     * img_native_ad_default and native_ad_load_icon are declared without a value; as static finals
     * the compiler requires each to be assigned exactly once in a static initializer, which the
     * static block at the end does. Their values still keep the ascending order: 2131165708 lies
     * between 2131165701 and 2131166024.
     */
    public static final int img_native_ad_default;
    public static final int native_ad_load_icon;
    /**
     * native_ad_load_image, set here to 2131166025, is exactly one above the 2131166024 that the
     * static block gives native_ad_load_icon, so the values of these two neighbours appear in
     * different places in the source.
     */
    public static final int native_ad_load_image = 2131166025;
    /**
     * The next twelve names, from notification_action_background to
     * notify_panel_notification_icon_bg, take 2131166027 to 2131166038 with step one; 2131166026
     * is skipped after native_ad_load_image.
     */
    public static final int notification_action_background = 2131166027;
    public static final int notification_bg = 2131166028;
    public static final int notification_bg_low = 2131166029;
    public static final int notification_bg_low_normal = 2131166030;
    public static final int notification_bg_low_pressed = 2131166031;
    public static final int notification_bg_normal = 2131166032;
    public static final int notification_bg_normal_pressed = 2131166033;
    public static final int notification_icon_background = 2131166034;
    public static final int notification_template_icon_bg = 2131166035;
    public static final int notification_template_icon_low_bg = 2131166036;
    public static final int notification_tile_bg = 2131166037;
    public static final int notify_panel_notification_icon_bg = 2131166038;
    /**
     * The tooltip_ pair, 2131166050 and 2131166051, holds the two highest values in the class.
     */
    public static final int tooltip_frame_dark = 2131166050;
    public static final int tooltip_frame_light = 2131166051;

    static {
        // Runs once, when the class is initialized. Fields assigned here are not constant
        // variables, so other classes do not inline them: each read fetches the field at run time
        // and can trigger this initialization, and neither field can serve as a switch case label,
        // since labels need constant expressions. The constants initialized at their declaration
        // have neither restriction.
        img_native_ad_default = 2131165708;
        // native_ad_load_icon gets 2131166024, one below native_ad_load_image; the order of the
        // two assignments here does not matter, because neither value is computed from another
        // field.
        native_ad_load_icon = 2131166024;
    }
}
