/*
 * Collects the semantic categories of one analysed utterance: one combined ASR category mask and a
 * map from keyword to category mask. Adding never replaces: addKeyword and addKeywordMap OR the
 * new mask into what the keyword already holds, so repeated keywords accumulate bits.
 */
package com.sellator.quavador.analyze.general;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SemanticInfo {
    private long asrCategory;
    private HashMap keywordMap;

    public void addAsrCategory(long asrCategory) {
        this.asrCategory = this.asrCategory | asrCategory;
    }

    /**
     * Empty or null keywords are ignored. For a new keyword, the lookup returns null and its
     * unboxing throws; the empty catch absorbs this, so the category is stored unchanged. For
     * example, adding 2 and then 4 for one keyword leaves 6.
     */
    public void addKeyword(String keyword, long category) {
        if (TextUtils.isEmpty(keyword)) return;
        long categoryTmp = category;
        try {
            categoryTmp = categoryTmp | (long) keywordMap.get(keyword);
        } catch (Exception e) {
        }
        keywordMap.put(keyword, categoryTmp);
    }

    public void addKeywordMap(HashMap<String, Long> keywords) {
        if (keywords == null || keywords.isEmpty()) return;
        for (Map.Entry<String, Long> entry : keywords.entrySet()) {
            String keyword = entry.getKey();
            // A null value in the input map throws here, outside the try, and ends the loop.
            long value = entry.getValue();
            long valueTmp = entry.getValue();
            try {
                valueTmp = value | (long) keywordMap.get(keyword);
            } catch (Exception e) {
            }
            keywordMap.put(keyword, valueTmp);
        }
    }

    public void clear() {
        asrCategory = 0;
        keywordMap.clear();
    }

    public long getAsrCategory() {
        return asrCategory;
    }

    /**
     * Returns the live map, so changes the caller makes show up in this object.
     */
    public HashMap<String, Long> getKeywordMap() {
        return keywordMap;
    }

    public void setAsrCategory(long asrCategory) {
        this.asrCategory = asrCategory;
    }

    /**
     * Copies the entries instead of keeping the argument; null or empty input leaves the map
     * empty.
     */
    public void setKeywordMap(HashMap<String, Long> keywordMap) {
        this.keywordMap.clear();
        addKeywordMap(keywordMap);
    }

    public SemanticInfo() {
        asrCategory = 0;
        keywordMap = new HashMap();
    }

    @Override
    public SemanticInfo clone() {
        // The copy gets its own HashMap, so later adds to either object don't reach the other.
        SemanticInfo semanticInfo = new SemanticInfo();
        semanticInfo.setAsrCategory(asrCategory);
        semanticInfo.addKeywordMap(keywordMap);
        return semanticInfo;
    }
}
