/*
 * Shows the default Umeng feedback conversation as a list of lines and lets the user send more
 * feedback. Each line is marked as a reply from the developer or from the user. After every local
 * change, and each time the fragment resumes, the list is redrawn from the conversation and a sync
 * is started. The sync callbacks redraw the list again.
 */
package com.alnolia.phone.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alnolia.phone.CustomActionBarFragment;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 友盟反馈会话：显示用户的反馈和开发者的回复，可以继续发送反馈
 */
public class UmengFeedbackFragment extends CustomActionBarFragment {

	/**
	 * Taken from a new FeedbackHelper in onCreateView; all reads and sends go through it.
	 */
	private Conversation conversation;
	private ListView replyList;
	private EditText replyInput;
	/**
	 * Holds the display strings built by showReplies, not the Reply objects.
	 */
	private ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.umeng_feedback_fragment, container, false);
		replyList = (ListView) root.findViewById(R.id.umeng_fb_reply_list);
		replyInput = (EditText) root.findViewById(R.id.umeng_fb_reply_content);
		Button sendButton = (Button) root.findViewById(R.id.umeng_fb_send);
		adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, new ArrayList<String>());
		replyList.setAdapter(adapter);
		conversation = new FeedbackHelper(getActivity()).getAgent().getDefaultConversation();
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendReply();
			}
		});
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle("用户反馈", true);
		// Shows the stored replies right away, then syncs to fetch new ones.
		showReplies();
		sync();
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for the input field when the page is left.
		imm.hideSoftInputFromWindow(replyInput.getWindowToken(), 0);
	}

	private void sendReply() {
		// Input is trimmed, so input that is only whitespace counts as empty.
		String content = replyInput.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(getActivity(), "您还没有填写反馈内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// The input is cleared before the reply is added, and the list is redrawn before the sync
		// starts.
		replyInput.getEditableText().clear();
		conversation.addUserReply(content);
		showReplies();
		sync();
	}

	private void sync() {
		// Both callbacks redraw the list, once for developer replies received and once for user
		// replies sent.
		conversation.sync(new SyncListener() {

			@Override
			public void onReceiveDevReply(List<Reply> replies) {
				showReplies();
			}

			@Override
			public void onSendUserReply(List<Reply> replies) {
				showReplies();
			}
		});
	}

	/**
	 * 开发者的回复前加“客服：”，用户自己的反馈前加“我：”
	 */
	private void showReplies() {
		// Sync callbacks can arrive after the fragment is detached, so they are ignored then.
		if (getActivity() == null) {
			return;
		}
		// Rebuilt from scratch on each call, so a reply is never listed twice.
		adapter.clear();
		for (Reply reply : conversation.getReplyList()) {
			String prefix = Reply.TYPE_DEV_REPLY.equals(reply.type) ? "客服：" : "我：";
			adapter.add(prefix + reply.content);
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the newest line; with an empty list the index passed is -1.
		replyList.setSelection(adapter.getCount() - 1);
	}
}
