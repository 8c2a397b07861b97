/*
 * A single process-wide mutable switch that stays false until some code sets it.
 */
package app.device;

public abstract class StateFlags {
    public static boolean enabled = false;

}
