/*
 * Named integer constants for color resources, grouped by prefix: browser action colors, Google
 * sign-in button text colors for dark and light themes in each button state, notification colors,
 * and material light defaults. As static final int values, they are inlined into any class that
 * references them, so changing a value only takes effect there once that class is recompiled.
 */
package com.alroro.lib.resources;

public final class ColorResources {
  public static final int browser_actions_bg_grey = 2131034161;
  public static final int browser_actions_divider_color = 2131034162;
  public static final int browser_actions_text_color = 2131034163;
  public static final int browser_actions_title_color = 2131034164;
  /**
   * Each theme has a base entry plus default, disabled, focused and pressed variants, followed by
   * a single tint entry.
   */
  public static final int common_google_signin_btn_text_dark = 2131034207;
  public static final int common_google_signin_btn_text_dark_default = 2131034208;
  public static final int common_google_signin_btn_text_dark_disabled = 2131034209;
  public static final int common_google_signin_btn_text_dark_focused = 2131034210;
  public static final int common_google_signin_btn_text_dark_pressed = 2131034211;
  public static final int common_google_signin_btn_text_light = 2131034212;
  public static final int common_google_signin_btn_text_light_default = 2131034213;
  public static final int common_google_signin_btn_text_light_disabled = 2131034214;
  public static final int common_google_signin_btn_text_light_focused = 2131034215;
  public static final int common_google_signin_btn_text_light_pressed = 2131034216;
  public static final int common_google_signin_btn_tint = 2131034217;
  /**
   * Colors used for notification actions, backgrounds and icon backgrounds.
   */
  public static final int notification_action_color_filter = 2131034346;
  public static final int notification_bg_color = 2131034347;
  public static final int notification_icon_bg_color = 2131034348;
  public static final int ripple_material_light = 2131034360;
  public static final int secondary_text_default_material_light = 2131034362;
}
