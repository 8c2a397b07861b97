/*
 * Holds fixed integer identifier constants as static fields, read without creating an instance.
 */
package androidx.fragment;

public final class R$id {
  public static final int fragment_container_view_tag = 2131231019;

  public static final int special_effects_controller_view_tag = 2131231342;

  public static final int visible_removing_fragment_view_tag = 2131231596;

  /**
   * The private constructor stops code outside this class from creating instances.
   */
  private R$id() {}
}
