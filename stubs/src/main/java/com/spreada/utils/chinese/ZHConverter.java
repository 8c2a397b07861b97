// Stands for the ZHConverter class of the spreada "zhconverter" library (traditional <-> simplified
// Chinese), which no registry serves: only the members the app calls, handed on to the served
// opencc4j (com.github.houbb:opencc4j).
package com.spreada.utils.chinese;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

public class ZHConverter {
    public static final int TRADITIONAL = 0;
    public static final int SIMPLIFIED = 1;

    private static final ZHConverter[] converters = new ZHConverter[2];

    private final int type;

    private ZHConverter(int type) {
        this.type = type;
    }

    public static synchronized ZHConverter getInstance(int type) {
        if (converters[type] == null) {
            converters[type] = new ZHConverter(type);
        }
        return converters[type];
    }

    public String convert(String in) {
        if (in == null) {
            return null;
        }
        return type == SIMPLIFIED ? ZhConverterUtil.toSimple(in) : ZhConverterUtil.toTraditional(in);
    }
}
