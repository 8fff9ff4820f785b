/*
 * Drives a QQ sign-in from start to web session. login stores the context, creates a Tencent
 * instance and starts authorization with a listener whose success hook passes the returned data to
 * requestWebLogin. requestWebLogin posts openid, token and expiry to a web entrance. On retCode 0
 * it hands the returned userid and session id to XLUserUtil's session login; otherwise it reports
 * failure to UserManager. Outcomes are logged and counted as MobclickAgent events through the
 * shared static context, which only login sets.
 */
package com.alnolia.phone.login;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.alnolia.phone.user.UserManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.common.base.XLLog;
import com.cyvolio.common.httpclient.AsyncHttpClient;
import com.cyvolio.common.httpclient.handler.HttpResponseHandler;
import com.cyvolio.common.httpclient.request.RequestParams;
import com.cyvolio.common.member.XLUserUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginUtil {

	/**
	 * Shared by every listener and response handler for event reporting; it stays null until the
	 * first login call.
	 */
	private static Context context;
	/**
	 * Replaced with a fresh instance on every login call.
	 */
	private static Tencent tencent;
	private static String appId = "YOUR_QQ_APP_ID";

	/**
	 * Fixed target of the token exchange POST; the request parameters are sent in addition to this
	 * query.
	 */
	private static String loginUrl = "https://login.service.example/thirdlogin2/entrance.php?partner=qqClient&cu=http://user.service.example/client_login.php&access_token=YOUR_ACCESS_TOKEN";
	/**
	 * Base listener: onComplete rejects null and empty responses, then calls the overridable
	 * onAuthSuccess hook and records a success event; subclasses decide what the data is used for.
	 */
	private static class QQAuthListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			Map<String, String> map = new HashMap<String, String>();
			if (response == null) {
				Log.d("QQLoginUtil", "返回为空,登录失败");			
				 map.put("response", "QQ授权失败 response is null ");
				 if (context != null) {
					    MobclickAgent.onEvent(context, "QQUpBackErrorCount", map);
				 }
				return;
			}
			// The cast assumes the SDK delivers a JSONObject; any other type throws
			// ClassCastException here.
			JSONObject jsonResponse = (JSONObject) response;
			// An empty object such as {} is treated as a failed authorization, not a success.
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Log.d("QQLoginUtil", "返回为空,登录失败");			
				 map.put("response", "QQ授权失败 jsonResponse.length() == 0 ");
				 if (context != null) {
					    MobclickAgent.onEvent(context, "QQUpBackErrorCount", map);
				 }
				return;
			}
			
			Log.d("QQLoginUtil", "登录成功");
			// The hook runs before the success event, so a hook that throws also skips the event.
			onAuthSuccess((JSONObject) response);
 
			 // optInt yields 0 when "ret" is absent.
			 map.put("response", "QQ授权成功 ret: "+jsonResponse.optInt("ret"));
			 if (context != null) {
				 MobclickAgent.onEvent(context, "QQUpBackCount", map);
			 }

			
		}

		/**
		 * 意味着得到了授权
		 */
		protected void onAuthSuccess(JSONObject data) {

		}

		@Override
		public void onError(UiError e) {
			Log.d("QQLoginUtil", "onError: " + e.errorDetail);
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("onError", e.errorDetail);
			// Errors and cancels share one event name and are told apart only by the map key.
			MobclickAgent.onEvent(context, "QQKKWebReturnFailedCount", map);
			
		}

		@Override
		public void onCancel() {
			Log.d("QQLoginUtil", "onCancel: ");
			Map<String, String> map = new HashMap<String, String>();
			map.put("content", "onCancel");
			MobclickAgent.onEvent(context, "QQKKWebReturnFailedCount", map);
		}

	}

	/**
	 * Its success hook only logs the elapsed time and starts no web login.
	 */
	public static IUiListener authorSwitchListener = new QQAuthListener() {
		@Override
		protected void onAuthSuccess(JSONObject data) {
			Log.d("SDKQQAgentPref", "AuthorSwitch_SDK:"
					+ SystemClock.elapsedRealtime());
		}
	};

	/**
	 * Returns silently when either argument is null, so no callback or failure report follows.
	 */
	public static void login(Fragment fragment, Context context) {
		if (fragment == null || context == null)
			return;
		QQLoginUtil.context = context;
		tencent = Tencent.createInstance(appId, context.getApplicationContext());
		tencent.login(fragment, "all", new QQAuthListener() {
			@Override
			protected void onAuthSuccess(JSONObject data) {
				// requestWebLogin sends nothing when ret is nonzero, and in that case no
				// onLoginFailed call follows this flag.
				UserManager.getInstance().setLoggingIn(true);
				requestWebLogin(data);

				Log.d("QQLoginUtil", "doComplete");
			}
		});

	}

	/**
	 * Only ret == 0 leads to a request; any other value returns with no request and no failure
	 * report.
	 */
	private static void requestWebLogin(JSONObject data) {
		int ret = data.optInt("ret");
		if (ret == 0) {
			String openid = data.optString("openid");
			String access_token = data.optString("access_token");
			String expires_in = data.optString("expires_in");
			RequestParams params = new RequestParams();
			// Always sends "0", because the enclosing branch requires it.
			params.put("ret", ret + "");
			params.put("openid", openid);
			params.put("access_token", access_token);
			params.put("expires_in", expires_in);

			AsyncHttpClient httpClient = (AsyncHttpClient) XLUserUtil
					.getInstance().getHttpClient();
			httpClient.post(loginUrl, params, new HttpResponseHandler() {
				@Override
				public void onStart() {
					// called before request is started
					super.onStart();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] content) {
					super.onSuccess(statusCode, headers, content);
					Log.d("QQLoginUtil", "statusCode:" + statusCode);
					// bytesToString never returns null, so this length call cannot fail on a
					// missing body.
					String sContent = bytesToString(content);
					Log.d("QQLoginUtil", "content length:" + sContent.length());

					try {
						JSONObject jsonObject = new JSONObject(sContent);
						// optInt reads a missing retCode as 0, so a body without it also takes the
						// success branch and then depends on sessionid.
						if (jsonObject.optInt("retCode") == 0) {
							String userId = jsonObject.optString("userid");
							// Unlike optString, getString throws JSONException when the key is
							// missing, which lands in the catch below and reports a failure.
							String sessionid = jsonObject.getString("sessionid");
							Log.d("QQLoginUtil", "Websessionid received");
	
							// Integer.valueOf throws NumberFormatException on an empty or
							// non-numeric userid, and the JSONException catch below does not
							// handle it.
							XLUserUtil.getInstance().userLoginWithSessionid(Integer.valueOf(userId), sessionid, 84, 0, UserManager.getInstance().getUserListener(), sessionid);
							
							Map<String, String> map = new HashMap<String, String>();
							map.put("retCode", 0+"");
							if (context != null) {
								MobclickAgent.onEvent(context, "QQKKWebReturnSuccessCount", map);
							}
						} else {
	
								UserManager.getInstance().onLoginFailed(0, "QQ_retCode:" + jsonObject.optInt("retCode"));

							
							Map<String, String> map = new HashMap<String, String>();
							map.put("retCode", ""+jsonObject.optInt("retCode"));
							if (context != null) {
								MobclickAgent.onEvent(context, "QQKKWebReturnFailedCount", map);
							}
						}
	
					} catch (JSONException e) {
						e.printStackTrace();

						// A malformed body ends the login with a failure report but records no
						// event.
						UserManager.getInstance().onLoginFailed(0, "QQ_onException: JSONException");
					}

				}

				@Override
				public void onFailure(Throwable error, byte[] content) {
					super.onFailure(error, content);
					Log.d("QQLoginUtil", "onFailure error:" + error);

					String sContent = bytesToString(content);
	
					// The reason string joins the error text with the decoded body; for a null
					// body this is the placeholder message from bytesToString.
					UserManager.getInstance().onLoginFailed(0, "QQ_onFailure: "+error.toString() + "  " + sContent);
	

					Map<String, String> map = new HashMap<String, String>();
					map.put("error", error.toString());
					map.put("content", sContent);
					if (context != null) {
						MobclickAgent.onEvent(context, "QQKKWebReturnFailedCount", map);
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();

				}

			});
		}
	}



	/**
	 * ISO-8859-1 maps each byte to exactly one char, so ASCII JSON syntax survives unchanged and a
	 * multi-byte UTF-8 character becomes several chars. A null array yields a fixed message, and
	 * the catch path yields "".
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
			XLLog.v("QQLoginUtil",
					"transformSingleCharString error = " + e.getMessage());
			customerid_info = "";
		}

		return customerid_info;
	}

}
