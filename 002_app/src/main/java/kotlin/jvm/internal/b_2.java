/*
 * Classifier that can also give back a Java class through a().
 */
package kotlin.jvm.internal;

import reflect.Classifier;

public interface b_2 extends Classifier {
    Class a();
}
