package app.mqtt;

import android.content.Context;
import android.os.Handler;

import com.sellator.quavador.log.MyLog;

import java.util.UUID;

/**
 * Base of the phone-control service: the client id and the topics of this TV (built from its soft
 * UUID), and the list of paired phones in the prefs "com.sellator.sylelin.paired.list". The
 * status handler gets message 1259 whenever that list changes.
 */
public class BaseMqService {
    public static final String PAIRED_LIST_PREFS = "com.sellator.sylelin.paired.list";
    public static final int MSG_PAIRED_LIST_CHANGED = 1259;

    protected Context context;
    protected String clientId;
    protected String subscribeTopic;
    protected String publishTopic;
    private Handler statusHandler;

    public BaseMqService(Context context) {
        this.context = context;
        buildClientId();
    }

    protected void buildClientId() {
        clientId = "tv-" + UUID.randomUUID().toString();
    }

    /**
     * The TV listens on <prefix>/<uuid>/tv and answers on <prefix>/<uuid>/phone; prefix null
     * means the default "sylelin".
     */
    protected void buildTopics(String prefix, String uuid) {
        String base = (prefix == null ? "sylelin" : prefix) + "/" + uuid;
        subscribeTopic = base + "/tv";
        publishTopic = base + "/phone";
        MyLog.d("BaseMqService", "topics " + subscribeTopic + ", " + publishTopic);
    }

    public void setStatusHandler(Handler handler) {
        statusHandler = handler;
    }

    /**
     * Forgets every paired phone and tells the status handler.
     */
    public void clearPairedList(Context context) {
        context.getSharedPreferences(PAIRED_LIST_PREFS, Context.MODE_MULTI_PROCESS).edit().clear().commit();
        if (statusHandler != null) {
            statusHandler.sendEmptyMessage(MSG_PAIRED_LIST_CHANGED);
        }
    }
}
