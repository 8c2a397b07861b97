/*
 * Holds a single integer resource identifier; the private constructor prevents instantiation.
 */
package androidx.savedstate;

public final class R$id {
  public static final int view_tree_saved_state_registry_owner = 2131231579;

  private R$id() {}
}
