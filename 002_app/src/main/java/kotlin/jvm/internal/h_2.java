/*
 * Forwards a callable's arity, owner class, name, signature and flags to g_2, passing
 * a_2.NO_RECEIVER unless a receiver is given.
 */
package kotlin.jvm.internal;

import reflect.Classifier;
import reflect.TypeClass;

public class h_2 extends g_2 {
    public h_2(int arity, Classifier owner, String name, String signature) {
        super(
                arity,
                a_2.NO_RECEIVER,
                ((b_2) owner).a(),
                name,
                signature,
                !(owner instanceof TypeClass) ? 1 : 0
        );
    }

    public h_2(int arity, Class owner, String name, String signature, int flags) {
        super(arity, a_2.NO_RECEIVER, owner, name, signature, flags);
    }

    public h_2(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
