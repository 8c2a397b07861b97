/*
 * Base for lambdas with an arity fixed at construction; toString returns the text l_2.d produces,
 * which comes from l_2's chosen factory.
 */
package kotlin.jvm.internal;

import java.io.Serializable;

public abstract class j_2 implements f_2, Serializable {
    private final int arity;

    public j_2(int arity) {
        this.arity = arity;
    }

    public int getArity() {
        return this.arity;
    }

    public String toString() {
        String renderLambdaToString = l_2.d(this);
        i_2.d(renderLambdaToString, "renderLambdaToString(...)");
        return renderLambdaToString;
    }
}
