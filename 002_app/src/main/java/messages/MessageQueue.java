/*
 * A process-wide store of Message2 entries, looked up by name and kept free of duplicate values on
 * push. Lookups start at an index from BaseUtils.getRamValue and wrap around the list, so that
 * start decides which of several same-named messages is found first. takeMessage moves the chosen
 * message to the end and counts the play, which together with maxCount limits how often each
 * non-forced message is returned. Only instance creation is synchronized; the list itself is not.
 */
package messages;

import android.content.Context;
import android.text.TextUtils;

import com.sellator.quavador.base.BaseUtils;
import com.sellator.quavador.log.MyLog;

import java.util.ArrayList;

public class MessageQueue {

    private static MessageQueue instance;
    private Context context;
    private ArrayList messages;

    private MessageQueue(Context context){
        this.context = context;
        this.messages = new ArrayList();
    }

    /**
     * The context from the first call is kept; contexts passed later are ignored.
     */
    public static MessageQueue getInstance(Context context){
        synchronized (MessageQueue.class) {
            if (instance == null) {
                instance = new MessageQueue(context);
            }
        }
        return instance;
    }

    public Message2 findMessage(String tag, int maxCount) {
        MyLog.d("MsgController", "check name:" + tag);
        
        int count = messages.size();
        if (count < 1){
            return null;
        }

        // i covers count consecutive values from start, and i % count maps each back into range.
        // Example: with four entries and start 2, the order is 2, 3, 0, 1.
        int start = BaseUtils.getRamValue(count);
        Message2 item;
        for(int i = start; i < start + count; i++) {
            try {
                int current = i % count;
                item = (Message2)messages.get(current);
                if (tag.equals(item.name)) {
                    // Stops at the first name match. A non-forced message that has reached
                    // maxCount makes the whole lookup return null, even if another message with
                    // the same name is still under the limit. A maxCount of 0 or less means no
                    // limit. Forced messages are returned whatever their count, and nothing is
                    // modified.
                    if (!item.forcePlay) {
                        if (item.playCount >= maxCount && maxCount > 0) {
                            MyLog.d("MsgController", "abort message check,"+current);
                            return null;
                        }

                        MyLog.d("MsgController", "check message,"+current);
                    }
                    return item;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }


    public void clear() {
        MyLog.d("MsgController", "clean all");
        messages.clear();
    }

    public void removeByName(String name){
        MyLog.d("MsgController", "clean by name:"+name);
        int count = messages.size();
        if (count < 1) {
            return;
        }

        Message2 msg;
        // iterate backwards so removals do not shift unvisited entries
        for (int i=count-1; i>=0; i--) {
            try {
                msg = (Message2)messages.get(i);
                // Only forced messages with the name are removed; non-forced ones with that name
                // stay.
                if (msg.forcePlay && name.equals(msg.name)) {
                    messages.remove(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public Message2 takeMessage(String name, int maxCount) {
        MyLog.d("MsgController", "name:" + name);

        int count = messages.size();
        if (count < 1){
            return null;
        }

        int start = BaseUtils.getRamValue(count);
        Message2 item;
        for(int i = start; i < start + count; i++) {
            try {
                int idx = i % count;
                item = (Message2)messages.get(idx);
                if (name.equals(item.name)) {
                    if (!item.forcePlay) {
                        // Unlike findMessage, a message at its limit is skipped and the search
                        // goes on. Example: with maxCount 2, an entry already played twice is
                        // passed over, and the next same-named entry with playCount 0 is returned
                        // with its count raised to 1.
                        if (item.playCount >= maxCount && maxCount > 0) {
                            MyLog.d("MsgController", "abort message play,"+idx);
                            continue;
                        }

                        MyLog.d("MsgController", "get message,"+idx);
                        // Removing at idx shifts the later entries, but the method returns right
                        // after, so the shifted indexes are never visited. Forced messages keep
                        // their place and their count.
                        messages.remove(idx);
                        item.playCount++;
                        messages.add(item);
                    }
                    return item;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Rejects null, an empty value, or a value equal to that of an existing entry. Names may
     * repeat. On success the item is appended at the tail.
     */
    public boolean push(Message2 item) {
        if (item == null){
            return false;
        }

        String msg = item.value;
        if (TextUtils.isEmpty(msg)){
            MyLog.d("MsgController", "push message error");
            return false;
        }

        for (int i=0; i<messages.size(); i++) {
            try {
                Message2 tmp = (Message2)messages.get(i);
                String msgTmp = tmp.value;
                if (msg.equals(msgTmp)) {
                    MyLog.d("MsgController", "push message ignore, has existed");
                    return false;
                }
            } catch (Exception e) {
                // skip entries that cannot be read
            }
        }

        MyLog.d("MsgController", "push message:"+item.name+", " + item.value);
        messages.add(item);

        return true;
    }
}
