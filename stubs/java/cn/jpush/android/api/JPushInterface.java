// Stand-in for the JPush push SDK: records settings, alias and tags in memory and answers registrations with success; no network, no pushes.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    private static boolean debugMode;
    private static boolean initialized;
    private static boolean stopped;
    private static boolean resumed;
    private static int latestNotificationNumber;
    private static String alias;
    private static Set<String> tags = new HashSet<String>();
    private static int notificationsCleared;
    private static final Map<Integer, BasicPushNotificationBuilder> builders = new HashMap<Integer, BasicPushNotificationBuilder>();
    private static final List<String> openedMessageIds = new ArrayList<String>();

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Here init only sets a flag; the real JPush init starts the push service and registers the
     * device with its server.
     */
    public static synchronized void init(Context context) {
        initialized = true;
    }

    public static synchronized void setLatestNotificationNumber(Context context, int maxNum) {
        latestNotificationNumber = maxNum;
    }

    public static synchronized void setPushNotificationBuilder(Integer builderId, BasicPushNotificationBuilder builder) {
        builders.put(builderId, builder);
    }

    /** Keeps alias and tags; the callback gets code 0 on the main looper. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        synchronized (JPushInterface.class) {
            JPushInterface.alias = alias;
            JPushInterface.tags = tags == null ? new HashSet<String>() : new HashSet<String>(tags);
        }
        answer(callback, alias, tags);
    }

    /** Keeps the alias; the callback gets code 0 on the main looper. */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
        synchronized (JPushInterface.class) {
            JPushInterface.alias = alias;
        }
        answer(callback, alias, null);
    }

    /**
     * Here this only counts calls, while the real SDK removes the notifications it has shown from
     * the status bar.
     */
    public static synchronized void clearAllNotifications(Context context) {
        notificationsCleared++;
    }

    /**
     * Only a flag here, whereas the real stopPush halts the push service until resumePush.
     */
    public static synchronized void stopPush(Context context) {
        stopped = true;
    }

    public static synchronized void resumePush(Context context) {
        stopped = false;
    }

    public static synchronized void onResume(Activity activity) {
        resumed = true;
    }

    public static synchronized void onPause(Activity activity) {
        resumed = false;
    }

    public static synchronized void reportNotificationOpened(Context context, String msgId) {
        openedMessageIds.add(msgId);
    }

    /** Test hook. */
    public static synchronized String getAlias() {
        return alias;
    }

    /** Test hook. */
    public static synchronized Set<String> getTags() {
        return Collections.unmodifiableSet(new HashSet<String>(tags));
    }

    /** Test hook. */
    public static synchronized boolean isPushStopped() {
        return stopped;
    }

    /** Test hook. */
    public static synchronized List<String> getOpenedMessageIds() {
        return Collections.unmodifiableList(new ArrayList<String>(openedMessageIds));
    }

    /**
     * Always reports code 0 without a server call; the real SDK passes the server's result code,
     * nonzero on failure.
     */
    private static void answer(final TagAliasCallback callback, final String alias, final Set<String> tags) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, tags);
            }
        });
    }
}
