/*
 * Looks up a canned reply for recognized text in the base_chat_map file in the app cache
 * directory. Each line holds keywords separated by "|", then "::", then the reply. The first line
 * in file order with any keyword contained in the text wins, and the file is reread on every
 * findReply call.
 */
package app.chat;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ChatMapReader {
    private Context context;
    private static ChatMapReader instance;

    private ChatMapReader(Context context) {
        this.context = context;
    }

    /**
     * Example: the line "hi|hello::Hi there" with the text "say hello" splits into the keywords hi
     * and hello. "hi" is not contained but "hello" is, so "Hi there" is returned. A line without
     * "::" gives indexOf -1, substring throws, and the catch leads to null.
     */
    private String matchLine(String line, String text) {
        if (TextUtils.isEmpty(line) || TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            int limit = line.indexOf("::");
            String sub = line.substring(0, limit);
            String[] map = sub.split("\\|");
            if (map != null) {
                for (int j = 0; j < map.length; j++) {
                    String matchStr = map[j];
                    if (!TextUtils.isEmpty(matchStr)) {
                        if (text.contains(matchStr)) {
                            return line.substring(limit + 2);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ChatMapReader getInstance(Context context) {
        if (instance == null) {
            instance = new ChatMapReader(context);
        }
        return instance;
    }

    /**
     * A missing file or a read error is swallowed and yields null, the same result as a file with
     * no matching line.
     */
    private String lookupReply(String filePath, String text) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(filePath)) {
            return null;
        }
        List<String> qAs;
        try {
            qAs = FileUtils.readLines(new File(filePath), "UTF-8");
            for (int i = 0; i < qAs.size(); i++) {
                String line = qAs.get(i);
                if (!TextUtils.isEmpty(line)) {
                    String reply = matchLine(line, text);
                    if (!TextUtils.isEmpty(reply)) {
                        return reply;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Empty text returns "" rather than null. handleChat tests the result with TextUtils.isEmpty,
     * so both mean no reply.
     */
    public String findReply(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String basePath = context.getCacheDir().getAbsolutePath() + File.separator;
        return lookupReply(basePath + "base_chat_map", text);
    }
}
