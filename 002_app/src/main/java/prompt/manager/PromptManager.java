/*
 * Keeps one process-wide list of prompts read from a JSON file named prompt.data in the app cache
 * directory, and hands out random selections of their messages. getInstance builds the single
 * instance on its first call and uses that context for the cache path. loadPrompts, or reload,
 * reads the whole file, parses its "promptlist" array into Prompt objects and replaces the list.
 * pickRandomMessages refills one shared messages list, which getMessages also returns, so a caller
 * holding it sees it change on the next pick.
 */
package prompt.manager;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromptManager {
    /**
     * Built once by getInstance, and the context passed to any later call is ignored.
     */
    private static PromptManager instance = null;
    private boolean enabled = false;
    private final String fileName = "prompt.data";
    private String cachePath;
    private Context context;
    private ArrayList<Prompt> prompts;
    /**
     * Reused across calls and returned directly. pickRandomMessages clears it before refilling it.
     */
    private ArrayList<String> messages;

    private PromptManager(Context context) {
        this.context = context;
        this.prompts = new ArrayList<>();
        this.messages = new ArrayList<>();
        // The path ends with a separator, so the file name can be appended as is.
        this.cachePath = context.getCacheDir().getAbsolutePath() + File.separator;
    }

    // Reads the whole file as one string with line breaks dropped; returns what was read on error
    private String readFile(String path) {
        String content = "";
        BufferedReader bufferedReader = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(path);
            InputStreamReader inputStreamReader =
                    new InputStreamReader(fileInputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                content = content + line;
            }
            bufferedReader.close();
            fileInputStream.close();
            inputStreamReader.close();
        } catch (IOException e) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            // Errors other than IOException are rethrown after the reader is closed.
            throw th;
        }
        return content;
    }

    public static PromptManager getInstance(Context context) {
        // The check and the creation share one lock, so threads racing on the first call still
        // build only one instance.
        synchronized (PromptManager.class) {
            if (instance == null) {
                instance = new PromptManager(context);
            }
        }
        return instance;
    }

    // Parses lower-case hex digits without a prefix
    private long parseHexDigits(String str) {
        if (str == null) {
            throw new NumberFormatException("null");
        } else {
            String lowerCase = str.toLowerCase();
            byte[] bytes = lowerCase.getBytes();
            long result = 0;
            for (int i = 0; i < bytes.length; i++) {
                // Shifting before adding moves the earlier digits up one hex place. For "1f", '1'
                // gives 1, then the shift gives 16 and 'f' adds 15, for 31. An empty string
                // returns 0.
                result <<= 4;
                // Subtracting 48 maps '0'..'9' to 0..9. 'a'..'f' (97..102) become 49..54, and the
                // extra 39 below brings them to 10..15. Any other character lands outside 0..15
                // and throws.
                byte digit = (byte) (bytes[i] - 48);
                if (digit > 9) {
                    digit = (byte) (digit - 39);
                }
                if (digit > 15 || digit < 0) {
                    throw new NumberFormatException("For input string '" + lowerCase);
                }
                result += (long) digit;
            }
            return result;
        }
    }

    private long parseHexLong(String str) {
        if (str == null) {
            throw new NumberFormatException("null");
        } else {
            String lowerCase = str.toLowerCase();
            if (lowerCase.startsWith("0x")) {
                lowerCase = lowerCase.substring(2);
            }
            // Sixteen digits fill 64 bits, and longer input would shift digits out. A top digit of
            // 8 or more gives a negative long, for example "0xffffffffffffffff" gives -1.
            if (lowerCase.length() <= 16) {
                return parseHexDigits(lowerCase);
            }
            throw new NumberFormatException("For input string '" + lowerCase + "' is to long");
        }
    }

    public ArrayList<String> getMessages() {
        return this.messages;
    }

    public ArrayList<String> pickRandomMessages(int count) {
        messages.clear();

        int size = this.prompts.size();
        // With no prompts loaded the result is null rather than the now empty list.
        if (size < 1) {
            return null;
        }
        ArrayList<Integer> usedIndexes = new ArrayList<>();
        int picked = 0;
        while (true) {
            // count is capped at the list size so the loop can end, and a count of 0 or less
            // returns the empty list at once.
            if (picked >= Math.min(count, size)) {
                return this.messages;
            }
            try {
                int index = BaseUtils.getRamValue(size);
                // A repeated index is retried after 10 ms, so each prompt is picked at most once.
                // Picking nearly all of a large list may take many retries.
                if (usedIndexes.contains(Integer.valueOf(index))) {
                    Thread.sleep(10);
                } else {
                    Prompt prompt = this.prompts.get(index);
                    messages.add(prompt.msg);
                    usedIndexes.add(Integer.valueOf(index));
                    picked++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return this.messages;
            }
        }
    }

    public void reload() {
        loadPrompts();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns true even when the file is missing or empty, and then the current prompts stay
     * untouched.
     */
    public boolean loadPrompts() {
        String json = readFile(this.cachePath + fileName);
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONArray jsonArray = new JSONObject(json).getJSONArray("promptlist");
                // The old list is cleared only once "promptlist" is found. A bad entry later in
                // the array leaves a partly filled list and returns false.
                this.prompts.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Prompt prompt = new Prompt();
                    // getString throws on a missing key, which aborts the load. priority, bornTime
                    // and invalidTime are not read and keep their defaults.
                    prompt.name = jsonObject.getString("name");
                    prompt.msg = jsonObject.getString("msg");
                    prompt.type = jsonObject.getString("type");
                    // category accepts hex with or without a 0x prefix.
                    prompt.category = parseHexLong(jsonObject.getString("category"));
                    prompt.language = jsonObject.getString("language");
                    this.prompts.add(prompt);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
