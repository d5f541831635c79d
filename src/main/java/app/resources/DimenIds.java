/*
 * Holds a flat table of named int constants with no methods, instances or changing state; other
 * code reads each value by its field name. Most fields take their value in the declaration. Twelve
 * are blank finals that the static block at the end assigns, so reading them first initializes
 * this class. Counting each field where it is declared, values rise by one per field within each
 * run and jump between runs. No two fields share a value.
 */
package app.resources;

/**
 * Declared final, so nothing can extend it. With no fields per instance, every value is reached
 * through the class, never through an object.
 */
public final class DimenIds {
    /**
     * Has a constant initializer, so it is a compile-time constant. Java copies 2131099650 into
     * every class that reads it. If the number changes here, those classes keep the old number
     * until they are rebuilt. It can serve as a switch case label or an annotation value.
     */
    public static final int abc_action_bar_content_inset_material = 2131099650;

    public static final int abc_action_bar_content_inset_with_nav = 2131099651;

    public static final int abc_action_bar_default_height_material = 2131099652;

    public static final int abc_action_bar_default_padding_end_material = 2131099653;

    public static final int abc_action_bar_default_padding_start_material = 2131099654;

    public static final int abc_action_bar_elevation_material = 2131099655;

    public static final int abc_action_bar_icon_vertical_padding_material = 2131099656;

    public static final int abc_action_bar_overflow_padding_end_material = 2131099657;

    public static final int abc_action_bar_overflow_padding_start_material = 2131099658;

    /**
     * Blank final, assigned 2131099659 in the static block. That is not a compile-time constant,
     * so every read fetches the value from this class at run time. It cannot be a switch case
     * label or an annotation value. The number fills the step between 2131099658 above and
     * 2131099661 below.
     */
    public static final int abc_action_bar_stacked_max_height;

    /**
     * Also blank; the static block gives it 2131099660. That keeps the run unbroken up to
     * 2131099661 on the next field.
     */
    public static final int abc_action_bar_stacked_tab_max_width;

    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131099661;

    public static final int abc_action_bar_subtitle_top_margin_material = 2131099662;

    public static final int abc_action_button_min_height_material = 2131099663;

    public static final int abc_action_button_min_width_material = 2131099664;

    public static final int abc_action_button_min_width_overflow_material = 2131099665;

    public static final int abc_alert_dialog_button_bar_height = 2131099666;

    public static final int abc_alert_dialog_button_dimen = 2131099667;

    public static final int abc_button_inset_horizontal_material = 2131099668;

    public static final int abc_button_inset_vertical_material = 2131099669;

    public static final int abc_button_padding_horizontal_material = 2131099670;

    public static final int abc_button_padding_vertical_material = 2131099671;

    /**
     * Blank final. With the next field it takes 2131099672 and 2131099673 from the static block,
     * closing the step from 2131099671 to 2131099674.
     */
    public static final int abc_cascading_menus_min_smallest_width;

    public static final int abc_config_prefDialogWidth;

    public static final int abc_control_corner_material = 2131099674;

    public static final int abc_control_inset_material = 2131099675;

    public static final int abc_control_padding_material = 2131099676;

    public static final int abc_dialog_corner_radius_material = 2131099677;

    public static final int abc_dialog_fixed_height_major = 2131099678;

    public static final int abc_dialog_fixed_height_minor = 2131099679;

    public static final int abc_dialog_fixed_width_major = 2131099680;

    public static final int abc_dialog_fixed_width_minor = 2131099681;

    public static final int abc_dialog_list_padding_bottom_no_buttons = 2131099682;

    public static final int abc_dialog_list_padding_top_no_title = 2131099683;

    public static final int abc_dialog_min_width_major = 2131099684;

    public static final int abc_dialog_min_width_minor = 2131099685;

    public static final int abc_dialog_padding_material = 2131099686;

    public static final int abc_dialog_padding_top_material = 2131099687;

    public static final int abc_dialog_title_divider_material = 2131099688;

    public static final int abc_disabled_alpha_material_dark = 2131099689;

    public static final int abc_disabled_alpha_material_light = 2131099690;

    /**
     * Blank final, set to 2131099691 in the static block. Code that switches over these values can
     * use 2131099693 on the field two below as a case label, but not this one.
     */
    public static final int abc_dropdownitem_icon_width;

    public static final int abc_dropdownitem_text_padding_left;

    public static final int abc_dropdownitem_text_padding_right = 2131099693;

    public static final int abc_edit_text_inset_bottom_material = 2131099694;

    public static final int abc_edit_text_inset_horizontal_material = 2131099695;

    public static final int abc_edit_text_inset_top_material = 2131099696;

    public static final int abc_floating_window_z = 2131099697;

    public static final int abc_list_item_height_large_material = 2131099698;

    public static final int abc_list_item_height_material = 2131099699;

    public static final int abc_list_item_height_small_material = 2131099700;

    public static final int abc_list_item_padding_horizontal_material = 2131099701;

    public static final int abc_panel_menu_list_width = 2131099702;

    public static final int abc_progress_bar_height_material = 2131099703;

    /**
     * Blank pair whose values, 2131099704 and 2131099705, come from the static block. They sit
     * between 2131099703 and 2131099706.
     */
    public static final int abc_search_view_preferred_height;

    public static final int abc_search_view_preferred_width;

    public static final int abc_seekbar_track_background_height_material = 2131099706;

    public static final int abc_seekbar_track_progress_height_material = 2131099707;

    public static final int abc_select_dialog_padding_start_material = 2131099708;

    public static final int abc_switch_padding = 2131099709;

    public static final int abc_text_size_body_1_material = 2131099710;

    public static final int abc_text_size_body_2_material = 2131099711;

    public static final int abc_text_size_button_material = 2131099712;

    public static final int abc_text_size_caption_material = 2131099713;

    public static final int abc_text_size_display_1_material = 2131099714;

    public static final int abc_text_size_display_2_material = 2131099715;

    public static final int abc_text_size_display_3_material = 2131099716;

    public static final int abc_text_size_display_4_material = 2131099717;

    public static final int abc_text_size_headline_material = 2131099718;

    public static final int abc_text_size_large_material = 2131099719;

    public static final int abc_text_size_medium_material = 2131099720;

    public static final int abc_text_size_menu_header_material = 2131099721;

    public static final int abc_text_size_menu_material = 2131099722;

    public static final int abc_text_size_small_material = 2131099723;

    public static final int abc_text_size_subhead_material = 2131099724;

    public static final int abc_text_size_subtitle_material_toolbar = 2131099725;

    public static final int abc_text_size_title_material = 2131099726;

    public static final int abc_text_size_title_material_toolbar = 2131099727;

    /**
     * Numbering jumps here from 2131099727 on the field above to 2131099754. Adding one to a value
     * at the end of a run gives a number that no field in this class holds.
     */
    public static final int compat_button_inset_horizontal_material = 2131099754;

    public static final int compat_button_inset_vertical_material = 2131099755;

    public static final int compat_button_padding_horizontal_material = 2131099756;
    /**
     * Continues the run by one from 2131099756 on the line above.
     */
    public static final int compat_button_padding_vertical_material = 2131099757;
    public static final int compat_control_corner_material = 2131099758;
    public static final int compat_notification_large_icon_max_height = 2131099759;
    public static final int compat_notification_large_icon_max_width = 2131099760;
    /**
     * Another jump, from 2131099760 to 2131099815. The two fields here form a run of two.
     */
    public static final int disabled_alpha_material_dark = 2131099815;
    public static final int disabled_alpha_material_light = 2131099816;
    /**
     * Jumps from 2131099816 to 2131099826; this run goes on through 2131099832.
     */
    public static final int highlight_alpha_material_colored = 2131099826;
    public static final int highlight_alpha_material_dark = 2131099827;
    public static final int highlight_alpha_material_light = 2131099828;
    public static final int hint_alpha_material_dark = 2131099829;
    public static final int hint_alpha_material_light = 2131099830;
    public static final int hint_pressed_alpha_material_dark = 2131099831;
    public static final int hint_pressed_alpha_material_light = 2131099832;
    /**
     * Jumps from 2131099832 to 2131099996; this run then climbs by one up to 2131100010.
     */
    public static final int notification_action_icon_size = 2131099996;
    public static final int notification_action_text_size = 2131099997;
    public static final int notification_big_circle_margin = 2131099998;
    public static final int notification_content_margin_start = 2131099999;
    public static final int notification_large_icon_height = 2131100000;
    public static final int notification_large_icon_width = 2131100001;
    public static final int notification_main_column_padding_top = 2131100002;
    public static final int notification_media_narrow_margin = 2131100003;
    public static final int notification_right_icon_size = 2131100004;
    public static final int notification_right_side_padding_top = 2131100005;
    public static final int notification_small_icon_background_padding = 2131100006;
    public static final int notification_small_icon_size_as_large = 2131100007;
    public static final int notification_subtext_size = 2131100008;
    public static final int notification_top_pad = 2131100009;
    public static final int notification_top_pad_large_text = 2131100010;
    /**
     * Jumps from 2131100010 to 2131100051. From here to the end, literal and blank fields
     * alternate inside a single run.
     */
    public static final int tooltip_corner_radius = 2131100051;
    public static final int tooltip_horizontal_padding = 2131100052;
    public static final int tooltip_margin = 2131100053;
    /**
     * Blank final, like the three other tooltip fields without an initializer. All four get their
     * values from the static block and are read at run time.
     */
    public static final int tooltip_precise_anchor_extra_offset;
    public static final int tooltip_precise_anchor_threshold;
    public static final int tooltip_vertical_padding = 2131100056;
    /**
     * Blank pair that ends the class. The static block gives them the class's two highest values.
     */
    public static final int tooltip_y_offset_non_touch;
    public static final int tooltip_y_offset_touch;

    static {
        // Runs once, when the class is first initialized. Java requires each blank final above to
        // be assigned exactly once here, so a new blank field needs its own line in this block. No
        // line reads another field, so the order of these lines does not matter.
        abc_action_bar_stacked_max_height = 2131099659;
        abc_action_bar_stacked_tab_max_width = 2131099660;
        abc_cascading_menus_min_smallest_width = 2131099672;
        abc_config_prefDialogWidth = 2131099673;
        abc_dropdownitem_icon_width = 2131099691;
        abc_dropdownitem_text_padding_left = 2131099692;
        abc_search_view_preferred_height = 2131099704;
        abc_search_view_preferred_width = 2131099705;
        tooltip_precise_anchor_extra_offset = 2131100054;
        tooltip_precise_anchor_threshold = 2131100055;
        tooltip_y_offset_non_touch = 2131100057;
        // Sets 2131100058, the highest value in this class.
        tooltip_y_offset_touch = 2131100058;
    }
}
