/*
 * Named integer constants for string resources, grouped by prefix: app and notification channel
 * names, Google Play services prompts and sign-in button text, session address labels, and
 * connection state labels. Being static final int values, they are inlined into the classes that
 * use them, so changing a value requires recompiling those classes.
 */
package com.alroro.lib.resources;

public final class StringResources {
  public static final int app_name = 2131820576;
  public static final int channel_connection_status_description = 2131820584;
  public static final int channel_connection_status_name = 2131820585;
  /**
   * Enable, install and update prompts each come as a button, text and title triple, plus a few
   * standalone messages.
   */
  public static final int common_google_play_services_enable_button = 2131820600;
  public static final int common_google_play_services_enable_text = 2131820601;
  public static final int common_google_play_services_enable_title = 2131820602;
  public static final int common_google_play_services_install_button = 2131820603;
  public static final int common_google_play_services_install_text = 2131820604;
  public static final int common_google_play_services_install_title = 2131820605;
  public static final int common_google_play_services_notification_channel_name = 2131820606;
  public static final int common_google_play_services_notification_ticker = 2131820607;
  public static final int common_google_play_services_unknown_issue = 2131820608;
  public static final int common_google_play_services_unsupported_text = 2131820609;
  public static final int common_google_play_services_update_button = 2131820610;
  public static final int common_google_play_services_update_text = 2131820611;
  public static final int common_google_play_services_update_title = 2131820612;
  public static final int common_google_play_services_updating_text = 2131820613;
  public static final int common_google_play_services_wear_update_text = 2131820614;
  public static final int common_open_on_phone = 2131820615;
  public static final int common_signin_button_text = 2131820616;
  public static final int common_signin_button_text_long = 2131820617;
  public static final int s1 = 2131821070;
  public static final int s2 = 2131821071;
  public static final int s3 = 2131821072;
  public static final int s4 = 2131821073;
  public static final int s5 = 2131821074;
  public static final int s6 = 2131821075;
  public static final int s7 = 2131821076;
  /**
   * Separate labels for IPv4 and IPv6 session addresses.
   */
  public static final int session_ipv4string = 2131821082;
  public static final int session_ipv6string = 2131821083;
  /**
   * One label for each connection stage, from starting and fetching the configuration through
   * authentication to connected or disconnected, plus two kill switch entries.
   */
  public static final int state_auth = 2131821119;
  public static final int state_connected = 2131821120;
  public static final int state_connecting = 2131821121;
  public static final int state_disconnected = 2131821122;
  public static final int state_get_config = 2131821123;
  public static final int state_kill_switch_connecting = 2131821124;
  public static final int state_kill_switch_notification_title = 2131821125;
  public static final int state_starting = 2131821126;
  public static final int state_wait = 2131821127;
  /**
   * Used for the notification count overflow.
   */
  public static final int status_bar_notification_info_overflow = 2131821128;
}
