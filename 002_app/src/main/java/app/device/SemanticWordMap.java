/*
 * Loads keyword-to-replacement pairs from a file in the app's cache directory into one shared
 * instance, then uses them to rewrite input text. getInstance builds that instance once, and the
 * constructor reads the file at that moment. Since loadWordMap is private and only the constructor
 * calls it, replaceKeywords always works from the pairs that were on disk when the first caller
 * arrived.
 */
package app.device;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.utils.WordsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class SemanticWordMap {
    private static SemanticWordMap instance;
    private Context context;
    /**
     * Maps a keyword to its replacement. Only loadWordMap fills it, and a later line with the same
     * key overwrites an earlier one.
     */
    private HashMap wordMap;

    private SemanticWordMap(Context context) {
        this.context = context;
        this.wordMap = new HashMap();
        loadWordMap();
    }

    /**
     * The Context from the first call is kept for good. Contexts passed on later calls are
     * ignored, because the instance already exists.
     */
    public static SemanticWordMap getInstance(Context context) {
        SemanticWordMap semanticWordMap;
        synchronized (SemanticWordMap.class) {
            if (instance == null) {
                instance = new SemanticWordMap(context);
            }
            semanticWordMap = instance;
        }
        return semanticWordMap;
    }

    // Each line of the cached file holds "keyword:replacement"
    private void loadWordMap() {
        // Clearing first means that a missing or unreadable file leaves the map empty, since the
        // exception is swallowed below.
        this.wordMap.clear();
        String absolutePath = this.context.getCacheDir().getAbsolutePath();
        String dirPath = absolutePath + File.separator;
        File file = new File(dirPath + "semantic_keyword_wordsmap");
        try {
            List readLines = FileUtils.readLines(file, "UTF-8");
            for (int i = 0; i < readLines.size(); i++) {
                String line = (String) readLines.get(i);
                if (!TextUtils.isEmpty(line)) {
                    // Only the first two fields are kept, so "play:start:now" maps play to start.
                    // A line without a colon is skipped.
                    String[] parts = line.split(":");
                    if (parts != null && parts.length >= 2) {
                        this.wordMap.put(parts[0], parts[1]);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // Keys starting with "=" must match the whole text; other keys are replaced where they occur
    public String replaceKeywords(String str) {
        if (TextUtils.isEmpty(str)) {
            // Null or empty input gives null, not the input.
            return null;
        }
        String lowerCase = str.toLowerCase();
        String result = "";
        try {
            // The first matching entry wins. Because this is a HashMap, which entry comes first
            // follows hash iteration order, not the order of lines in the file.
            for (Map.Entry entry : (Set<Map.Entry>) this.wordMap.entrySet()) {
                String key = (String) entry.getKey();
                if (key.startsWith("=")) {
                    if (lowerCase.equalsIgnoreCase(WordsUtils.deleteStartWords(key, "="))) {
                        result = (String) this.wordMap.get(key);
                        break;
                    }
                } else if (lowerCase.contains(key)) {
                    result = WordsUtils.replaceSpecialWord(lowerCase, key, (String) this.wordMap.get(key));
                    break;
                }
            }
        } catch (Exception e) {
        }
        // When nothing matched, or the replacement was empty, the caller gets back the original
        // text with its case unchanged.
        if (TextUtils.isEmpty(result)) {
            return str;
        }
        return result;
    }
}
