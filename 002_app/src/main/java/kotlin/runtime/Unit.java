/*
 * The single shared instance; the private constructor allows no other.
 */
package kotlin.runtime;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() { }

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
