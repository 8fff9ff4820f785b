/*
 * Shows the signed-in user's header: name, avatar, membership state, level progress and a price
 * line, and opens a detail screen on tap. The constructor inflates the layout and binds every
 * widget before anything else runs. setVip fills the membership area from a VipInfo and marks the
 * info as received, which the arrow click waits for. setUser sets the name and asks a server for
 * the avatar URL, whose response feeds loadAvatar. loadAvatar rounds the downloaded bitmap, or
 * falls back to the default image.
 */
package com.alnolia.phone.tab.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.settings.BitmapRounder;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavelio.kankan.R;
import com.cyvolio.common.base.XLLog;
import com.cyvolio.common.httpclient.AsyncHttpClient;
import com.cyvolio.common.httpclient.handler.HttpResponseHandler;
import com.cyvolio.common.member.XLUserUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户已登陆
 * 
 */
public class MyLoginedView extends LinearLayout implements View.OnClickListener {

	private Context context;
	private ImageView avatarImage;
	private TextView nameText;
	private TextView messageText;
	private TextView levelStartText;
	private TextView levelEndText;
	private TextView vipPriceText;
	private ProgressBar progressBar;
	private CheckBox vipCheckBox;
	private CheckBox yearCheckBox;
	private ImageView arrowImage;
	private RelativeLayout progressLayout;
	/**
	 * Set to true by the first setVip call, even with null; until then, arrow and root clicks do
	 * nothing.
	 */
	public boolean vipInfoReceived;
	/**
	 * Placeholder options shared by every avatar request; built in the constructor so the
	 * asynchronous setUser callback can rely on them.
	 */
	private DisplayImageOptions avatarOptions;

	public MyLoginedView(Context context) {
		super(context);
		// The layout must be inflated into this view before initViews, because findViewById only
		// sees the inflated children.
		inflate(context, R.layout.my_status_logined, this);
		this.context = context;
		vipInfoReceived = false;
		initViews();
		// The same default avatar stands in while loading, for an empty URI and on failure.
		avatarOptions = ImageLoaderHelper.getDefaultOptionsBuilder().showImageOnLoading(R.drawable.my_center_default_avater)
				.showImageForEmptyUri(R.drawable.my_center_default_avater)
				.showImageOnFail(R.drawable.my_center_default_avater).build();
	}

	private void initViews() {
		avatarImage = (ImageView) findViewById(R.id.my_status_logined_img);
		nameText = (TextView) findViewById(R.id.my_status_logined_txt_name);
		messageText = (TextView) findViewById(R.id.my_status_logined_txt_msg);
		vipPriceText = (TextView) findViewById(R.id.my_status_logined_txt_vipprice);
		levelStartText = (TextView) findViewById(R.id.my_status_logined_txt_level_start);
		levelEndText = (TextView) findViewById(R.id.my_status_logined_txt_level_end);
		progressBar = (ProgressBar) findViewById(R.id.my_status_logined_prg);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
		vipCheckBox = (CheckBox) findViewById(R.id.my_status_logined_chk_vip);
		yearCheckBox = (CheckBox) findViewById(R.id.my_status_logined_chk_year);
		arrowImage = (ImageView) findViewById(R.id.my_status_logined_img_arrow);
		progressLayout = (RelativeLayout) findViewById(R.id.my_status_logined_rlt_prg);
		// A tap on the root is forwarded to the arrow in onClick, so both entry points share one
		// handler.
		arrowImage.setOnClickListener(this);
		findViewById(R.id.my_status_logined_rlt_root).setOnClickListener(this);
	}

	/**
	 * Lets the host handle avatar taps; this replaces any listener set earlier on the avatar.
	 */
	public void setOnImgClickListener(OnClickListener listener) {
		avatarImage.setOnClickListener(listener);
	}

	/**
	 * Picks one of three layouts: active member, expired member, or no membership (null info falls
	 * here). Each branch sets the checkboxes, progress row and message, so repeated calls fully
	 * overwrite the previous state.
	 */
	public void setVip(VipInfo vip) {
		this.vipInfoReceived = true;
		if (vip != null && vip.isVideoVip()) {
			// An active member with a positive mobile flag gets no progress row or level labels,
			// only the message and a checked box.
			if (vip.data.isVipMobile > 0) {
				progressLayout.setVisibility(View.GONE);
				vipPriceText.setVisibility(View.GONE);
				messageText.setText("手机包月用户");
				vipCheckBox.setChecked(true);
			} else {
				progressLayout.setVisibility(View.VISIBLE);
				vipPriceText.setVisibility(View.GONE);
				messageText.setText("看看会员到期时间  " + vip.data.expireDate);
				vipCheckBox.setChecked(true);
				// 如果是年费用户,显示年费标志
				if (vip.data.isVipYear == 1) {
					yearCheckBox.setChecked(true);
				} else {
					yearCheckBox.setChecked(false);
				}
				levelStartText.setEnabled(true);
				levelEndText.setEnabled(true);
				levelStartText.setText("Lv" + vip.data.vipLevel);
				// getNextLevel may hide the end label; a -1 result leaves its old text in place.
				int nextLevel = getNextLevel(vip.data.vipLevel);
				if (nextLevel != -1) {
					levelEndText.setText("Lv" + nextLevel);
				}
			}
			// Fills the bar with the part of vipLevelGrowth not still owed in vipLevelUpgrade,
			// scaled to the bar's max. For example, growth 100, upgrade 30 and max 100 give
			// progress 70.
			float level = (vip.data.vipLevelGrowth - vip.data.vipLevelUpgrade) * 1.0f
					/ vip.data.vipLevelGrowth * progressBar.getMax();
			progressBar.setProgress(Math.round(level));
		} else if (vip != null && vip.isExpiredVip()) {
			progressLayout.setVisibility(View.VISIBLE);
			vipPriceText.setVisibility(View.GONE);
			messageText.setText("您的VIP特权已到期");
			vipCheckBox.setChecked(false);
			yearCheckBox.setChecked(false);
			levelStartText.setEnabled(false);
			levelEndText.setEnabled(false);
			levelStartText.setText("Lv" + vip.data.vipLevel);
			int nextLevel = getNextLevel(vip.data.vipLevel);
			if (nextLevel != -1) {
				levelEndText.setText("Lv" + nextLevel);
			}
			messageText.setText("您的看看会员已经过期");
			float level = (vip.data.vipLevelGrowth - vip.data.vipLevelUpgrade) * 1.0f
					/ vip.data.vipLevelGrowth * progressBar.getMax();
			progressBar.setProgress(Math.round(level));
		} else {
			progressLayout.setVisibility(View.GONE);
			vipPriceText.setVisibility(View.VISIBLE);
			vipCheckBox.setChecked(false);
			yearCheckBox.setChecked(false);
			messageText.setText("您尚未开通看看会员");
			showPrice(20, 30);
		}
	}

	/**
	 * A null user is only logged. An empty nickname leaves the current name text. An empty id
	 * skips the avatar request, so the avatar keeps whatever it showed before.
	 */
	public void setUser(User user) {
		if (user == null) {
			Log.d("MyLoginedView", "setUser,pUser:" + user);
		} else {
			if (!TextUtils.isEmpty(user.nickName)) {
				this.nameText.setText(user.nickName);
			}
			if (!TextUtils.isEmpty(user.id)) {
				String downloadUrl = "http://api.example/notify.json?userid=" + user.id;
				AsyncHttpClient client = (AsyncHttpClient) XLUserUtil.getInstance().getHttpClient();
				// The avatar URL is fetched asynchronously with the shared client from XLUserUtil,
				// and the image updates later in the callbacks.
				client.post(downloadUrl, new HttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						super.onSuccess(statusCode, headers, response);

						String avatarUrl;
						// The raw body is checked as text first: a literal null userid means no
						// avatar, and the image is left untouched.
						String content = bytesToString(response);
						Log.d("MyLoginedView", "content:" + content);
						if (content.contains("\"userid\":null")) {
							Log.e("MyLoginedView", "userid is null ,get avaster failed");
						} else {
							JSONObject jsonObj;
							try {
								jsonObj = new JSONObject(content);
								// Only status 200 leads to data.user.avatar90. Any other status
								// resets to the default avatar. A parse error only prints its
								// stack trace and leaves the image as it was.
								if (jsonObj.optInt("status") == 200) {
									// Throws JSONException if data or user is missing,
									// which the JSONException catch handles.
									JSONObject userJsonObj = jsonObj.getJSONObject("data").getJSONObject("user");
									avatarUrl = userJsonObj.optString("avatar90");
									Log.d("MyLoginedView", "avatar90 = " + avatarUrl);
									loadAvatar(avatarUrl);
								} else {
									Log.d("MyLoginedView", "status = " + jsonObj.optInt("status"));
									avatarImage.setBackgroundResource(0);
									avatarImage.setImageResource(R.drawable.my_center_default_avater);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(Throwable error, byte[] response) {
						// A network or HTTP failure falls back to the default avatar and clears
						// the background.
						super.onFailure(error, response);
						Log.d("MyLoginedView", "get avatar failure");
						avatarImage.setBackgroundResource(0);
						avatarImage.setImageResource(R.drawable.my_center_default_avater);
					}

				});
			}

		}
	}

	/***
	 * 显示价钱
	 * 
	 * @param price
	 */
	public void showPrice(int price, int originalPrice) {
		// Builds text such as "20元/月   原价30元/月" and strikes through the original-price part.
		StringBuilder builder = new StringBuilder();
		builder.append(price);
		builder.append("元/月");
		// The position after the current price. Adding 3 skips the three spaces, so the strike
		// starts at the original-price label. For showPrice(20, 30): priceLength is 5, and the
		// strike runs from index 8 to the end at 15.
		int priceLength = builder.length();
		builder.append("   原价");
		builder.append(originalPrice);
		builder.append("元/月");
		SpannableString spanString = new SpannableString(builder.toString());
		spanString.setSpan(new StrikethroughSpan(), priceLength + 3, spanString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		vipPriceText.setText(spanString);
	}

	/**
	 * 获取下一级
	 * 
	 * @param currentLevel
	 */
	private int getNextLevel(int currentLevel) {
		// Levels below 6 return the next level. At 6 or higher it returns -1 and hides the end
		// label as a side effect.
		int nextLevel = -1;
		if (currentLevel < 6) {
			nextLevel = currentLevel + 1;
		} else {
			levelEndText.setVisibility(View.GONE);
		}
		return nextLevel;
	}

	@Override
	public void onClick(View v) {
		// The root case simulates a tap on the arrow and shows its pressed state, so it follows
		// the same rules.
		switch (v.getId()) {
		case R.id.my_status_logined_rlt_root:
			arrowImage.performClick();
			arrowImage.setPressed(true);
			break;
		case R.id.my_status_logined_img_arrow:
			// The detail screen opens only after setVip has run and no VIP refresh is under way;
			// during a refresh, a toast is shown instead.
			if (vipInfoReceived) {
				if (UserManager.getInstance().isUpdatingVip()) {
					Toast.makeText(context, "正在更新VIP信息", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(context, MyDetailActivity.class);
					// The detail activity receives type 1 as an intent extra.
					intent.putExtra("type", 1);
					context.startActivity(intent);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Maps each byte to one char with ISO-8859-1, so the string length equals the byte count. If
	 * the charset lookup throws, an empty string is returned and the error is logged.
	 */
	private static String bytesToString(byte[] bytes) {
		String value = "";
		try {
			value = new String(bytes, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			XLLog.v("MyCenterFragment", "transformSingleCharString error = " + e.getMessage());
		}
		return value;
	}

	private void loadAvatar(String avatarUrl) {

		// An empty or null URL skips the loader and shows the default avatar at once.
		if (!TextUtils.isEmpty(avatarUrl)) {
			ImageLoaderHelper.getImageLoader().loadImage(avatarUrl, avatarOptions, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Clearing the background resource removes any earlier background behind the
					// placeholder.
					avatarImage.setBackgroundResource(0);
					avatarImage.setImageResource(R.drawable.my_center_default_avater);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					avatarImage.setBackgroundResource(0);
					avatarImage.setImageResource(R.drawable.my_center_default_avater);

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The downloaded bitmap is cropped to a circle before display; the loader's
					// own placeholder options only cover loading and failure.
					Bitmap bitmap = BitmapRounder.cropToCircle(loadedImage);
					avatarImage.setBackgroundResource(0);
					avatarImage.setImageBitmap(bitmap);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					// A cancelled load sets the placeholder without clearing the background.
					avatarImage.setImageResource(R.drawable.my_center_default_avater);
				}

			});
		} else {
			avatarImage.setBackgroundResource(0);
			avatarImage.setImageResource(R.drawable.my_center_default_avater);
		}

	}
}
