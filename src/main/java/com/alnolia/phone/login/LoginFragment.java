/*
 * Runs the login screen: account and password login, a captcha step that appears only after
 * UserManager sends a verify-code image, and QQ, Weibo and WeChat login. The fragment registers
 * with the UserManager singleton in onCreate and unregisters in onDestroy. In between, UserManager
 * drives the screen through onLoginStart, onLoginSuccess, onLoginFailed and onVerifyCode. submit
 * validates the fields, checks the network, hands over any captcha, and then calls login, whose
 * result arrives only through those callbacks. Success finishes the host activity; failure shows a
 * toast and leaves the form as typed.
 */
package com.alnolia.phone.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.RegisterActivity;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 登录页面：帐号密码登录（需要时输入验证码），以及QQ、微博、微信登录
 */
public class LoginFragment extends CustomActionBarFragment implements View.OnClickListener,
        UserManager.UserListener, UserManager.UserManagerListener {

    private EditText accountInput;
    private EditText passwordInput;
    private View accountClearButton;
    private View passwordClearButton;
    private View verifyContainer;
    private EditText verifyCodeInput;
    private ImageView verifyCodeImage;
    private Button submitButton;
    private ProgressDialog progressDialog;

    /** 当前验证码的 id，登录时随验证码一起提交 */
    private String captchaToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is skipped when getInstance() returns null, and onDestroy repeats the same
        // check when unregistering.
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().addUserStateListener(this);
            UserManager.getInstance().setVerifyCodeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_login, container, false);
        bindViews(layout);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("登录", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (UserManager.getInstance() != null) {
            // Unregistering stops callbacks from reaching a fragment whose activity is gone; the
            // dialog is dismissed so it does not outlive the activity.
            UserManager.getInstance().removeUserStateListener(this);
            UserManager.getInstance().setVerifyCodeListener(null);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void bindViews(View layout) {
        accountInput = (EditText) layout.findViewById(R.id.login_account);
        passwordInput = (EditText) layout.findViewById(R.id.login_password);
        accountClearButton = layout.findViewById(R.id.login_account_cancel_iv);
        passwordClearButton = layout.findViewById(R.id.login_psw_cancel_iv);
        verifyContainer = layout.findViewById(R.id.login_verify_container);
        verifyCodeInput = (EditText) layout.findViewById(R.id.login_verify_text);
        verifyCodeImage = (ImageView) layout.findViewById(R.id.login_verify_image);
        submitButton = (Button) layout.findViewById(R.id.login_submit);

        submitButton.setOnClickListener(this);
        accountClearButton.setOnClickListener(this);
        passwordClearButton.setOnClickListener(this);
        verifyCodeImage.setOnClickListener(this);
        layout.findViewById(R.id.login_register).setOnClickListener(this);
        layout.findViewById(R.id.login_qq).setOnClickListener(this);
        layout.findViewById(R.id.login_weibo).setOnClickListener(this);
        layout.findViewById(R.id.login_weixin).setOnClickListener(this);

        // The captcha row stays hidden until onVerifyCode, and its visibility is what makes submit
        // require a code and send it.
        verifyContainer.setVisibility(View.GONE);
        accountClearButton.setVisibility(View.GONE);
        passwordClearButton.setVisibility(View.GONE);
        accountInput.addTextChangedListener(new ClearButtonWatcher(accountInput, accountClearButton));
        passwordInput.addTextChangedListener(new ClearButtonWatcher(passwordInput, passwordClearButton));

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在登录...");
        // The back key can cancel the dialog, but a tap outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminateDrawable(getResources().
                getDrawable(R.anim.progress_drawable_animation));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_account_cancel_iv:
                accountInput.setText("");
                break;

            case R.id.login_psw_cancel_iv:
                passwordInput.setText("");
                break;

            case R.id.login_verify_image:
                UserManager.getInstance().requestVerifyCode();
                break;

            case R.id.login_submit:
                submit();
                break;

            case R.id.login_register:
                startActivity(new Intent(getActivity(), RegisterActivity.class));
                break;

            case R.id.login_qq:
                // Each third-party login checks the network first and shows the same toast when
                // there is none.
                if (checkNetwork()) {
                    QQLoginUtil.login(this, getActivity());
                }
                break;

            case R.id.login_weibo:
                if (checkNetwork()) {
                    WeiboLoginUtil.getInstance(getActivity()).authorize();
                }
                break;

            case R.id.login_weixin:
                if (checkNetwork()) {
                    loginWithWeixin();
                }
                break;
        }
    }

    private boolean checkNetwork() {
        if (!NetworkStateManager.getInstance().isNetworkAvailable()) {
            Toast.makeText(getActivity(), "没有可用网络", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void submit() {
        // The account and verify code are trimmed but the password is not, so spaces inside a
        // password are kept; an account typed as "  user1 " is sent as "user1".
        String account = accountInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String verifyCode = verifyCodeInput.getText().toString().trim();
        // The checks run in order and stop at the first empty field, which gets focus and a toast;
        // the network is checked only after every field passes.
        if (TextUtils.isEmpty(account)) {
            accountInput.requestFocus();
            Toast.makeText(getActivity(), "请输入帐号", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            passwordInput.requestFocus();
            Toast.makeText(getActivity(), "请输入密码", Toast.LENGTH_SHORT).show();
        } else if (verifyContainer.getVisibility() == View.VISIBLE && TextUtils.isEmpty(verifyCode)) {
            verifyCodeInput.requestFocus();
            Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show();
        } else if (checkNetwork()) {
            hideKeyboard();
            if (verifyContainer.getVisibility() == View.VISIBLE) {
                // The captcha is handed over before login so the login request can include it, and
                // it is sent only while the captcha row is visible.
                UserManager.getInstance().setCaptcha(captchaToken, verifyCode);
            }
            UserManager.getInstance().login(account, password);
        }
    }

    private void loginWithWeixin() {
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", false);
        // Without the WeChat app installed there is nothing to send the request to, so the flow
        // stops with a toast.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(getActivity(), "您还没有装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        // 微信的授权结果由 WXEntryActivity 接收
        UserManager.getInstance().wxLoginPending = true;
        // The pending flag is set before sendReq, so it is already true when the result reaches
        // the other activity.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The WeChat SDK echoes state back in the authorization response, which lets the receiving
        // side match it to this request.
        req.state = "kankan_login";
        api.sendReq(req);
    }

    private void hideKeyboard() {
        // All views in the window share accountInput's window token, so this hides the keyboard
        // whichever field has focus.
        InputMethodManager imm = (InputMethodManager) PhoneKankanApplication.appContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
    }

    @Override
    public void onLoginStart() {
        // isAdded prevents showing the dialog after the fragment is detached from its activity.
        if (progressDialog != null && !progressDialog.isShowing() && isAdded()) {
            progressDialog.show();
        }
    }

    @Override
    public void onLoginSuccess(User user) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // After detach getActivity() returns null, so only the dialog is dismissed.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "登录成功", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        }
    }

    @Override
    public void onLoginFailed(int error, String errorDesc) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (getActivity() == null) {
            return;
        }
        // The message falls back in order: errorDesc, then describeError(error), then a generic
        // retry text. An empty errorDesc and an empty description therefore give the generic text.
        String message = errorDesc;
        if (TextUtils.isEmpty(message)) {
            message = UserManager.getInstance().describeError(error);
        }
        if (TextUtils.isEmpty(message)) {
            message = "登录失败，请重试";
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLogout() {
    }

    /**
     * 登录需要验证码时收到验证码图片
     */
    @Override
    public void onVerifyCode(String url, byte[] data) {
        // A null image leaves any earlier captcha and its token in place.
        if (getActivity() == null || data == null) {
            return;
        }
        // The url serves as the captcha id that setCaptcha receives on the next submit.
        captchaToken = url;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        verifyCodeImage.setImageBitmap(bitmap);
        // Clearing the old answer stops it from being sent with the new image.
        verifyCodeInput.setText("");
        verifyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * 输入框有内容时显示清除按钮
     */
    private static class ClearButtonWatcher implements TextWatcher {
        private final EditText input;
        private final View clearButton;

        ClearButtonWatcher(EditText input, View clearButton) {
            this.input = input;
            this.clearButton = clearButton;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field rather than s, which holds the same text: deleting the last
            // character hides the button, and typing one shows it again.
            clearButton.setVisibility(TextUtils.isEmpty(input.getText()) ? View.GONE : View.VISIBLE);
        }
    }
}
