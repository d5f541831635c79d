/*
 * Holds a flat table of named int constants with no methods, instances or changing state; other
 * code reads each value by its field name. Forty-six fields are blank finals that the static block
 * at the end assigns. The rest take their value in the declaration. Counting each field where it
 * is declared, values rise by one per field inside each run, with larger jumps between runs, and
 * no value repeats.
 */
package app.resources;

/**
 * Declared final, so it cannot be subclassed. All members are static, so values are read through
 * the class name.
 */
public final class DrawableIds {
    /**
     * Blank final, set to 2131165493 in the static block, the lowest value in the class. Being
     * blank, it is read from this class at run time and cannot be a switch case label.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;

    /**
     * Literal initializer, so it is a compile-time constant. Its value, 2131165494, is copied into
     * any class that reads it. A change here reaches those classes only after they are rebuilt.
     */
    public static final int abc_action_bar_item_background_material = 2131165494;

    public static final int abc_btn_borderless_material;

    /**
     * Starts a blank run of two, 2131165496 and 2131165497. The next two fields return to literal
     * values 2131165498 and 2131165499.
     */
    public static final int abc_btn_check_material;

    public static final int abc_btn_check_material_anim;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131165498;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165499;

    /**
     * Begins a blank run of four, 2131165500 to 2131165503, all assigned in the static block.
     */
    public static final int abc_btn_colored_material;

    public static final int abc_btn_default_mtrl_shape;

    public static final int abc_btn_radio_material;

    public static final int abc_btn_radio_material_anim;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165504;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165505;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165506;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165507;

    /**
     * Three blank fields in a row, 2131165508 through 2131165510. They are bracketed by literal
     * 2131165507 above and 2131165511 below.
     */
    public static final int abc_cab_background_internal_bg;

    public static final int abc_cab_background_top_material;

    public static final int abc_cab_background_top_mtrl_alpha;

    public static final int abc_control_background_material = 2131165511;

    public static final int abc_dialog_material_background;

    public static final int abc_edit_text_material;

    public static final int abc_ic_ab_back_material;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165515;

    public static final int abc_ic_clear_material = 2131165516;

    /**
     * Blank final set to 2131165517. It sits between literal 2131165516 and 2131165518, so
     * neighbouring fields differ in whether a switch may use them as case labels.
     */
    public static final int abc_ic_commit_search_api_mtrl_alpha;

    public static final int abc_ic_go_search_api_material = 2131165518;

    public static final int abc_ic_menu_copy_mtrl_am_alpha;

    public static final int abc_ic_menu_cut_mtrl_alpha;

    public static final int abc_ic_menu_overflow_material = 2131165521;

    public static final int abc_ic_menu_paste_mtrl_am_alpha;

    public static final int abc_ic_menu_selectall_mtrl_alpha;

    public static final int abc_ic_menu_share_mtrl_alpha;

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

    /**
     * Blank final with value 2131165536, in the middle of a literal run from 2131165525 to
     * 2131165546.
     */
    public static final int abc_list_divider_mtrl_alpha;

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

    /**
     * Start of five blank fields, 2131165547 to 2131165551, after which literal values resume at
     * 2131165552.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult;

    public static final int abc_popup_background_mtrl_mult;

    public static final int abc_ratingbar_indicator_material;

    public static final int abc_ratingbar_material;

    public static final int abc_ratingbar_small_material;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165552;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165553;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165554;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165555;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165556;

    /**
     * Begins the longest blank run before the text-field group: eight fields, 2131165557 to
     * 2131165564.
     */
    public static final int abc_seekbar_thumb_material;

    public static final int abc_seekbar_tick_mark_material;

    public static final int abc_seekbar_track_material;

    public static final int abc_spinner_mtrl_am_alpha;

    public static final int abc_spinner_textfield_background_material;

    public static final int abc_switch_thumb_material;

    public static final int abc_switch_track_mtrl_alpha;

    public static final int abc_tab_indicator_material;

    /**
     * Literal 2131165565, placed between blank fields that hold 2131165564 and 2131165566.
     * Removing it or reordering the static block would not change any other field's number.
     */
    public static final int abc_tab_indicator_mtrl_alpha = 2131165565;

    /**
     * Opens a blank run of twelve, 2131165566 to 2131165577, which ends just before the literal on
     * the field after.
     */
    public static final int abc_text_cursor_material;

    public static final int abc_text_select_handle_left_mtrl_dark;

    public static final int abc_text_select_handle_left_mtrl_light;

    public static final int abc_text_select_handle_middle_mtrl_dark;

    public static final int abc_text_select_handle_middle_mtrl_light;

    public static final int abc_text_select_handle_right_mtrl_dark;

    public static final int abc_text_select_handle_right_mtrl_light;

    public static final int abc_textfield_activated_mtrl_alpha;

    public static final int abc_textfield_default_mtrl_alpha;

    public static final int abc_textfield_search_activated_mtrl_alpha;

    public static final int abc_textfield_search_default_mtrl_alpha;

    public static final int abc_textfield_search_material;

    /**
     * Last field of this run, with 2131165578. The next field jumps to 2131165593.
     */
    public static final int abc_vector_test = 2131165578;

    /**
     * First of eight literal values, 2131165593 to 2131165600. Any code that relies on values
     * being adjacent holds only within such a run.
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
     * Jumps from 2131165600 to 2131166027; this run climbs by one through 2131166038.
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
     * Jumps from 2131166038 to 2131166050. The final two fields hold the class's highest values.
     */
    public static final int tooltip_frame_dark = 2131166050;

    public static final int tooltip_frame_light = 2131166051;

    static {
        // Runs once, when the class is first initialized. Java rejects the class unless each blank
        // final above is assigned exactly once here, so a new blank field needs a matching line.
        // The lines follow declaration order but do not depend on it, since none reads another
        // field.
        abc_ab_share_pack_mtrl_alpha = 2131165493;
        abc_btn_borderless_material = 2131165495;
        abc_btn_check_material = 2131165496;
        abc_btn_check_material_anim = 2131165497;
        abc_btn_colored_material = 2131165500;
        abc_btn_default_mtrl_shape = 2131165501;
        abc_btn_radio_material = 2131165502;
        abc_btn_radio_material_anim = 2131165503;
        abc_cab_background_internal_bg = 2131165508;
        abc_cab_background_top_material = 2131165509;
        abc_cab_background_top_mtrl_alpha = 2131165510;
        abc_dialog_material_background = 2131165512;
        abc_edit_text_material = 2131165513;
        abc_ic_ab_back_material = 2131165514;
        abc_ic_commit_search_api_mtrl_alpha = 2131165517;
        abc_ic_menu_copy_mtrl_am_alpha = 2131165519;
        abc_ic_menu_cut_mtrl_alpha = 2131165520;
        abc_ic_menu_paste_mtrl_am_alpha = 2131165522;
        abc_ic_menu_selectall_mtrl_alpha = 2131165523;
        abc_ic_menu_share_mtrl_alpha = 2131165524;
        abc_list_divider_mtrl_alpha = 2131165536;
        abc_menu_hardkey_panel_mtrl_mult = 2131165547;
        // Adjacent to the assignment above; 2131165547 and 2131165548 continue straight into the
        // three fields that follow.
        abc_popup_background_mtrl_mult = 2131165548;
        abc_ratingbar_indicator_material = 2131165549;
        abc_ratingbar_material = 2131165550;
        abc_ratingbar_small_material = 2131165551;
        abc_seekbar_thumb_material = 2131165557;
        abc_seekbar_tick_mark_material = 2131165558;
        abc_seekbar_track_material = 2131165559;
        abc_spinner_mtrl_am_alpha = 2131165560;
        abc_spinner_textfield_background_material = 2131165561;
        abc_switch_thumb_material = 2131165562;
        abc_switch_track_mtrl_alpha = 2131165563;
        abc_tab_indicator_material = 2131165564;
        abc_text_cursor_material = 2131165566;
        abc_text_select_handle_left_mtrl_dark = 2131165567;
        abc_text_select_handle_left_mtrl_light = 2131165568;
        abc_text_select_handle_middle_mtrl_dark = 2131165569;
        abc_text_select_handle_middle_mtrl_light = 2131165570;
        abc_text_select_handle_right_mtrl_dark = 2131165571;
        abc_text_select_handle_right_mtrl_light = 2131165572;
        abc_textfield_activated_mtrl_alpha = 2131165573;
        abc_textfield_default_mtrl_alpha = 2131165574;
        abc_textfield_search_activated_mtrl_alpha = 2131165575;
        abc_textfield_search_default_mtrl_alpha = 2131165576;
        // Last assignment, 2131165577. It sits one below the literal 2131165578 declared after the
        // text-field group.
        abc_textfield_search_material = 2131165577;
    }
}
