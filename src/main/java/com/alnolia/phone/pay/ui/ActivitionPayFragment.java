/*
 * Screen where the signed-in user redeems an activation code for the movie passed in the
 * arguments. Tapping confirm with non-empty input cancels any earlier request and starts one
 * background request. Its result is handled on the UI thread: success reports a VIP payment to the
 * pay center and finishes the activity, and other codes show a message or a reload dialog.
 */
package com.alnolia.phone.pay.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.UserPayActivation;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import org.apache.commons.lang3.StringUtils;

public class ActivitionPayFragment extends CustomActionBarFragment {

	private TextView accountText;
	private EditText ticketInput;
	private ProgressBar loadingBar;
	private Button confirmButton;

	/**
	 * Holds at most one request at a time. Each submit cancels and replaces it.
	 */
	private LoadActivationTask activationTask;

	/**
	 * Stays null without a "movie" argument, and the client id then carries an empty movie id.
	 */
	private Movie movie;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_activition_pay, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			movie = (Movie) bundle.getSerializable("movie");
		}
	}

	@Override
	public void onResume() {
		setTitle("激活码", true);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		hideKeyboard();
	}

	private void initViews() {
		accountText = (TextView) getView().findViewById(R.id.activition_tv);
		User user = UserManager.getInstance().getUser();
		// Shows the first non-empty of nick name, username and id. If all are empty, or no one is
		// signed in, the label keeps its layout text.
		if (user != null) {
			if (user.nickName.length() > 0) {
				accountText.setText("支付账号:" + user.nickName);
			} else if (user.username.length() > 0) {
				accountText.setText("支付账号:" + user.username);
			} else if (user.id.length() > 0) {
				accountText.setText("支付账号:" + user.id);
			}
		}
		ticketInput = (EditText) getView().findViewById(R.id.activition_edit_text);
		loadingBar = (ProgressBar) getView().findViewById(R.id.activition_loading);
		loadingBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
		confirmButton = (Button) getView().findViewById(R.id.activition_btn);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty input only hides the keyboard. Whitespace-only input is still submitted.
				if (ticketInput.getText().toString().length() > 0) {
					submitActivation();
				}
				hideKeyboard();
			}
		});

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void submitActivation() {
		// Cancelling first keeps a late response from an earlier tap from being handled after the
		// new request starts.
		cancelTask();
		activationTask = new LoadActivationTask(ticketInput.getText().toString());
		// From API 11 on, plain execute runs tasks one at a time, so the thread pool executor is
		// requested explicitly.
		if (Build.VERSION.SDK_INT < 11) {
			activationTask.execute();
		} else {
			activationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void cancelTask() {
		if (activationTask != null) {
			activationTask.cancel(true);
			activationTask = null;
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ticketInput.getWindowToken(), 0);
	}

	private class LoadActivationTask extends AsyncTask<Void, Void, UserPayActivation> {

		/**
		 * Captured at submit time, so later edits to the field do not change this request.
		 */
		public String ticketId;

		public LoadActivationTask(String ticketId) {
			super();
			this.ticketId = ticketId;
		}

		@Override
		protected UserPayActivation doInBackground(Void... params) {
			return requestActivation(params);
		}

		@Override
		protected void onPostExecute(UserPayActivation result) {
			handleResult(result);
		}

		/**
		 * Returns null when no one is signed in, and handleResult treats that the same as a
		 * network failure.
		 */
		protected UserPayActivation requestActivation(Void... params) {
			UserPayActivation userActivation = null;
			User user = UserManager.getInstance().getUser();
			if (user != null) {
				Log.d("ActivitionPayFragment", "ticket_id:" + ticketId);
				String movieId = movie != null ? String.valueOf(movie.id) : "";
				// Joins a fixed prefix, the movie id and the app version name. For example, movie
				// 42 and version 3.1 give "fref_android,%3b42%3b3.1".
				String client_id = "fref_android,%3b" + movieId + "%3b" + AppUtils.getAppVersionName();
				String ts = String.valueOf(System.currentTimeMillis());

				userActivation = DataProxy.getInstance().getPayActivation(ticketId, "", client_id, ts, user);
			}
			return userActivation;
		}

		protected void handleResult(final UserPayActivation result) {
			// A cancelled task with a non-null result returns without touching the views. A null
			// result, cancelled or not, re-enables the input and shows the network error toast.
			if (this.isCancelled() || result == null) {
				if (result == null) {
					loadingBar.setVisibility(View.GONE);
					Toast.makeText(getActivity(), R.string.vouchers_pay_net_error_tips, Toast.LENGTH_SHORT).show();
					ticketInput.setEnabled(true);
					confirmButton.setEnabled(true);
				}
				return;
			}
			if (result.returnCode == 0) {
				hideKeyboard();

				Toast.makeText(getActivity(), "激活码兑换成功", Toast.LENGTH_SHORT).show();

				loadingBar.setVisibility(View.GONE);
				ticketInput.setEnabled(true);
				PayCenterLauncher.notifyPayResult(AlixId.AlixPayType.PAY_TYPE_VIP, null);
				getActivity().finish();

			} else if (result.returnCode == 13 && StringUtils.isNotBlank(result.data.msg)) {
				Toast.makeText(getActivity(), result.data.msg, Toast.LENGTH_SHORT).show();

				loadingBar.setVisibility(View.GONE);
				ticketInput.setEnabled(true);
				confirmButton.setEnabled(true);
			} else if (result.returnCode == 11) {
				Log.d("ActivitionPayFragment", "LoadPayActivationTask");
				showReloadDialog();
			}
		}
	}

}
