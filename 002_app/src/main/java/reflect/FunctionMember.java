/*
 * Adds function-specific modifier queries to Callable and declares isSuspend again.
 */
package reflect;

public interface FunctionMember extends Callable {
    boolean isExternal();
    boolean isInfix();
    boolean isInline();
    boolean isOperator();
    @Override
    boolean isSuspend();
}
