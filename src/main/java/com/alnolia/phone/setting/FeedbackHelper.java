/*
 * Wraps one Umeng FeedbackAgent built from a Context and starts a sync of its default
 * conversation.
 */
package com.alnolia.phone.setting;

import android.content.Context;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Reply;

import java.util.List;

/**
 * 友盟反馈：提供反馈代理，并刷新反馈会话
 */
public class FeedbackHelper {

	/**
	 * Created once per helper from the context passed in.
	 */
	private FeedbackAgent agent;

	public FeedbackHelper(Context context) {
		agent = new FeedbackAgent(context);
	}

	public FeedbackAgent getAgent() {
		return agent;
	}

	/**
	 * 同步默认会话，反馈页面打开时即可看到新的回复
	 */
	public void refresh() {
		// Both callbacks are empty, so this only starts the sync and does nothing when it
		// finishes.
		agent.getDefaultConversation().sync(new SyncListener() {

			@Override
			public void onReceiveDevReply(List<Reply> replies) {
			}

			@Override
			public void onSendUserReply(List<Reply> replies) {
			}
		});
	}
}
