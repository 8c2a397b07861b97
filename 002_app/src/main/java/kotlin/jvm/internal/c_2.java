/*
 * Wraps a Java class as a TypeClass and b_2 for use when Kotlin reflection is not available.
 * Equality and hashing go through ReflectionHelper.kClassOf, and toString prints the wrapped class
 * with a fixed note. Static setup maps 23 listed function interfaces to their positions.
 */
package kotlin.jvm.internal;

import collections.CollectionUtils;
import collections.MapUtils;
import func.ValueBinder;
import func.ValueBuffer;
import func.ValueCache;
import func.ValueCollector;
import func.ValueCounter;
import func.ValueEncoder;
import func.ValueFilter;
import func.ValueFormatter;
import func.ValueGroup;
import func.ValueIndexer;
import func.ValueLimiter;
import func.ValueLogger;
import func.ValueMapper;
import func.ValueMerger;
import func.ValueParser;
import app.func.ValueProvider;
import func.ValueReducer;
import func.ValueRouter;
import func.ValueSorter;
import func.ValueSplitter;
import func.ValueStream;
import app.func.ValueTransformer;
import func.ValueValidator;
import mapping.ReflectionHelper;
import reflect.TypeClass;
import kotlin.runtime.TuplesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public final class c_2 implements TypeClass, b_2 {
    public static final a_2 b;
    /**
     * Keys are the 23 classes listed in the static block, values their indices from 0
     * (ValueProvider) to 22 (ValueLimiter).
     */
    private static final Map c;

    private final Class a;

    static {
        b = new a_2(null);
        Class[] classes = {
                ValueProvider.class,
                ValueTransformer.class,
                ValueFormatter.class,
                ValueParser.class,
                ValueEncoder.class,
                ValueValidator.class,
                ValueRouter.class,
                ValueBuffer.class,
                ValueIndexer.class,
                ValueBinder.class,
                ValueFilter.class,
                ValueMapper.class,
                ValueCollector.class,
                ValueSorter.class,
                ValueReducer.class,
                ValueSplitter.class,
                ValueMerger.class,
                ValueCounter.class,
                ValueCache.class,
                ValueLogger.class,
                ValueStream.class,
                ValueGroup.class,
                ValueLimiter.class
        };
        Iterable iterable = CollectionUtils.listOf(classes);
        Collection pairs = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(iterable, 10));
        int index = 0;
        // Pairs each class with its position in the list.
        for (Object element : iterable) {
            int next = index + 1;
            // index turns negative only if the count passes Integer.MAX_VALUE and wraps, in which
            // case throwIndexOverflow is called before the pair is added.
            if (index < 0) {
                CollectionUtils.throwIndexOverflow();
            }
            pairs.add(TuplesKt.pairOf((Class) element, index));
            index = next;
        }
        c = MapUtils.toMap(pairs);
    }

    public c_2(Class jClass) {
        i_2.e(jClass, "jClass");
        this.a = jClass;
    }

    @Override
    public Class a() {
        return this.a;
    }

    public boolean equals(Object other) {
        // Only another c_2 can be equal; the comparison is between the kClassOf values of both,
        // not the wrapped classes directly.
        return (other instanceof c_2) && i_2.a(ReflectionHelper.kClassOf(this), ReflectionHelper.kClassOf((TypeClass) other));
    }

    public int hashCode() {
        // Hashes the same kClassOf value that equals compares.
        return ReflectionHelper.kClassOf(this).hashCode();
    }

    public String toString() {
        // For example, wrapping String.class gives "class java.lang.String (Kotlin reflection is
        // not available)".
        return a() + " (Kotlin reflection is not available)";
    }

    /**
     * Its no-argument constructor is private, so instances come from the public constructor, whose
     * argument is ignored; the static field b holds one made with null.
     */
    public static final class a_2 {
        private a_2() {
        }

        public a_2(e_2 marker) {
            this();
        }
    }
}
