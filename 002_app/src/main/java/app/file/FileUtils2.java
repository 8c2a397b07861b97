/*
 * Maps a file's extension to a MIME type pattern and opens the file with a view intent carrying
 * that type.
 */
package app.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public abstract class FileUtils2 {

    public static String getMimeType(File f) {
        return getMimeTypeFromName(f.getName());
    }

    public static String getMimeTypeFromName(String fname) {
        String end = fname.substring(fname.lastIndexOf(".") + 1, fname.length()).toLowerCase();
        String type = "";
        if (end.equals("m4a")
                || end.equals("mp3")
                || end.equals("mid")
                || end.equals("xmf")
                || end.equals("ogg")
                || end.equals("wav")) {
            type = "audio";
        } else if (end.equals("3gp")
                || end.equals("mp4")
                || end.equals("avi")
                || end.equals("mkv")
                || end.equals("flv")
                || end.equals("avi")
                || end.equals("wmv")
                || end.equals("vob")
                || end.equals("mov")
                || end.equals("mpg")
                || end.equals("rmvb")) {
            type = "video";
        } else if (end.equals("jpg")
                || end.equals("gif")
                || end.equals("png")
                || end.equals("jpeg")
                || end.equals("bmp")
                || end.equals("ico")) {
            type = "image";
        } else if (end.equals("apk")) {
            type = "application/vnd.android.package-archive";
        } else {
            type = "*";
        }

        if (!end.equals("apk")) {
            type += "/*";
        }

        return type;
    }

    public static void openFile(Context context, File file) {
        String mimeType = getMimeType(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets this start from a context that is not an activity; startActivity throws if
        // no installed app handles the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(Uri.fromFile(file), mimeType);
        context.startActivity(intent);
    }
}
