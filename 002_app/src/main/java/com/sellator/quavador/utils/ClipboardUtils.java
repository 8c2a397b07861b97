package com.sellator.quavador.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.sellator.quavador.log.MyLog;

/**
 * Clipboard helpers that tag text with a label so only text this app put there is read back.
 */
public class ClipboardUtils {

    private static String logTag = "Clip";

    /**
     * put text into clipboard
     *
     * @param context
     * @param label   label of the clip data
     * @param text
     */
    public static void putTextIntoClip(Context context, String label, String text) {
        // get ClipboardManager
        ClipboardManager clipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // get ClipData
        ClipData clipData = ClipData.newPlainText(label, text);
        // set ClipData to clipboard
        clipboardManager.setPrimaryClip(clipData);
    }

    /**
     * get the clipboard text if its label matches, then clear the clipboard
     *
     * @param context
     * @throws Exception
     */
    public static String getTextFromClip(Context context, String label) throws Exception {
        // get ClipboardManager
        ClipboardManager clipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // when text is empty
        if (!clipboardManager.hasPrimaryClip()) {
            return null;
        }

        // else get copied text
        ClipData clipData = clipboardManager.getPrimaryClip();
        ClipDescription clipDescription = clipboardManager.getPrimaryClipDescription();

        // A clip under any other label is left untouched and null is returned, so text copied
        // elsewhere is neither read nor cleared.
        if (clipDescription.getLabel() != null && clipDescription.getLabel().toString().equals(label)) {
            // Only the first item of the clip is read.
            String content = clipData.getItemAt(0).getText().toString();
            MyLog.d(logTag, "get text:" + content + ", lable:" + label);

            // Empty the clipboard after the data is obtained
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                clipboardManager.clearPrimaryClip();
            }

            return content;
        }

        return null;
    }

}
