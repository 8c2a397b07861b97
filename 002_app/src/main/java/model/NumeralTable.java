package model;

import java.util.HashMap;
import java.util.Map;

/**
 * The value of each Chinese numeral character below ten thousand, for BaseUtils' numeral parsing:
 * the digits (with 两 for two) and the units 十, 百, 千.
 */
public class NumeralTable {
    public static final Map<Character, Integer> charValues = new HashMap<Character, Integer>();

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
