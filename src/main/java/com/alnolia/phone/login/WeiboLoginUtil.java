/*
 * Runs Weibo sign-in through a lazily built singleton. The private constructor creates the SDK
 * auth info and an SsoHandler from the first context given. authorize starts that handler with the
 * inner AuthListener and flags the login as in progress. On completion the listener builds an
 * Oauth2AccessToken from the returned Bundle; when its a() check passes, it posts uid, token and
 * expiry to the web entrance and, on retCode 0, logs in through XLUserUtil. Cancel, SDK
 * exceptions, a failed check, HTTP failure, a nonzero retCode and JSON errors all end in
 * UserManager.onLoginFailed.
 */
package com.alnolia.phone.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alnolia.phone.user.UserManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.alnolia.phone.login.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.common.base.XLLog;
import com.cyvolio.common.httpclient.AsyncHttpClient;
import com.cyvolio.common.httpclient.handler.HttpResponseHandler;
import com.cyvolio.common.httpclient.request.RequestParams;
import com.cyvolio.common.member.XLUserUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboLoginUtil {
	/**
	 * Kept until releaseInstance clears it; the next getInstance call then builds a new one.
	 */
	static private WeiboLoginUtil instance;
	private Context context;
	private com.sina.weibo.sdk.auth.a_2 authInfo;
	private SsoHandler ssoHandler;
	private AuthListener authListener;
	private Oauth2AccessToken accessToken;

	private static String entranceUrl = "https://login.service.example/thirdlogin2/entrance.php?partner=sinaClient&cu=http://user.service.example/client_login.php";

	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	static public WeiboLoginUtil getInstance(Context context) {
		if (instance == null) {
			instance = new WeiboLoginUtil(context);
		}
		return instance;
	}

	/**
	 * Drops only the reference; the old handler and listener remain reachable through anything
	 * still holding them.
	 */
	static public void releaseInstance() {
		Log.d("WeiboLoginUtil", "releaseInstance");
		if (instance != null) {
			instance = null;
		}
	}

	public SsoHandler getSsoHandler() {
		return ssoHandler;
	}

	/**
	 * The context must be an Activity, or the SsoHandler cast throws ClassCastException and no
	 * instance is stored.
	 */
	private WeiboLoginUtil(Context context) {
		authInfo = new com.sina.weibo.sdk.auth.a_2(context, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		ssoHandler = new SsoHandler((Activity) context, authInfo);

		authListener = new AuthListener();
		this.context = context;

	}

	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Kept in a field rather than a local so logAccessToken can read the same token.
			accessToken = Oauth2AccessToken.a(values);

			Log.d("WeiboLoginUtil",
					"onComplete mAccessToken.isSessionValid()"
							+ accessToken.a());

			accessToken.e();

			if (accessToken.a()) {
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("mAccessToken", accessToken.toString());
				if (context != null) {
					MobclickAgent.onEvent(context, "WeiboUpBackCount", map);
				}

				logAccessToken(false);
				RequestParams params = new RequestParams();
				// Always "0", since only a token that passed the check reaches this branch.
				params.put("ret", "0");
				params.put("uid", accessToken.b());
				params.put("access_token", accessToken.c());
				// The same d() value is read by logAccessToken as milliseconds for a Date.
				params.put("expires_in", accessToken.d() + "");
				params.put("from", "xckk_android");

				Log.d("WeiboLoginUtil", "uid: " + accessToken.b());
				Log.d("WeiboLoginUtil", "token received");
				Log.d("WeiboLoginUtil", "expires_in: " + accessToken.d());

				AsyncHttpClient httpClient = (AsyncHttpClient) XLUserUtil
						.getInstance().getHttpClient();
				httpClient.post(entranceUrl, params, new HttpResponseHandler() {
					@Override
					public void onStart() {
						// called before request is started
						super.onStart();

					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] content) {
						super.onSuccess(statusCode, headers, content);
						Log.d("WeiboLoginUtil", "statusCode:" + statusCode);
						String sContent = bytesToString(content);
						Log.d("WeiboLoginUtil", "content length:" + sContent.length());

						try {
							JSONObject jsonObject = new JSONObject(sContent);
							// A missing retCode also reads as 0 here, leaving the success branch
							// dependent on sessionid being present.
							if (jsonObject.optInt("retCode") == 0) {
								String userId = jsonObject.optString("userid");

								// Throws JSONException when sessionid is absent, which the catch
								// turns into a failure report.
								String sessionid = jsonObject
										.getString("sessionid");

								Log.d("WeiboLoginUtil", "Websessionid received");

								// Integer.valueOf throws NumberFormatException for an empty or
								// non-numeric userid, which the JSONException catch does not
								// cover.
								XLUserUtil.getInstance()
										.userLoginWithSessionid(
												Integer.valueOf(userId),
												sessionid, 84, 0,
												UserManager.getInstance().getUserListener(), sessionid);
								if (context != null) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("retCode", 0 + "");

									MobclickAgent.onEvent(context,
											"WeiboKKWebReturnSuccessCount", map);
								}
							} else {

								// Unlike the other failure reasons in this class, this one carries
								// no Weibo prefix.
								UserManager.getInstance().onLoginFailed(0,
										"retCode:" + jsonObject.optInt("retCode"));

								if (context != null) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("retCode",
											"" + jsonObject.optInt("retCode"));
									MobclickAgent.onEvent(context,
											"WeiboKKWebReturnFailedCount", map);
								}

							}

						} catch (JSONException e) {
							e.printStackTrace();

							UserManager.getInstance().onLoginFailed(0, "Weibo_JSONException");
						}

					}

					@Override
					public void onFailure(Throwable error, byte[] content) {
						super.onFailure(error, content);
						Log.d("WeiboLoginUtil", "onFailure error:" + error);
						String sContent = bytesToString(content);
						UserManager.getInstance().onLoginFailed(0,
								"Weibo_onFailure:" + error.toString() + "  " + sContent);

						if (context != null) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("error", error.toString());
							map.put("content", sContent);
							MobclickAgent.onEvent(context,
									"WeiboKKWebReturnFailedCount", map);
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();

					}

				});

			} else {

				// On a failed check the raw Bundle is read for "code"; if that is empty, the
				// logged and reported message stays "".
				String code = values.getString("code");
				String message = "";
				if (!TextUtils.isEmpty(code)) {
					message = "\nObtained the code: " + code;
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("message", message);
				if (context != null) {
					MobclickAgent.onEvent(context, "WeiboUpBackErrorCount", map);
				}
				Log.d("WeiboLoginUtil", message);

				Log.d("WeiboLoginUtil", "onComplete mAccessToken.isSessionValid()"
						+ accessToken.a());

				// Reports the failure so UserManager is told, not only the analytics event.
				UserManager.getInstance().onLoginFailed(0, "Weibo_invalidSession");

			}
		}

		@Override
		public void onCancel() {
			Log.d("WeiboLoginUtil", "WeiboAuthListener onCancel");

			// A cancel is reported as a login failure, like any other outcome that ends without a
			// session.
			UserManager.getInstance().onLoginFailed(0, "Weibo_onCancel");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.d("WeiboLoginUtil", "Auth exception : " + e.getMessage());

			UserManager.getInstance().onLoginFailed(0, "Weibo_onWeiboException");
		}
	}

	/**
	 * The constructor always sets both fields, so on a built instance this guard always passes and
	 * the flag is always set.
	 */
	public void authorize() {
		if (ssoHandler != null && authListener != null) {
			ssoHandler.a(authListener);

			UserManager.getInstance().setLoggingIn(true);
		}
	}

	/**
	 * Same decoding as in QQLoginUtil: one char per byte, a fixed message for null, "" if the
	 * charset is refused.
	 */
	private static String bytesToString(byte[] customerids) {
		String customerid_info = "";
		try {
			if (customerids != null)
				customerid_info = new String(customerids, "ISO-8859-1");
			else
				customerid_info = "error msg is null";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			XLLog.v("WXEntryActivity",
					"transformSingleCharString error = " + e.getMessage());
			customerid_info = "";
		}

		return customerid_info;
	}

	/**
	 * Output goes only to the debug log; the boolean argument does not affect the result.
	 */
	private void logAccessToken(boolean mContains) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// Formats d() as an absolute time in the default time zone; a value that was a duration in
		// seconds would print as a date near the epoch.
		String date = sdf.format(new Date(accessToken.d()));
		Log.d("WeiboLoginUtil", "token expires: " + date);
	}

}
