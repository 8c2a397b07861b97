/*
 * Pairs a Java class with a module name. Equality and hash use only the class, so two instances
 * for String.class with different module names are equal; toString ignores the name too.
 */
package kotlin.jvm.internal;

public final class k_2 implements b_2 {
    private final Class a;
    private final String b;

    public k_2(Class jClass, String moduleName) {
        i_2.e(jClass, "jClass");
        i_2.e(moduleName, "moduleName");
        this.a = jClass;
        this.b = moduleName;
    }

    @Override
    public Class a() {
        return this.a;
    }

    public boolean equals(Object other) {
        return (other instanceof k_2) && i_2.a(a(), ((k_2) other).a());
    }

    public int hashCode() {
        return a().hashCode();
    }

    public String toString() {
        return a() + " (Kotlin reflection is not available)";
    }
}
