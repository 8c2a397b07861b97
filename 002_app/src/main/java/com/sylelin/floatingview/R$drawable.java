/*
 * Gives each drawable resource a fixed integer ID that resource-loading calls accept in place of a
 * name. Every value puts 0x7f in the top byte, 0x07 in the type byte and a 16-bit entry index
 * below. The 188 fields carry no state and do not refer to one another; they are read directly
 * through the class name. Values rise from top to bottom but skip many indices, so IDs must be
 * treated as opaque constants, never computed or counted.
 */
package com.sylelin.floatingview;

public final class R$drawable {
  /**
   * This is the lowest entry here, index 0x0029, which is 41. Numbering in this class does not
   * start at 0, so a field's position alone says nothing about its ID.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f070029;
  
  public static final int abc_action_bar_item_background_material = 0x7f07002a;
  
  public static final int abc_btn_borderless_material = 0x7f07002b;
  
  public static final int abc_btn_check_material = 0x7f07002c;
  
  public static final int abc_btn_check_material_anim = 0x7f07002d;
  
  /**
   * Type byte 0x07 separates these IDs from the anim (0x01), animator (0x02) and bool (0x03) sets.
   * As a result, an ID from this class never equals one from those classes.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f07002e;
  
  /**
   * This value is directly adjacent to the field above: 0x7f07002e, then 0x7f07002f. The numeric
   * suffixes in the two names do not carry into the IDs, which differ by exactly 1.
   */
  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f07002f;
  
  public static final int abc_btn_colored_material = 0x7f070030;
  
  public static final int abc_btn_default_mtrl_shape = 0x7f070031;
  
  public static final int abc_btn_radio_material = 0x7f070032;
  
  public static final int abc_btn_radio_material_anim = 0x7f070033;
  
  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f070034;
  
  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f070035;
  
  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f070036;
  
  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f070037;
  
  /**
   * Every field is a plain int, so Java accepts this value wherever any int parameter is taken.
   * Only the type byte 0x07 marks it as a drawable ID.
   */
  public static final int abc_cab_background_internal_bg = 0x7f070038;
  
  public static final int abc_cab_background_top_material = 0x7f070039;
  
  public static final int abc_cab_background_top_mtrl_alpha = 0x7f07003a;
  
  public static final int abc_control_background_material = 0x7f07003b;
  
  public static final int abc_dialog_material_background = 0x7f07003c;
  
  public static final int abc_edit_text_material = 0x7f07003d;
  
  public static final int abc_ic_ab_back_material = 0x7f07003e;
  
  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f07003f;
  
  public static final int abc_ic_clear_material = 0x7f070040;
  
  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f070041;
  
  public static final int abc_ic_go_search_api_material = 0x7f070042;
  
  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f070043;
  
  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f070044;
  
  public static final int abc_ic_menu_overflow_material = 0x7f070045;
  
  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f070046;
  
  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f070047;
  
  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f070048;
  
  public static final int abc_ic_search_api_material = 0x7f070049;
  
  public static final int abc_ic_voice_search_api_material = 0x7f07004a;
  
  public static final int abc_item_background_holo_dark = 0x7f07004b;
  
  public static final int abc_item_background_holo_light = 0x7f07004c;
  
  public static final int abc_list_divider_material = 0x7f07004d;
  
  public static final int abc_list_divider_mtrl_alpha = 0x7f07004e;
  
  public static final int abc_list_focused_holo = 0x7f07004f;
  
  public static final int abc_list_longpressed_holo = 0x7f070050;
  
  public static final int abc_list_pressed_holo_dark = 0x7f070051;
  
  public static final int abc_list_pressed_holo_light = 0x7f070052;
  
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f070053;
  
  public static final int abc_list_selector_background_transition_holo_light = 0x7f070054;
  
  public static final int abc_list_selector_disabled_holo_dark = 0x7f070055;
  
  public static final int abc_list_selector_disabled_holo_light = 0x7f070056;
  
  public static final int abc_list_selector_holo_dark = 0x7f070057;
  
  public static final int abc_list_selector_holo_light = 0x7f070058;
  
  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f070059;
  
  public static final int abc_popup_background_mtrl_mult = 0x7f07005a;
  
  public static final int abc_ratingbar_indicator_material = 0x7f07005b;
  
  public static final int abc_ratingbar_material = 0x7f07005c;
  
  public static final int abc_ratingbar_small_material = 0x7f07005d;
  
  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f07005e;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f07005f;
  
  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f070060;
  
  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f070061;
  
  public static final int abc_scrubber_track_mtrl_alpha = 0x7f070062;
  
  public static final int abc_seekbar_thumb_material = 0x7f070063;
  
  public static final int abc_seekbar_tick_mark_material = 0x7f070064;
  
  public static final int abc_seekbar_track_material = 0x7f070065;
  
  public static final int abc_spinner_mtrl_am_alpha = 0x7f070066;
  
  public static final int abc_spinner_textfield_background_material = 0x7f070067;
  
  public static final int abc_star_black_48dp = 0x7f070068;
  
  public static final int abc_star_half_black_48dp = 0x7f070069;
  
  public static final int abc_switch_thumb_material = 0x7f07006a;
  
  public static final int abc_switch_track_mtrl_alpha = 0x7f07006b;
  
  public static final int abc_tab_indicator_material = 0x7f07006c;
  
  public static final int abc_tab_indicator_mtrl_alpha = 0x7f07006d;
  
  public static final int abc_text_cursor_material = 0x7f07006e;
  
  public static final int abc_text_select_handle_left_mtrl = 0x7f07006f;
  
  public static final int abc_text_select_handle_middle_mtrl = 0x7f070070;
  
  public static final int abc_text_select_handle_right_mtrl = 0x7f070071;
  
  public static final int abc_textfield_activated_mtrl_alpha = 0x7f070072;
  
  public static final int abc_textfield_default_mtrl_alpha = 0x7f070073;
  
  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f070074;
  
  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f070075;
  
  public static final int abc_textfield_search_material = 0x7f070076;
  
  /**
   * Closes the first unbroken run: 79 fields from index 41 to 119 (0x77), each exactly one above
   * the field before it.
   */
  public static final int abc_vector_test = 0x7f070077;
  
  /**
   * Index jumps from 0x77 to 0x89, a step of 18. Code that walks from a known ID by adding 1 would
   * land on values that no field here declares.
   */
  public static final int avd_hide_password = 0x7f070089;
  
  public static final int avd_show_password = 0x7f07008a;
  
  /**
   * The step is 2, from 0x8a to 0x8c, another break in the sequence. No field here declares 0x8b.
   */
  public static final int btn_checkbox_checked_mtrl = 0x7f07008c;
  
  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f07008d;
  
  public static final int btn_checkbox_unchecked_mtrl = 0x7f07008e;
  
  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f07008f;
  
  /**
   * Jump from 0x8f to 0x97, a step of 8, after a run of four consecutive entries.
   */
  public static final int btn_radio_off_mtrl = 0x7f070097;
  
  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f070098;
  
  public static final int btn_radio_on_mtrl = 0x7f070099;
  
  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f07009a;
  
  /**
   * Jump from 0x9a to 0xab, a step of 17, starting a run of five IDs through 0xaf.
   */
  public static final int design_fab_background = 0x7f0700ab;
  
  public static final int design_ic_visibility = 0x7f0700ac;
  
  public static final int design_ic_visibility_off = 0x7f0700ad;
  
  public static final int design_password_eye = 0x7f0700ae;
  
  public static final int design_snackbar_background = 0x7f0700af;
  
  /**
   * Step of 3, from 0xaf to 0xb2, after which ten consecutive IDs run to 0xbb.
   */
  public static final int ic_arrow_back_black_24 = 0x7f0700b2;
  
  public static final int ic_call_answer = 0x7f0700b3;
  
  public static final int ic_call_answer_low = 0x7f0700b4;
  
  public static final int ic_call_answer_video = 0x7f0700b5;
  
  public static final int ic_call_answer_video_low = 0x7f0700b6;
  
  public static final int ic_call_decline = 0x7f0700b7;
  
  public static final int ic_call_decline_low = 0x7f0700b8;
  
  public static final int ic_clear_black_24 = 0x7f0700b9;
  
  public static final int ic_clock_black_24dp = 0x7f0700ba;
  
  public static final int ic_keyboard_black_24dp = 0x7f0700bb;
  
  /**
   * Jump from 0xbb to 0xc2, a step of 7, starting three consecutive IDs through 0xc4.
   */
  public static final int ic_m3_chip_check = 0x7f0700c2;
  
  public static final int ic_m3_chip_checked_circle = 0x7f0700c3;
  
  public static final int ic_m3_chip_close = 0x7f0700c4;
  
  /**
   * Step of 3, from 0xc4 to 0xc7, starting five consecutive IDs that end at 0xcb.
   */
  public static final int ic_mtrl_checked_circle = 0x7f0700c7;
  
  public static final int ic_mtrl_chip_checked_black = 0x7f0700c8;
  
  public static final int ic_mtrl_chip_checked_circle = 0x7f0700c9;
  
  public static final int ic_mtrl_chip_close_circle = 0x7f0700ca;
  
  public static final int ic_search_black_24 = 0x7f0700cb;
  
  /**
   * This ID stands alone: 0xcb comes before it and 0xd8 after it, so neither neighbour is one step
   * away.
   */
  public static final int indeterminate_static = 0x7f0700d0;
  
  /**
   * Starts eleven consecutive IDs, 0xd8 through 0xe2.
   */
  public static final int m3_avd_hide_password = 0x7f0700d8;
  
  public static final int m3_avd_show_password = 0x7f0700d9;
  
  public static final int m3_bottom_sheet_drag_handle = 0x7f0700da;
  
  public static final int m3_password_eye = 0x7f0700db;
  
  public static final int m3_popupmenu_background_overlay = 0x7f0700dc;
  
  public static final int m3_radiobutton_ripple = 0x7f0700dd;
  
  public static final int m3_selection_control_ripple = 0x7f0700de;
  
  public static final int m3_tabs_background = 0x7f0700df;
  
  public static final int m3_tabs_line_indicator = 0x7f0700e0;
  
  public static final int m3_tabs_rounded_line_indicator = 0x7f0700e1;
  
  public static final int m3_tabs_transparent_background = 0x7f0700e2;
  
  /**
   * Step of 2, from 0xe2 to 0xe4, opening the longest run in the class: 61 IDs up to 0x120.
   */
  public static final int material_cursor_drawable = 0x7f0700e4;
  
  public static final int material_ic_calendar_black_24dp = 0x7f0700e5;
  
  public static final int material_ic_clear_black_24dp = 0x7f0700e6;
  
  public static final int material_ic_edit_black_24dp = 0x7f0700e7;
  
  public static final int material_ic_keyboard_arrow_left_black_24dp = 0x7f0700e8;
  
  public static final int material_ic_keyboard_arrow_next_black_24dp = 0x7f0700e9;
  
  public static final int material_ic_keyboard_arrow_previous_black_24dp = 0x7f0700ea;
  
  public static final int material_ic_keyboard_arrow_right_black_24dp = 0x7f0700eb;
  
  public static final int material_ic_menu_arrow_down_black_24dp = 0x7f0700ec;
  
  public static final int material_ic_menu_arrow_up_black_24dp = 0x7f0700ed;
  
  public static final int mtrl_bottomsheet_drag_handle = 0x7f0700ee;
  
  public static final int mtrl_checkbox_button = 0x7f0700ef;
  
  public static final int mtrl_checkbox_button_checked_unchecked = 0x7f0700f0;
  
  public static final int mtrl_checkbox_button_icon = 0x7f0700f1;
  
  public static final int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f0700f2;
  
  public static final int mtrl_checkbox_button_icon_checked_unchecked = 0x7f0700f3;
  
  public static final int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f0700f4;
  
  public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f0700f5;
  
  public static final int mtrl_checkbox_button_icon_unchecked_checked = 0x7f0700f6;
  
  public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f0700f7;
  
  public static final int mtrl_checkbox_button_unchecked_checked = 0x7f0700f8;
  
  /**
   * Index 0xf9 is 249. Within this run each index equals 228 (0xe4) plus the field's position from
   * the run's start; here that is 228 + 21. The rule holds only inside this run.
   */
  public static final int mtrl_dialog_background = 0x7f0700f9;
  
  public static final int mtrl_dropdown_arrow = 0x7f0700fa;
  
  public static final int mtrl_ic_arrow_drop_down = 0x7f0700fb;
  
  public static final int mtrl_ic_arrow_drop_up = 0x7f0700fc;
  
  public static final int mtrl_ic_cancel = 0x7f0700fd;
  
  public static final int mtrl_ic_check_mark = 0x7f0700fe;
  
  public static final int mtrl_ic_checkbox_checked = 0x7f0700ff;
  
  /**
   * Index 0x0100 (256) follows 0x00ff (255) directly. Because the entry index is 16 bits wide,
   * crossing into the next byte changes nothing about how the ID is used.
   */
  public static final int mtrl_ic_checkbox_unchecked = 0x7f070100;
  
  public static final int mtrl_ic_error = 0x7f070101;
  
  public static final int mtrl_ic_indeterminate = 0x7f070102;
  
  public static final int mtrl_navigation_bar_item_background = 0x7f070103;
  
  public static final int mtrl_popupmenu_background = 0x7f070104;
  
  public static final int mtrl_popupmenu_background_overlay = 0x7f070105;
  
  public static final int mtrl_switch_thumb = 0x7f070106;
  
  public static final int mtrl_switch_thumb_checked = 0x7f070107;
  
  public static final int mtrl_switch_thumb_checked_pressed = 0x7f070108;
  
  public static final int mtrl_switch_thumb_checked_unchecked = 0x7f070109;
  
  public static final int mtrl_switch_thumb_pressed = 0x7f07010a;
  
  public static final int mtrl_switch_thumb_pressed_checked = 0x7f07010b;
  
  public static final int mtrl_switch_thumb_pressed_unchecked = 0x7f07010c;
  
  public static final int mtrl_switch_thumb_unchecked = 0x7f07010d;
  
  public static final int mtrl_switch_thumb_unchecked_checked = 0x7f07010e;
  
  public static final int mtrl_switch_thumb_unchecked_pressed = 0x7f07010f;
  
  public static final int mtrl_switch_track = 0x7f070110;
  
  public static final int mtrl_switch_track_decoration = 0x7f070111;
  
  public static final int mtrl_tabs_default_indicator = 0x7f070112;
  
  /**
   * Index 0x113 is 275, or 228 + 47, so it still follows the position rule of the run that began
   * at 0xe4.
   */
  public static final int navigation_empty_icon = 0x7f070113;
  
  public static final int notification_action_background = 0x7f070114;
  
  public static final int notification_bg = 0x7f070115;
  
  public static final int notification_bg_low = 0x7f070116;
  
  public static final int notification_bg_low_normal = 0x7f070117;
  
  public static final int notification_bg_low_pressed = 0x7f070118;
  
  public static final int notification_bg_normal = 0x7f070119;
  
  public static final int notification_bg_normal_pressed = 0x7f07011a;
  
  public static final int notification_icon_background = 0x7f07011b;
  
  public static final int notification_oversize_large_icon_bg = 0x7f07011c;
  
  public static final int notification_template_icon_bg = 0x7f07011d;
  
  public static final int notification_template_icon_low_bg = 0x7f07011e;
  
  public static final int notification_tile_bg = 0x7f07011f;
  
  /**
   * Ends the 61-field run at index 0x120, which is 288.
   */
  public static final int notify_panel_notification_icon_bg = 0x7f070120;
  
  /**
   * Jump from 0x120 to 0x155, a step of 53, the largest gap in this class.
   */
  public static final int test_level_drawable = 0x7f070155;
  
  public static final int tooltip_frame_dark = 0x7f070156;
  
  /**
   * Highest ID, index 0x157, which is 343. The range from 41 to 343 holds 303 index values but
   * only 188 fields, so 115 of those values appear nowhere here.
   */
  public static final int tooltip_frame_light = 0x7f070157;
  
  /**
   * Private constructor keeps the class from being instantiated; like the other constant holders
   * in this package, it serves only as a namespace for its fields.
   */
  private R$drawable() {}
}
