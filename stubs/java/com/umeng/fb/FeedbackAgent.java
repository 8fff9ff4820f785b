// Stand-in for the UMeng feedback SDK's agent: one in-memory conversation per process; no network.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
    private static final Conversation defaultConversation = new Conversation();

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public Conversation getDefaultConversation() {
        return defaultConversation;
    }

    public void sync(SyncListener listener) {
        defaultConversation.sync(listener);
    }
}
