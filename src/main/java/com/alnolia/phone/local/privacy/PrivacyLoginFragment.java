/*
 * Runs a password screen as a three-state machine. With a stored password, each entry is checked.
 * Otherwise a new password is asked for twice and stored only when both entries match. A correct
 * login or a confirmed new password opens PrivacyFragment and finishes this activity.
 */
package com.alnolia.phone.local.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.local.privacy.util.PrivacyPasswordUtil;
import com.alnolia.phone.local.privacy.widget.PrivacyPswView;
import com.quavelio.kankan.R;

/**
 * 隐私文件夹登录界面 (功能：设置密码，密码登录)
 */

public class PrivacyLoginFragment extends CustomActionBarFragment
								  implements PrivacyPswView.PasswordInputListener {
	
	private PrivacyPswView pswView;
	/**
	 * Holds the first entry while a password is being set; it is reset to an empty string when the
	 * confirmation differs.
	 */
	private String firstInput;
	private Input_State inputState;

	private enum Input_State {
		Setting_First, Setting_Second, Login
	};

	// 初始化
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return (View) inflater.inflate(R.layout.fragment_local_privacy_login, container,
				false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initViews(getView());
	}

	private void initViews(View mRootView) {
		
		
		pswView = (PrivacyPswView) mRootView.findViewById(R.id.local_privacy_login_view);
		pswView.setOnEditListener(this);

		// The starting state depends on whether a password is already stored; only the setting
		// path calls prepareInput here.
		if (PrivacyPasswordUtil.hasPassword()) {
			inputState = Input_State.Login;
			setTitle(R.string.privacy_login_input_psw_fragment_title, true);
			pswView.setTitleText(R.string.privacy_login_input_notice);
		} else {
			inputState = Input_State.Setting_First;
			setTitle(R.string.privacy_login_setting_psw_fragment_title, true);
			pswView.setTitleText(R.string.privacy_login_first_input_notice);
			pswView.prepareInput();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Input is ended whenever the fragment pauses, as well as before leaving after a
		// successful entry.
		pswView.finishInput();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPasswordInput(String password) {
		switch (inputState) {
		case Login:
			if (PrivacyPasswordUtil.checkPassword(password)) {
				pswView.finishInput();
				FragmentActivity.startFragmentActivity(getActivity(),
						PrivacyFragment.class, null);
				getActivity().finish();
			} else // password error
			{
				// A wrong password clears the entry and shows an error, staying in the Login
				// state.
				pswView.clearInput();
				pswView.setNotice(R.string.privacy_login_input_error_notice);
			}
			break;

		case Setting_First:
			inputState = Input_State.Setting_Second;
			firstInput = password;
			pswView.setTitleText(R.string.privacy_login_second_input_notice);
			pswView.prepareInput();
			pswView.clearInput();
			break;

		case Setting_Second:
			// Example: entering 1234 twice stores it, while 1234 followed by 1243 discards both
			// and restarts at the first entry.
			if (firstInput.equals(password)) {
				PrivacyPasswordUtil.setPassword(password);
				pswView.finishInput();
				FragmentActivity.startFragmentActivity(getActivity(),
						PrivacyFragment.class, null);
				getActivity().finish();
			} else // two inputs difference
			{
				firstInput = "";
				inputState = Input_State.Setting_First;
				pswView.setTitleText(R.string.privacy_login_first_input_notice);
				pswView.setNotice(R.string.privacy_login_multi_input_deferent_notice);
				pswView.clearInput();
			}
			break;

		default:
			break;
		}
	}
}
