// Stand-in for the UMeng feedback SDK: the user's feedback conversation, kept in memory; no network; developer replies come only from a test.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final List<Reply> replies = new ArrayList<Reply>();
    private final List<Reply> unsent = new ArrayList<Reply>();
    private final List<Reply> undelivered = new ArrayList<Reply>();

    /** Test hook: a developer answers; the next sync delivers it. */
    public synchronized void addDevReply(String content) {
        Reply reply = new Reply(content, Reply.TYPE_DEV_REPLY);
        replies.add(reply);
        undelivered.add(reply);
    }

    public synchronized void addUserReply(String content) {
        Reply reply = new Reply(content, Reply.TYPE_USER_REPLY);
        replies.add(reply);
        unsent.add(reply);
    }

    public synchronized List<Reply> getReplyList() {
        return new ArrayList<Reply>(replies);
    }

    /**
     * Hands the unsent user replies over as sent and the developer replies a test added as
     * received. The listener is called on the main looper.
     */
    public void sync(final SyncListener listener) {
        final List<Reply> sent;
        final List<Reply> received;
        synchronized (this) {
            sent = new ArrayList<Reply>(unsent);
            unsent.clear();
            received = new ArrayList<Reply>(undelivered);
            undelivered.clear();
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSendUserReply(sent);
                listener.onReceiveDevReply(received);
            }
        });
    }
}
