/*
 * Maps "asr.lang.*" language keys to integer codes and back through one lazily created shared
 * instance. The table is filled once, in the constructor. getCode looks a key up directly, and
 * getKeyByCode scans the entries for a matching value. Neither throws: unknown keys give
 * unknownCode and unknown codes give the default key.
 */
package app.language;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LanguageMap {
    private static LanguageMap instance;
    private HashMap codes;
    /**
     * Read only when the table is built, so changing it after getInstance has run leaves the
     * stored entries as they were; the default key and the zh key both hold this value.
     */
    public static int defaultCode = 1536;
    public static int unknownCode = 1536;

    public static LanguageMap getInstance() {
        if (instance == null) {
            instance = new LanguageMap();
        }
        return instance;
    }

    private LanguageMap() {
        initCodes();
    }

    private void initCodes() {
        this.codes = new HashMap();
        this.codes.put("asr.lang.default", Integer.valueOf(defaultCode));
        this.codes.put("asr.lang.zh", Integer.valueOf(defaultCode));
        this.codes.put("asr.lang.en", 1737);
        this.codes.put("asr.lang.zh.yueyu", 1637);
        this.codes.put("asr.lang.zh.sichuan", 1837);
        this.codes.put("asr.lang.zh.minnan", 30003);
        this.codes.put("asr.lang.zh.hunan", 30006);
        this.codes.put("asr.lang.zh.henan", 30005);
        this.codes.put("asr.lang.zh.guizhou", 30004);
        this.codes.put("asr.lang.zh.shanxi", 30007);
        this.codes.put("asr.lang.zh.shanghai", 30008);
    }

    public int getCode(String key) {
        try {
            if (this.codes.containsKey(key)) {
                return ((Integer) this.codes.get(key)).intValue();
            }
            // Covers absent keys and also a null key, since no null key is ever stored.
            return unknownCode;
        } catch (Exception unused) {
            return unknownCode;
        }
    }

    public String getKeyByCode(int code) {
        String key = "asr.lang.default";
        try {
            // HashMap iteration order is not the put order of initCodes, so when two keys share a
            // code, as the default and zh keys do, which one is returned is not fixed by
            // initCodes.
            Iterator iter = this.codes.entrySet().iterator();
            while (iter.hasNext()) {
                try {
                    Map.Entry<String, Object> entry = (Map.Entry) iter.next();
                    // the first key mapped to this code wins
                    if (((Integer) entry.getValue()).intValue() == code) {
                        return entry.getKey();
                    }
                } catch (Exception unused) {
                }
            }
        } catch (Exception unused2) {
        }
        return key;
    }
}
