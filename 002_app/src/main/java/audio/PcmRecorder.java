package audio;

import android.os.Environment;

import com.sellator.quavador.log.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Debug recorder: writes the raw 16 kHz 16-bit mono PCM of one recognition to
 * Download/ai/&lt;prefix&gt;&lt;time&gt;&lt;suffix&gt;.pcm, through a .tmp file that finishRecording renames.
 */
public class PcmRecorder {
    private File tmpFile;
    private FileOutputStream out;

    public void startRecording(String prefix, String suffix) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ai");
            dir.mkdirs();
            tmpFile = new File(dir, prefix + System.currentTimeMillis() + suffix + ".pcm.tmp");
            out = new FileOutputStream(tmpFile);
        } catch (IOException e) {
            MyLog.e("PcmRecorder", "start recording error, " + e.getMessage());
            out = null;
        }
    }

    public void writeData(byte[] data, int offset, int length) {
        if (out == null) return;
        try {
            out.write(data, offset, length);
        } catch (IOException e) {
            MyLog.e("PcmRecorder", "write error, " + e.getMessage());
        }
    }

    public void closeStream() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }

    public void finishRecording() {
        closeStream();
        if (tmpFile != null && tmpFile.exists()) {
            String name = tmpFile.getName();
            tmpFile.renameTo(new File(tmpFile.getParentFile(), name.substring(0, name.length() - 4)));
        }
        tmpFile = null;
    }
}
