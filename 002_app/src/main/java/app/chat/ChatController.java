/*
 * Answers recognized speech in chat. handleChat first asks ChatMapReader for a reply from the
 * cached mapping file and, when one is found, speaks and displays it. Without a reply, the static
 * chatMode flag decides the next step: either the text goes to InteractController, or chat mode is
 * switched on and the user is prompted with hint strings. One shared instance holds the package
 * list and maps, and getInstance creates it on first use with the first Context given.
 */
package app.chat;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import interact.InteractController;

import com.sellator.quavador.R;
import com.sellator.quavador.authorize.CustomerController;
import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;
import com.sellator.quavador.utils.SpeechUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatController {
    private static ChatController instance;
    private Context context;

    private static String TAG = "ChatController";

    /**
     * Static, so the mode is shared process-wide. setChatMode writes it through an instance, and
     * handleChat switches it on by itself.
     */
    private static boolean chatMode = false;

    /**
     * Declared volatile and read without locking by containsPackage and findInstalledPackage.
     * Entries are cast to String when read.
     */
    private volatile ArrayList installedPackages;
    private ChatMapReader engine;
    private HashMap historyMap;
    private HashMap replyMap;

    static void notifyReady(ChatController chatController) {
        chatController.onReady();
    }

    private void onReady() {
    }

    private void scheduleInit() {
        try {
            // new Handler() binds to the calling thread's Looper, so onReady runs later when that
            // thread processes its queue. On a thread without a Looper the constructor throws, and
            // the catch below absorbs it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    notifyReady(ChatController.this);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ChatController(Context context) {
        this.context = context;
        this.historyMap = new HashMap();
        installedPackages = new ArrayList();
        replyMap = new HashMap();
        scheduleInit();
    }

    /**
     * Lazy creation without locking. The Context from the first call is kept for every later
     * caller.
     */
    public static ChatController getInstance(Context context) {
        if (instance == null) {
            instance = new ChatController(context);
        }
        return instance;
    }

    /**
     * Linear scan with an exact, case-sensitive equals. A null or empty packageName returns false,
     * and empty list entries are skipped.
     */
    public boolean containsPackage(String packageName) {
        try {
            if (!TextUtils.isEmpty(packageName)) {
                if (this.installedPackages != null) {
                    for (int i = 0; i < installedPackages.size(); i++) {
                        String name = (String) installedPackages.get(i);
                        if (!TextUtils.isEmpty(name) && name.equals(packageName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isChatMode() {
        MyLog.d(TAG, "isChatMode:" + chatMode);
        return chatMode;
    }

    /**
     * Returns null on every path. The call's only effect is running findInstalledPackage, which
     * checks the listed packages and logs the one found.
     */
    private ChatHistory dispatchLookup(String filterWord, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String installed = findInstalledPackage();
        try {
            if (!TextUtils.isEmpty(installed)) {
                ChatHistory history = (ChatHistory) historyMap.get(installed);
            }
        } catch (Exception ex) {
            // ignore
        }
        return null;
    }

    /**
     * Returns the first entry, in list order, that BaseUtils reports as installed. It returns null
     * when the list is empty or nothing matches, and it logs only for a non-empty list.
     */
    private String findInstalledPackage() {
        String installed = null;
        if (installedPackages != null && !installedPackages.isEmpty()) {
            for (int i = 0; i < installedPackages.size(); i++) {
                String packageName = (String) installedPackages.get(i);
                if (BaseUtils.checkPackageInstalled(context, packageName)) {
                    installed = packageName;
                    break;
                }
            }
            MyLog.d(TAG, "got installed:" + installed);
        }
        return installed;
    }

    /**
     * Returns false only for empty text. Every other path returns true, because the text is always
     * handled by a mapped reply, by InteractController, or by the chat-mode prompt.
     */
    public boolean handleChat(String filterWord, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        dispatchLookup(filterWord, text);
        engine = ChatMapReader.getInstance(context);
        String reply = engine.findReply(text);
        if (!TextUtils.isEmpty(reply)) {
            // A reply containing this name is swapped for a fixed greeting only for one specific
            // customer ID. All other customers get the mapped reply unchanged.
            if (reply.contains("晨风助手")) {
                String customerId = CustomerController.getInstance(context).getCustomerId();
                if (!TextUtils.isEmpty(customerId) && customerId.equals("080131")) {
                    reply = "您好，我是小禾，欢迎使用影音娱乐系统，给您一个新禾体验！";
                }
            }
            SpeechUtils.sendAudioTextToSynthesizerService(context, reply);
            SpeechUtils.showInteractDisplay(context, text, reply);
            return true;
        } else {
            if (chatMode) {
                InteractController.getInstance(context).handleRecognizedText(text);
                return true;
            } else {
                // Outside chat mode, text starting with one of these three prefixes is forwarded
                // directly, without switching chat mode on.
                if (text.startsWith("讲一个") || text.startsWith("讲一段") || text.startsWith("写一篇")) {
                    InteractController.getInstance(context).handleRecognizedText(text);
                    return true;
                } else {
                    // Any other unmatched text switches chat mode on first, so the next unmatched
                    // text goes straight to InteractController. The display shows both hint
                    // strings, and only the second is spoken.
                    chatMode = true;
                    reply = context.getString(R.string.dialog_hint);
                    String resultText = context.getString(R.string.dialog_hint_to_ask);
                    SpeechUtils.showInteractDisplay(context, reply, resultText);
                    SpeechUtils.sendAudioTextToSynthesizerService(context, resultText);
                    return true;
                }
            }
        }
    }

    public void setChatMode(boolean on) {
        this.chatMode = on;
    }

}
