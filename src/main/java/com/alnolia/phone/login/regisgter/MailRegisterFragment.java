/*
 * Runs the email sign-up screen: it collects an email, a password and, when the server asks for
 * one, a captcha answer, checks them locally, and sends them to RegisterManager. Captcha handling
 * is a chain of callbacks: the fragment asks whether a code is needed, onCheckNeedVerifyCode
 * fetches one, and onVerifyCodeReceived shows it and stores its id and token for the next submit.
 * A successful registration starts a UserManager login with the stored email and password. The
 * single progress dialog stays up across both steps until the login callbacks close it and finish
 * the activity. Both manager listeners live from onCreate to onDestroy.
 */
package com.alnolia.phone.login.regisgter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.BaseWebFragment;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener and registration callback, and keeps a separate anonymous
 * listener for login events.
 */
public class MailRegisterFragment extends CustomActionBarFragment
        implements View.OnClickListener, RegisterManager.RegisterCallback {

    private EditText accountEdit;
    private EditText passwordEdit;
    private View accountClearView, passwordClearView;

    private ViewGroup verifyContainer;
    private EditText verifyEdit;
    private ImageView verifyImage;

    private TextView protocolText;
    private Button submitButton;

    /**
     * One dialog is shared by the registration and login phases; cancelling it finishes the whole
     * activity, not just the request.
     */
    private ProgressDialog progressDialog;

    /**
     * Used both as the menu item id and as its order, and as a switch case label, which works
     * because it is a compile-time constant.
     */
    private final int menuItemId = 4096;

    /**
     * Set by doRegister on each submit and read later by onEmailRegisterSuccess.
     */
    private String pendingEmail;
    private String pendingPassword;

    // 是否展示了验证码图片
    private boolean captchaShown = false;
    /**
     * Id and token of the captcha currently shown; they are sent with every registration and stay
     * null until a captcha image decodes.
     */
    private String captchaId;
    private String captchaToken;

    /**
     * Listeners are registered here rather than in onCreateView so callbacks keep reaching the
     * fragment while its view is rebuilt; onDestroy removes the same objects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RegisterManager.getInstance() != null) {
            RegisterManager.getInstance().addVerifyCodeListener(this);
        }
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().addUserStateListener(userCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.mail_register_fragment, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Runs after onCreateView has bound the captcha views, so a captcha that arrives from this
     * request has a place to be shown.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        requestCaptchaIfOnline();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("邮箱注册", true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.add(Menu.NONE, menuItemId, menuItemId, "手机注册")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * The constant case opens the SMS sign-up fragment in place of this one; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

        case menuItemId:
            replaceFragment(SmsRegisterFragment.class, null);
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

    /**
     * Hiding the keyboard on pause keeps it from staying open over whatever screen comes next.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    /**
     * Each field's window token is passed in turn, so the keyboard closes whichever of the three
     * fields had focus.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(verifyEdit.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets the flag so captcha state does not outlive the fragment, and closes any open
        // dialog before the listeners are removed.
        captchaShown = false;
        dismissProgress();

        if (RegisterManager.getInstance() != null) {
            RegisterManager.getInstance().removeVerifyCodeListener(this);
        }
        if (UserManager.getInstance() != null) {
            UserManager.getInstance().removeUserStateListener(userCallback);
        }
    }

    /**
     * Only starts the captcha check when the network is reported available; the answer comes back
     * through onCheckNeedVerifyCode.
     */
    private void requestCaptchaIfOnline() {
        if (NetworkStateManager.getInstance() != null
                && NetworkStateManager.getInstance().isNetworkAvailable()) {
            RegisterManager.getInstance().checkNeedVerifyCode();
        }
    }

    private void bindViews(View view) {
        submitButton = (Button) view.findViewById(R.id.register_submit);
        accountEdit = (EditText) view.findViewById(R.id.register_account);
        passwordEdit = (EditText) view.findViewById(R.id.register_password);
        accountClearView = view.findViewById(R.id.register_account_cancel_iv);
        passwordClearView = view.findViewById(R.id.register_psw_cancel_iv);

        protocolText = (TextView) view.findViewById(R.id.register_tv_protocol);

        verifyEdit = (EditText) view.findViewById(R.id.register_verify_text);
        verifyImage = (ImageView) view.findViewById(R.id.register_verify_image);
        verifyContainer = (ViewGroup) view
                .findViewById(R.id.register_verify_container);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在注册...");
        progressDialog.setCancelable(true);
        // Cancelling from outside the dialog is turned off two lines below, so only the back key
        // reaches this listener.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminateDrawable(getResources().getDrawable(
                R.anim.progress_drawable_animation));

        submitButton.setOnClickListener(this);
        protocolText.setOnClickListener(this);
        verifyImage.setOnClickListener(this);
        accountClearView.setOnClickListener(this);
        passwordClearView.setOnClickListener(this);

        addTextWatchers();
    }

    /**
     * The clear icons are shown only while their field has text, e.g. typing one character shows
     * the icon and deleting it hides it again.
     */
    private void addTextWatchers() {
        passwordEdit.addTextChangedListener(new TextWatcher() {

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
                if (passwordEdit.getText() == null
                        || TextUtils.isEmpty(passwordEdit.getText())) {
                    passwordClearView.setVisibility(View.GONE);
                } else {
                    passwordClearView.setVisibility(View.VISIBLE);
                }
            }
        });

        accountEdit.addTextChangedListener(new TextWatcher() {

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
                if (accountEdit.getText() == null
                        || TextUtils.isEmpty(accountEdit.getText())) {
                    accountClearView.setVisibility(View.GONE);
                } else {
                    accountClearView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The keyboard is hidden only after every check passes, so a failed check leaves it open on
     * the field that just took focus.
     */
    private void submit() {
        if (validateInput()) {
            hideKeyboard();
            doRegister();
        }
    }

    /**
     * The account and captcha answer are trimmed but the password is sent as typed, so its spaces
     * are kept.
     */
    private void doRegister() {
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        String verify = verifyEdit.getText().toString().trim();

        // The values are kept because onEmailRegisterSuccess logs in with these fields, not with the
        // account and password passed to the callback.
        pendingEmail = account;
        pendingPassword = password;

        // Showing the dialog only when it is hidden keeps a second tap from stacking another show
        // call.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Before any captcha arrives, the token and id are still null and go out that way.
        RegisterManager.getInstance().emailRegister(account, password, verify,
                captchaToken, captchaId);
    }

    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checks run in a fixed order and the first failure alone is reported, so an empty field is
     * flagged before the network, email format or password length are checked.
     */
    private boolean validateInput() {
        boolean validated = false;

        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        String verify = verifyEdit.getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            showError(accountEdit, "请输入邮箱帐号");
        } else if (TextUtils.isEmpty(password)) {
            showError(passwordEdit, "请输入密码");
            passwordEdit.requestFocus();
        } else if (captchaShown && TextUtils.isEmpty(verify)) {
            showError(passwordEdit, "请输入验证码");
            verifyEdit.requestFocus();
        } else if (!NetworkStateManager.getInstance().isNetworkAvailable()) {
            Toast.makeText(getActivity(), "没有可用网络", Toast.LENGTH_LONG).show();
        } else if (!isValidEmail(account)) {
            Toast.makeText(getActivity(), "邮箱格式不正确", Toast.LENGTH_LONG)
                    .show();
        } else if (password.length() < 6 || password.length() > 16) {
            Toast.makeText(getActivity(), "密码长度为6~16位", Toast.LENGTH_LONG)
                    .show();
        } else {
            validated = true;
        }

        return validated;
    }

    private void showError(EditText editText, String errorMsg) {
        editText.requestFocus();
        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * matches() must cover the whole string, so text around an address makes it fail.
     */
    private boolean isValidEmail(String email) {
        if (email == null || "".equals(email)) {
            return false;
        }

        String check = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern regex = Pattern.compile(check);
        Matcher matcher = regex.matcher(email);

        return matcher.matches();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.register_submit:
            submit();
            break;
        case R.id.register_account_cancel_iv:
            accountEdit.setText("");
            break;
        case R.id.register_psw_cancel_iv:
            passwordEdit.setText("");
            break;
        case R.id.register_verify_image:
            refreshCaptcha();
            break;
        case R.id.register_tv_protocol:
            // The agreement page is a bundled asset; the extras tell FragmentActivity which URL,
            // title and fragment class to load.
            Intent intent = new Intent(getActivity(), FragmentActivity.class);
            intent.putExtra("request_web_url",
                    "file:///android_asset/reg_protocol/index.html");
            intent.putExtra("web_title", "用户协议");
            intent.putExtra("intent_fragment_name",
                    BaseWebFragment.class.getName());
            getActivity().startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * The login starts only if the network is available; its progress and outcome arrive through
     * userCallback, which closes the dialog.
     */
    @Override
    public void onEmailRegisterSuccess(int userId, String account, String password) {
        if (NetworkStateManager.getInstance().isNetworkAvailable()) {

            // 注册成功后登录
            UserManager.getInstance().login(pendingEmail, pendingPassword);
        }
    }

    /**
     * After a failed attempt, the captcha check runs again, so the server can require a new code
     * before the next submit.
     */
    @Override
    public void onEmailRegisterFailed(int errorCode) {
        progressDialog.dismiss();

        Toast.makeText(
                getActivity(),
                RegisterManager.getInstance().getErrorDesc(errorCode),
                Toast.LENGTH_LONG).show();
        requestCaptchaIfOnline();
    }

    /**
     * A code of 1 is taken as meaning a captcha is required and requests one; any other value
     * leaves the form without a captcha.
     */
    @Override
    public void onCheckNeedVerifyCode(int errorCode) {
        if (NetworkStateManager.getInstance().isNetworkAvailable()) {
            if (errorCode == 1) {
                RegisterManager.getInstance().requestVerifyCode();
            }
        }
    }

    @Override
    public void onVerifyCodeReceived(String captchaId, String captchaToken,
            byte[] image) {

        // If the bytes don't decode, the bitmap is null and nothing changes, so the old captcha,
        // id and token stay in use.
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

        if (bitmap != null) {
            captchaShown = true;
            this.captchaId = captchaId;
            this.captchaToken = captchaToken;
            verifyImage.setImageBitmap(bitmap);
            verifyContainer.setVisibility(View.VISIBLE);
        }
    }

    private void refreshCaptcha() {
        // Tapping the image does nothing until onVerifyCodeReceived has shown a captcha.
        if (captchaShown) {

            // 如果之前有一个验证码
            verifyEdit.setText(null);
            RegisterManager.getInstance().requestVerifyCode();
        }
    }

    /**
     * Login events follow a successful registration, and both outcomes close the dialog and finish
     * the activity.
     */
    private final UserManager.UserListener userCallback = new UserManager.UserListener() {

        @Override
        public void onLoginStart() {
            // Only the message changes, because the dialog shown by doRegister is still open.
            progressDialog.setMessage("注册成功，正在登陆...");
        }

        @Override
        public void onLoginSuccess(User user) {
            progressDialog.dismiss();
            getActivity().finish();
        }

        // Two toasts are queued: a general notice that the account exists but login failed, then
        // UserManager's description of the reason.
        @Override
        public void onLoginFailed(int reason, String message) {
            Toast.makeText(getActivity(), "注册成功，登陆失败，请重新登录",
                    Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            Toast.makeText(
                    getActivity(),
                    UserManager.getInstance().describeError(reason),
                    Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        @Override
        public void onLogout() {
        }
    };
}
