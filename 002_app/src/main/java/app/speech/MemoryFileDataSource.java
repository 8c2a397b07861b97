/*
 * Exposes an in-memory MemoryFile as a MediaDataSource, so a media player can read its bytes by
 * position; close allows purging and then closes the MemoryFile.
 */
package app.speech;

import android.media.MediaDataSource;
import android.os.MemoryFile;

public class MemoryFileDataSource extends MediaDataSource {
    MemoryFile memoryFile;

    public MemoryFileDataSource(MemoryFile fd) {
        this.memoryFile = fd;
    }

    @Override
    public void close() {
        try {
            this.memoryFile.allowPurging(true);
            this.memoryFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getSize() {
        return this.memoryFile.length();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int count) {
        if (this.memoryFile != null) {
            try {
                // Returns -1 (end of data) once position reaches the length; otherwise count is
                // clamped to what remains, e.g. length 100, position 90, count 32 reads 10 bytes.
                long remaining = this.memoryFile.length() - position;
                if (remaining <= 0) {
                    return -1;
                }
                return this.memoryFile.readBytes(buffer, (int) position, offset, (int) Math.min(count, remaining));
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }
}
