/*
 * Static front to one factory chosen when the class loads; each public method forwards to it.
 */
package kotlin.jvm.internal;

import reflect.Classifier;
import reflect.FunctionMember;
import reflect.TypeClass;

public abstract class l_2 {
    private static final m_2 a;
    private static final TypeClass[] b;

    static {
        m_2 result = null;
        try {
            // Tries the full reflection factory first; a missing class, an object not of type m_2,
            // or a failed instantiation leaves result null.
            Object obj = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
            result = (m_2) obj;
        } catch (ClassCastException | ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Falls back to the default factory below.
        }
        // With result null the default m_2 is used, so a is never null.
        a = result != null ? result : new m_2();
        b = new TypeClass[0];
    }

    public static FunctionMember a(g_2 reference) {
        return a.a(reference);
    }

    public static TypeClass b(Class jClass) {
        return a.b(jClass);
    }

    public static Classifier c(Class jClass) {
        return a.c(jClass, "");
    }

    public static String d(j_2 lambda) {
        return a.e(lambda);
    }
}
