/*
 * Drives registration by phone number. The user asks for an SMS code, enters number, password and
 * code, submits, and on success is logged in automatically. The fragment adds itself to
 * RegisterManager as a RegisterCallback2 in onCreate and removes itself in onDestroy, so SMS and
 * registration results arrive through onSendMessageSuccess, onSendMessageFailed, onRegisterResult
 * and onRegisterFailed. A successful send starts a 60-second countdown on a main-thread Handler,
 * keeping the send button disabled. A 200 registration result starts UserManager.login with the
 * phone and password saved by validateInput, and userListener closes the progress dialog and
 * finishes the activity when login ends.
 */
package com.alnolia.phone.login.regisgter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.BaseWebFragment;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.login.regisgter.RegisterManager.RegisterCallback2;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.user.UserManager.UserListener;
import com.quavelio.kankan.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sms register Fragment
 */
@SuppressLint("SimpleDateFormat")
public class SmsRegisterFragment extends CustomActionBarFragment implements View.OnClickListener,
        RegisterCallback2 {
    
    /**
     * Serves as both item id and order for the email registration menu entry; as a final field
     * with a constant value it is a compile-time constant, which lets it be a switch case label.
     */
    private final int mailRegisterMenuId = 4096;
    private EditText accountInput;
    private EditText passwordInput;
    private TextView protocolLink;
    private Button submitButton;
    /**
     * Filled by requestCode and validateInput, then read by startRegistration and by the login in
     * onRegisterResult, so it holds the number from the last check.
     */
    private String phone;
    /**
     * Saved by validateInput so the automatic login after registration can reuse it.
     */
    private String password;
    private ProgressDialog progressDialog;
    private EditText verifyCodeInput;
    private String verifyCode;
    private View passwordClearButton;
    private View accountClearButton;
    private Button sendCodeButton;

    /**
     * Seconds left before the send-code button is enabled again; startCountdown resets it to 60.
     */
    private int countdownSeconds = 60;

    /**
     * Bound to the main Looper, so countdown ticks may change the button directly.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each tick decrements first and then shows the remaining seconds. The first tick, one second
     * after startCountdown, shows 59. The sixtieth shows 0, which is at once replaced by the
     * resend label, and the button is enabled. If the fragment is no longer added, a tick does
     * nothing and does not post again, which ends the countdown.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                countdownSeconds--;

                sendCodeButton.setText(countdownSeconds + "秒");
                if (countdownSeconds <= 0) {
                    sendCodeButton.setText("重新发送 ");
                    sendCodeButton.setEnabled(true);
                    handler.removeCallbacks(countdownTask);
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations last from onCreate to onDestroy, spanning any re-creation of the
        // view.
        if (RegisterManager.getInstance() != null) {
            RegisterManager.getInstance().addRegisterCallback(this);
        }
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().addUserStateListener(userListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.sms_register_fragment, container, false);
        bindViews(layout);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("手机注册", true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, mailRegisterMenuId, mailRegisterMenuId, "邮箱注册").setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case mailRegisterMenuId:
                // Switches to the email registration screen through the base class's
                // replaceFragment.
                replaceFragment(MailRegisterFragment.class, null);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (RegisterManager.getInstance() != null) {
            RegisterManager.getInstance().removeRegisterCallback(this);
        }
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().removeUserStateListener(userListener);
        }
    }

    private void bindViews(View layout) {

        submitButton = (Button) layout.findViewById(R.id.sms_register_submit);
        accountInput = (EditText) layout.findViewById(R.id.sms_register_account);
        passwordInput = (EditText) layout.findViewById(R.id.sms_register_password);
        accountClearButton = layout.findViewById(R.id.sms_register_account_cancel_iv);
        passwordClearButton = layout.findViewById(R.id.sms_register_psw_cancel_iv);
        protocolLink = (TextView) layout.findViewById(R.id.sms_register_tv_protocol);
        verifyCodeInput = (EditText) layout.findViewById(R.id.sms_register_verify_text);
        sendCodeButton = (Button) layout.findViewById(R.id.sms_time_tips);


        // Cancelling the dialog with back finishes the whole activity, not just the dialog;
        // touching outside does not cancel it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在注册...");
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminateDrawable(getResources().
                getDrawable(R.anim.progress_drawable_animation));

        submitButton.setOnClickListener(this);
        protocolLink.setOnClickListener(this);
        accountClearButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);

        setupTextWatchers();

    }


    /**
     * Checks only the phone number, then asks for an SMS code with busiid 1. The countdown starts
     * later, in onSendMessageSuccess, so a failed send leaves the button usable.
     */
    private void requestCode() {
        hideKeyboard();
        phone = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(getActivity(), "请输入手机号", Toast.LENGTH_SHORT).show();
        } else if (!isValidPhone(phone)) {
            Toast.makeText(getActivity(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else {
            // The request is sent when NetworkStateManager reports itself destroyed or reports a
            // network; only a live manager reporting no network stops it.
            if (NetworkStateManager.isDestroyed() || NetworkStateManager.getInstance().isNetworkAvailable()) {
                RegisterManager.getInstance().sendSmsCode(phone, 1);
            } else {
                Toast.makeText(getActivity(), "没有可用网络", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 开始倒计时，倒计时期间获取验证码按钮不可用
     */
    private void startCountdown() {
        // The button stays disabled until countdownTask reaches 0; the first tick runs after one
        // second.
        countdownSeconds = 60;
        sendCodeButton.setEnabled(false);
        handler.postDelayed(countdownTask, 1000);
    }

    private boolean isValidPhone(String phone) {
        // Eleven digits: a leading 1, a second digit from 3 to 9, then nine more. For example,
        // 13812345678 matches, 12812345678 fails on its second digit, and 1381234567 fails on
        // length.
        String regPattern = "^[1][3-9][0-9]{9}$";
        Pattern p = Pattern.compile(regPattern);
        Matcher m = p.matcher(phone);
        return m.matches();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sms_register_account_cancel_iv:
                accountInput.setText("");
                break;

            case R.id.sms_register_psw_cancel_iv:
                passwordInput.setText("");
                break;

            case R.id.sms_time_tips:
                requestCode();
                break;

            case R.id.sms_register_submit:
                submit();
                break;

            case R.id.sms_register_tv_protocol:
                // Opens the bundled user agreement page in a BaseWebFragment hosted by
                // FragmentActivity, passing the URL, title and fragment class name as extras.
                Intent webIntent = new Intent(getActivity(), FragmentActivity.class);
                webIntent.putExtra("request_web_url", "file:///android_asset/reg_protocol/index.html");
                webIntent.putExtra("web_title", "用户协议");
                webIntent.putExtra("intent_fragment_name", BaseWebFragment.class.getName());
                getActivity().startActivity(webIntent);
                break;
        }
    }

    private void submit() {
        if (validateInput()) {
            hideKeyboard();
            startRegistration();
        }
    }

    /**
     * Shows the progress dialog only if it is not already showing, then sends the fields captured
     * by validateInput. The outcome arrives through onRegisterResult or onRegisterFailed.
     */
    private void startRegistration() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        RegisterManager.getInstance().registerByPhone(phone, verifyCode, password);
    }

    /**
     * 校验输入的注册信息
     *
     * @return 输入合法返回true
     */
    private boolean validateInput() {
        // Checks run in a fixed order and stop at the first problem: empty phone, empty password,
        // empty code, no network, phone format, then password length, each with its own message.
        boolean isValid = false;
        phone = accountInput.getText().toString().trim();
        // The password is not trimmed, so spaces count toward its length.
        password = passwordInput.getText().toString();
        verifyCode = verifyCodeInput.getText().toString().trim();
        
        if (TextUtils.isEmpty(phone)) {
            showFieldError(accountInput, "请输入手机号");
        } else if (TextUtils.isEmpty(password)) {
            showFieldError(passwordInput, "请输入密码");
            passwordInput.requestFocus();
        } else if (TextUtils.isEmpty(verifyCode)) {
            showFieldError(passwordInput, "请输入验证码");
            verifyCodeInput.requestFocus();
        } else if (!NetworkStateManager.getInstance().isNetworkAvailable()) {
            Toast.makeText(getActivity(), "没有可用网络", Toast.LENGTH_LONG).show();
        } else if (!isValidPhone(phone)) {
            Toast.makeText(getActivity(), "手机格式不正确", Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6 || password.length() > 16) {
            Toast.makeText(getActivity(), "密码长度为6~16位", Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }
        return isValid;
    }

    private void showFieldError(EditText input, String message) {
        input.requestFocus();
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 为输入框添加监听器
     */
    private void setupTextWatchers() {
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The clear button is visible only while the field has text.
                if (null != passwordInput.getText() && !TextUtils.isEmpty(passwordInput.getText())) {
                    passwordClearButton.setVisibility(View.VISIBLE);
                } else {
                    passwordClearButton.setVisibility(View.GONE);
                }
            }
        });

        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (null != accountInput.getText() && !TextUtils.isEmpty(accountInput.getText())) {
                    accountClearButton.setVisibility(View.VISIBLE);
                } else {
                    accountClearButton.setVisibility(View.GONE);
                }

            }
        });

        // 验证码最多保留6位，超出时删除刚输入的字符
        verifyCodeInput.addTextChangedListener(new TextWatcher() {

            // Text as seen in onTextChanged, read in afterTextChanged to detect an entry that is
            // too long.
            private CharSequence temp;

            private int selectionStart;

            private int selectionEnd;

            private int maxLength = 6;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                selectionStart = verifyCodeInput.getSelectionStart();
                selectionEnd = verifyCodeInput.getSelectionEnd();

                // Example: with 123456 and the cursor at 6, typing 7 gives length 7 and
                // selectionStart 7, so delete(6, 7) removes the new 7 and the cursor goes back to
                // 6. setText fires the watcher again, but temp then has length 6 and nothing more
                // happens.
                if (null != temp && temp.length() > maxLength) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionStart - 1;

                    verifyCodeInput.setText(s);
                    verifyCodeInput.setSelection(tempSelection);
                }
            }
        });
        // Unsigned with decimals allowed: accepts digits and a decimal point, but no sign.
        DigitsKeyListener keyListener = new DigitsKeyListener(false, true);
        verifyCodeInput.setKeyListener(keyListener);
    }

    private void hideKeyboard() {
        // Hides the soft keyboard for each input's window through the application's
        // InputMethodManager.
        InputMethodManager imm = (InputMethodManager) PhoneKankanApplication.appContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(verifyCodeInput.getWindowToken(), 0);
    }

    /**
     * Follows the automatic login after a 200 registration. The dialog message switches to logging
     * in. Success and failure both close the dialog and finish the activity; on failure a toast
     * first says registration succeeded.
     */
    private final UserListener userListener = new UserListener() {
        @Override
        public void onLogout() {
        }

        @Override
        public void onLoginStart() {
            progressDialog.setMessage("正在登录...");
        }

        @Override
        public void onLoginSuccess(User user) {
            progressDialog.dismiss();
            getActivity().finish();
        }

        @Override
        public void onLoginFailed(int errorCode, String description) {
            Toast.makeText(getActivity(), "注册成功，登陆失败，请重新登录", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            getActivity().finish();
        }
    };

    @Override
    public void onRegisterResult(int code) {

        // Login starts only when a network is available. Code 703 gets a toast saying the number
        // is already registered, and the activity closes.
        if (code == 200) {
            if (NetworkStateManager.getInstance().isNetworkAvailable()) {
                UserManager.getInstance().login(phone, password);
            }
        } else if (code == 703) {
            Toast.makeText(getActivity(), "手机号码已经注册过,请直接登录", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    @Override
    public void onRegisterFailed(int error) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The error code is turned into text through RegisterManager.getErrorDesc.
        String msg = RegisterManager.getInstance().getErrorDesc(error);

        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onSendMessageSuccess() {

        Toast.makeText(getActivity(), "发送短信验证码成功", Toast.LENGTH_SHORT).show();
        // The countdown starts only after the SDK confirms the send, so the button stays disabled
        // from then until the timer runs out.
        startCountdown();
    }

    @Override
    public void onSendMessageFailed(int code) {

        // A failed send leaves the send button enabled, so the user can ask again.
        Toast.makeText(getActivity(),
                RegisterManager.getInstance().getErrorDesc(code), Toast.LENGTH_LONG).show();
    }

}
