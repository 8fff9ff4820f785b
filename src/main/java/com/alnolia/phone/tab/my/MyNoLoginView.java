/*
 * Shows the signed-out header and, on a tap anywhere on it, either reports an automatic login in
 * progress or opens the login screen. The host can swap its two lines between the "log in" prompt
 * and the "logging in" message, and can attach its own avatar listener.
 */
package com.alnolia.phone.tab.my;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.UserActivity;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

/**
 * 用户未登录时的布局
 * 
 */
public class MyNoLoginView extends LinearLayout {

	private Context context;

	private ImageView avatarImage;
	private TextView titleText;
	private TextView messageText;

	public MyNoLoginView(Context context) {
		super(context);
		inflate(context, R.layout.my_status_nologin, this);
		this.context = context;

		initViews();
	}

	private void initViews() {
		avatarImage = (ImageView) findViewById(R.id.my_status_nologin_img);
		titleText = (TextView) findViewById(R.id.my_status_nologin_txt_title);
		messageText = (TextView) findViewById(R.id.my_status_nologin_txt_msg);
		// The whole view is clickable, so taps outside the avatar also start the login flow.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// While an automatic login is running, a tap only shows a toast, so a second login
				// screen does not open over it.
				if (UserManager.getInstance().isAutoLoggingIn()) {
					Toast.makeText(context, "正在为您自动登录...", Toast.LENGTH_SHORT).show();
				} else {
					// 跳转到登录页
					UserManager.getInstance().setState(4);
					Intent intent = new Intent(context, UserActivity.class);
					context.startActivity(intent);
				}
			}
		});
	}

	public void setOnImgClickListener(OnClickListener listener) {
		avatarImage.setOnClickListener(listener);
	}

	/**
	 * Uses string resources, while showLoggingInText uses literals; the last call decides what is
	 * shown.
	 */
	public void showLoginText() {
		titleText.setText(R.string.my_center_login);
		messageText.setText(R.string.my_center_login_notice);
	}

	public void showLoggingInText() {
		titleText.setText("正在登录...");
		messageText.setText("加载中...");
	}
}
