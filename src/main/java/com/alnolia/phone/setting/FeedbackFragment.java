/*
 * Shows a feedback form, sends the entered text as a form-encoded POST on a background task, and
 * reports the outcome with a toast. submit builds the request body and starts a SubmitTask. Its
 * doInBackground calls send, which goes through writeBody and openConnection2, and onPostExecute
 * passes the resulting status to showResult on the main thread. The submitTask field is shared
 * between these steps: it blocks a second submission while one is running, and it lets onDestroy
 * cancel the task so that a late result is dropped.
 */
package com.alnolia.phone.setting;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.util.AppVersionUtils;
import com.quavelio.kankan.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FeedbackFragment extends
		CustomActionBarFragment {

	private EditText contentInput;
	private EditText qqInput;
	private Button submitButton;
	/**
	 * Latest submission; a non-null task whose status is not FINISHED means a send is still
	 * pending or running.
	 */
	private SubmitTask submitTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.feedback_fragment, container,
				false);
		initViews(root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle("意见反馈", true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismisses any soft keyboard still showing, so it does not stay up after the fragment
		// leaves the screen.
		InputMethodManager imm = (InputMethodManager) PhoneKankanApplication.appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(qqInput.getApplicationWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (submitTask != null) {
			// Cancelling makes isCancelled return true, so showResult skips the views of a
			// destroyed fragment.
			submitTask.cancel(true);
			submitTask = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes the menu item with id 102 that the superclass call may have added, so it does
		// not appear on this screen.
		menu.removeItem(102);
	}

	private void initViews(View root) {
		this.submitButton = (Button) root
				.findViewById(R.id.feedback_submit);
		this.contentInput = (EditText) root
				.findViewById(R.id.feedback_content);
		this.qqInput = (EditText) root
				.findViewById(R.id.feedback_qqnum);

		this.submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
		this.contentInput.addTextChangedListener(contentWatcher);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void submit() {
		// Taps are ignored while an earlier submission is pending or running, so one send is in
		// flight at most.
		if (this.submitTask != null
				&& this.submitTask.getStatus() != AsyncTask.Status.FINISHED) {
			return;
		}
		String content = contentInput.getText().toString().trim();
		String qq = qqInput.getText().toString().trim();
		// Content is trimmed first, so input made only of spaces counts as empty and is rejected.
		// The qq field may be empty and is then sent as an empty value.
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(getActivity(), "您还没有填写反馈内容", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		StringBuilder body = new StringBuilder();
		// The body is form-style key=value pairs joined by '&', each value URL-encoded.
		body.append("type=2").append("&qq=").append(Uri.encode(qq)).append("&content=")
				.append(Uri.encode(content)).append("&ext4=android").append("&useragent=")
				.append(Uri.encode(AppVersionUtils.getVersionName() + "|"
						+ android.os.Build.VERSION.RELEASE + "|" + android.os.Build.MODEL));
		// The useragent value joins version name, OS release and model with '|', and is encoded as
		// one value, so each '|' becomes %7C.
		final String data = body.toString();

		this.submitTask = new SubmitTask();
		// executeOnExecutor does not exist below API 11, so plain execute is used there. From API
		// 11 on, execute would queue the send behind every other AsyncTask on the shared serial
		// executor.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			this.submitTask.execute(data);
		} else {
			this.submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					data);
		}
	}

	/**
	 * Caps the content at 500 characters. Pasting 520 characters leaves the first 500, with the
	 * cursor at the end. setText fires this watcher again, but the shortened text passes the
	 * length check, so it does not loop.
	 */
	private final TextWatcher contentWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String content = s.toString();
			if (content.length() > 500) {
				contentInput.setText(content
						.substring(0, 500));
				contentInput.setSelection(500);
			}
		}
	};

	private class SubmitTask extends AsyncTask<String, Integer, SEND_STATUS> {
		@Override
		protected SEND_STATUS doInBackground(String... parmars) {
			return send(parmars);
		}

		@Override
		protected void onPostExecute(SEND_STATUS result) {
			showResult(result);
		}

		/**
		 * Any IOException, from connecting through reading the reply, is reported as NO_NET; a
		 * reply other than 200 as FAIL.
		 */
		protected SEND_STATUS send(String... data) {
			try {
				return writeBody(data[0]) == HttpURLConnection.HTTP_OK ? SEND_STATUS.OK : SEND_STATUS.FAIL;
			} catch (IOException e) {
				return SEND_STATUS.NO_NET;
			}
		}

		protected void showResult(SEND_STATUS result) {
			// A task cancelled in onDestroy shows nothing.
			if (isCancelled()) {
				return;
			}
			switch (result) {
			case OK:
				// On success both fields are cleared and focus returns to the content box for a
				// new entry.
				contentInput.setText("");
				qqInput.setText("");
				contentInput.requestFocus();
				Toast.makeText(getActivity(),
						getString(R.string.feedback_submit_success),
						Toast.LENGTH_SHORT).show();
				break;
			case NO_NET:
				Toast.makeText(getActivity(),
						getString(R.string.feedback_submit_failure),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

		private HttpURLConnection openConnection2() throws IOException {
			HttpURLConnection conn = null;
			try {
				// The connection is set for a POST with output enabled and caching off. The 5 s
				// connect and 6 s read timeouts make a slow server surface as an IOException,
				// which send reports as NO_NET.
				URL url = new URL("http://feedback.example/help/save.php");
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(6 * 1000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
				return conn;
			} catch (IOException e) {
				// If setup fails after the connection object exists, it is disconnected before the
				// exception is passed on to send.
				if (conn != null) {
					conn.disconnect();
				}
				throw e;
			}
		}

		private int writeBody(String body) throws IOException {
			HttpURLConnection conn = openConnection2();
			OutputStream out = null;
			try {
				out = conn.getOutputStream();
				// getBytes uses the platform default charset. Uri.encode leaves only ASCII in the
				// body, so the charset does not change the bytes.
				out.write(body.getBytes());
				out.flush();
				out.close();
				// The request goes out once the reply is asked for.
				return conn.getResponseCode();
			} finally {
				// On success out is already closed; closing it again here covers failures after
				// getOutputStream, and any error from that close is ignored. disconnect runs on
				// every path, so the connection is released.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
				conn.disconnect();
			}
		}
	}

	/**
	 * Result of one send, chosen in send from the response code or an IOException.
	 */
	private enum SEND_STATUS {
		OK, FAIL, NO_NET
	}

}
