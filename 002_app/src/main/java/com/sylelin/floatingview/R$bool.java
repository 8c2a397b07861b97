/*
 * Three integer IDs for boolean resources, type byte 0x03, at entry indices 0, 1 and 3.
 */
package com.sylelin.floatingview;

public final class R$bool {
  public static final int abc_action_bar_embed_tabs = 0x7f030000;
  
  public static final int abc_config_actionMenuItemAllCaps = 0x7f030001;
  
  public static final int mtrl_btn_textappearance_all_caps = 0x7f030003;
  
  private R$bool() {}
}
