package model;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of the Chinese numeral characters, digits and units, read by
 * BaseUtils.chineseSectionToInt.
 */
public class NumeralTable {
    public static final Map<Character, Integer> charValues = new HashMap<>();

    static {
        String digits = "零一二三四五六七八九";
        for (int i = 0; i < digits.length(); i++) {
            charValues.put(digits.charAt(i), i);
        }
        charValues.put('两', 2);
        charValues.put('十', 10);
        charValues.put('百', 100);
        charValues.put('千', 1000);
    }
}
