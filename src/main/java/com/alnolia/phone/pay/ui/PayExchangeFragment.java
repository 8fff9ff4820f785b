/*
 * Redeems an exchange number typed by the user for the movie passed in the "movie" argument. A
 * submit click locks the input, shows the loading view and starts an ExchangeTask. The task reads
 * the number on the UI thread, sends it with the movie's ids through DataProxy on a worker thread,
 * and hands the UserPayExchange back to handleResult on the UI thread. Success notifies
 * PayCenterLauncher and finishes the activity; other outcomes unlock the input for another try.
 * The fragment also listens for VIP pay results and closes its activity when one arrives.
 */
package com.alnolia.phone.pay.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.UserPayExchange;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayResultListener;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import org.apache.commons.lang3.StringUtils;

public class PayExchangeFragment extends CustomActionBarFragment implements View.OnClickListener,
        PayResultListener {
    private EditText numberEdit;
    private Button submitButton;
    private TextView tipsText;
    private RelativeLayout submitLoadingView;
    private ProgressBar loadingProgress;
    /**
     * Only one exchange request runs at a time. startExchange cancels the previous task before
     * replacing this reference, and onDestroy cancels it so no result reaches released views.
     */
    private ExchangeTask exchangeTask;

    /**
     * Read from the "movie" argument in onCreate and may stay null; in that case the request sends
     * empty movie and product ids.
     */
    private Movie movie;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = this.getArguments();
        if (arg != null) {
            movie = (Movie) arg.getSerializable("movie");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pay_exchange_fragment, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        TextView account = (TextView) rootView.findViewById(R.id.vip_pay_account_tv);
        numberEdit = (EditText) rootView.findViewById(R.id.pay_exchange_number_ed);
        submitButton = (Button) rootView.findViewById(R.id.pay_exchange_submit);
        submitLoadingView = (RelativeLayout) rootView.findViewById(R.id.pay_exchange_submit_loading);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.pay_loading_progress);
        tipsText = (TextView) rootView.findViewById(R.id.pay_tips_text);
        submitButton.setOnClickListener(this);
        // The account line shows the first non-empty value of nickname, username and id. It is
        // hidden when the user is logged out or none of the three is set. If the user is logged in
        // but getUser returns null, neither branch hides the line.
        if (UserManager.getInstance().isLoggedIn()) {
            User user = UserManager.getInstance().getUser();
            String un = null;
            if (user != null) {
                if (!TextUtils.isEmpty(user.nickName)) {
                    un = user.nickName;
                } else if (!TextUtils.isEmpty(user.username)) {
                    un = user.username;
                } else if (!TextUtils.isEmpty(user.id)) {
                    un = user.id;
                }
                if (!TextUtils.isEmpty(un)) {
                    account.setText(String.format(getString(R.string.pay_account), un));
                } else {
                    rootView.findViewById(R.id.vip_pay_account).setVisibility(View.GONE);
                }
            }
        } else {
            rootView.findViewById(R.id.vip_pay_account).setVisibility(View.GONE);
        }

        // Start with the loading overlay hidden so the submit button can be reached.
        if (submitLoadingView.getVisibility() == View.VISIBLE) {
            submitLoadingView.setVisibility(View.GONE);
        }
        // Registers for pay results; the registration is removed again in onDestroy.
        PayCenterLauncher.addPayListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(true, getString(R.string.buy_movie_title), null, null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        PayCenterLauncher.removePayListener(this);
        cancelExchangeTask();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_exchange_submit:
                // Disabling the field and button before the task starts keeps the number fixed and
                // blocks a second submit while a request is in flight. handleResult re-enables
                // both on every outcome except success.
                numberEdit.setEnabled(false);
                submitButton.setEnabled(false);
                if (submitLoadingView.getVisibility() != View.VISIBLE) {
                    submitLoadingView.setVisibility(View.VISIBLE);
                }
                loadingProgress.setIndeterminateDrawable(getResources().getDrawable(
                        R.anim.progress_drawable_animation));

                startExchange();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startExchange() {
        // Cancel any earlier task first so a late result from it cannot run handleResult over this
        // one.
        cancelExchangeTask();
        exchangeTask = new ExchangeTask();
        // From Honeycomb on, plain execute runs AsyncTasks one after another on a shared serial
        // executor. The thread pool is named here so this request does not wait behind other
        // tasks; on older versions execute already runs in parallel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            exchangeTask.execute();
        } else {
            exchangeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelExchangeTask() {
        if (exchangeTask != null) {
            // cancel(true) may interrupt the background request. A cancelled AsyncTask skips
            // onPostExecute, so handleResult is not called for it.
            exchangeTask.cancel(true);
            exchangeTask = null;
        }
    }

    private class ExchangeTask extends AsyncTask<Void, Void, UserPayExchange> {
        /**
         * Initialized when the task is constructed on the UI thread, because doInBackground runs
         * on a worker thread, where the EditText must not be read.
         */
        String number = numberEdit.getText().toString();

        @Override
        protected UserPayExchange doInBackground(Void... params) {
            return requestExchange(params);
        }

        @Override
        protected void onPostExecute(UserPayExchange payExchange) {
            handleResult(payExchange);
        }

        /**
         * Returns null when no user is logged in or when DataProxy yields nothing; handleResult
         * treats null as a network error. The last argument joins a fixed prefix, the movie id and
         * the app version name with the literal %3b sequence. For movie id 42 it becomes
         * fref_android,%3b42%3b followed by the version name.
         */
        protected UserPayExchange requestExchange(Void... params) {
            User user = UserManager.getInstance().getUser();
            UserPayExchange payExchange = null;
            if (user != null) {
                String num = number;
                String movieId = movie != null ? String.valueOf(movie.id) : "";
                String productId = movie != null ? movie.productId + "" : "";
                payExchange = DataProxy.getInstance().getPayExchange(num, productId, "",
                        "fref_android,%3b" + movieId + "%3b" + AppUtils.getAppVersionName(), user);
            }
            return payExchange;
        }

        protected void handleResult(UserPayExchange payExchange) {
            // Codes are checked in order: 0 is success and 11 opens the reload dialog. Any other
            // code unlocks the form and shows the exchange tips; code 13 also toasts the server
            // message when it is not blank.
            if (!isCancelled()) {
                if (payExchange != null) {
                    if (payExchange.returnCode == 0) {
                        if (submitLoadingView != null) {
                            hideKeyboard();
                            Toast.makeText(getActivity(), PayExchangeFragment.this.getString(R.string.exchange_sucess)
                                    , Toast.LENGTH_SHORT).show();
                            submitLoadingView.setVisibility(View.GONE);
                            // Sends a VIP pay result through PayCenterLauncher before finishing,
                            // so other registered listeners see the purchase.
                            PayCenterLauncher.notifyPayResult(AlixId.AlixPayType.PAY_TYPE_VIP, null);
                            getActivity().finish();
                        }
                    } else if (payExchange.returnCode == 11) {
                        showReloadDialog();
                    } else {
                        if (payExchange.returnCode == 13 && StringUtils.isNotBlank(payExchange.data.msg)) {
                            Toast.makeText(getActivity(),payExchange.data.msg,Toast.LENGTH_LONG).show();
                        }
                        loadingProgress.setVisibility(View.GONE);
                        tipsText.setText(R.string.vouchers_pay_exchange_tips);
                        numberEdit.setEnabled(true);
                        submitButton.setEnabled(true);
                    }
                }
            }
            // This check sits outside the cancellation test, so a null result always restores the
            // form and shows the network error tips.
            if (payExchange == null) {
                loadingProgress.setVisibility(View.GONE);
                tipsText.setText(R.string.vouchers_pay_net_error_tips);
                numberEdit.setEnabled(true);
                submitButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onPayResult(AlixId.AlixPayType type, Object o) {
        // Any VIP pay result ends the host activity. The null check covers results that arrive
        // after the fragment has detached.
        if (type == AlixId.AlixPayType.PAY_TYPE_VIP) {
            if (getActivity() != null)
                getActivity().finish();
        }
    }

    /**
     * Called only on the success path, just before the activity is finished, using the number
     * field's window token.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                numberEdit.getWindowToken(), 0);
    }

}
