package com.android.live;

/**
 * @ClassName NullCheckUtils
 * @Description 空值检查工具
 */
public abstract class NullCheckUtils {
    /**
     * 断言对象为null，否则抛出异常
     * @param value 要检查的对象
     */
    public static void assertNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }
}
