/*
 * Reflection-style contract for a callable member: it can be invoked with positional arguments or
 * a map, and queried for its parameters, return type, type parameters, visibility and modifiers.
 */
package reflect;

import java.util.List;
import java.util.Map;

public interface Callable extends Declaration {
    Object call(Object... args);
    Object callBy(Map args);
    List getParameters();
    TypeRef getReturnType();
    List getTypeParameters();
    Visibility getVisibility();
    boolean isAbstract();
    boolean isFinal();
    boolean isOpen();
    boolean isSuspend();
}
