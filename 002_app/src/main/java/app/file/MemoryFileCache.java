/*
 * Keeps named shared-memory files in one process-wide cache, reached through a lazily created
 * singleton. createFile replaces any entry with the same name and then evicts the oldest names
 * first. It relies on the map's insertion order, so at most four entries remain after a create.
 * getFile looks entries up, and closeAll releases all of them and empties the map.
 */
package app.file;

import android.os.MemoryFile;

import com.sellator.quavador.log.MyLog;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MemoryFileCache {

    private static MemoryFileCache instance;

    /**
     * Static but created by the one instance's constructor; insertion order makes the first key
     * the oldest entry.
     */
    private static LinkedHashMap files;

    private static String tag = "MemFileCtl";

    private MemoryFileCache() {
        files = new LinkedHashMap();
    }

    public static MemoryFileCache getInstance() {
        // Double-checked locking: the lock is only taken while no instance exists yet.
        if (instance == null) {
            synchronized (MemoryFileCache.class) {
                if (instance == null) {
                    instance = new MemoryFileCache();
                }
            }
        }

        return instance;
    }

    public synchronized void closeAll() {
        Set<Map.Entry> entries = files.entrySet();
        for (Map.Entry e : entries) {
            try {
                MemoryFile v = (MemoryFile) e.getValue();
                // Close failures are swallowed so one bad entry does not stop the rest from
                // closing before the map is cleared.
                v.allowPurging(true);
                v.close();
            } catch (Exception e1) {
            }
        }
        files.clear();
    }

    public void removeFile(String name) {
        if (files.containsKey(name)) {
            ((MemoryFile) files.get(name)).close();
            files.remove(name);
        }
    }

    public MemoryFile createFile(String name, int length) throws IOException {
        MyLog.d(tag, "exist file num: " + files.size());
        if (files.containsKey(name)) {
            removeFile(name);
        }
        // drop the oldest entries while too many files are kept
        while (files.size() > 3) {
            String key = null;
            Iterator iter = files.keySet().iterator();
            if (iter.hasNext()) {
                key = (String) iter.next();
            }
            MyLog.d(tag, "remove," + key);
            files.remove(key);
        }

        MemoryFile memfile = new MemoryFile(name, length);
        files.put(name, memfile);

        return memfile;
    }

    public MemoryFile getFile(String name) {
        if (files.containsKey(name)) {
            return (MemoryFile) files.get(name);
        }

        return null;
    }
}
