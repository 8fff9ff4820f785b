/*
 * Receives the WeChat SDK callback after an authorization request and, when UserManager has
 * flagged a WeChat login as pending, trades the returned auth code for an account session over
 * HTTP. onCreate and onNewIntent both hand the incoming intent to IWXAPI.handleIntent, which
 * reports back through onReq or onResp on this activity. onResp clears the pending flag, records
 * the outcome as a Umeng event, and on success issues a GET whose listener parses userid and
 * sessionid and passes them to XLUserUtil. Every failure path reports to
 * UserManager.onLoginFailed, and the activity finishes itself after each callback.
 */
package com.quavelio.kankan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alnolia.phone.user.UserManager;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.common.base.XLLog;
import com.cyvolio.common.httpclient.BaseHttpClientListener;
import com.cyvolio.common.member.XLUserUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Filled only inside the HTTP success listener, from the server's JSON reply, and then passed
     * to userLoginWithSessionid.
     */
    private String sessionId = "";
    private String userId = "";
    private IWXAPI api;
    private int attemptCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("WXEntryActivity oncreate");
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("WXEntryActivity onNewIntent");
        super.onNewIntent(intent);
        // setIntent is needed because onResp builds the SendAuth.Resp from getIntent().getExtras()
        // rather than from its resp argument, so the newest intent must be the current one.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        System.out.println("WXEntryActivity,onReq: " + req.getType());
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println("WXEntryActivity,onResp: ");
        // The flag is cleared first so that a repeated callback cannot start a second exchange;
        // when no login is pending, the response is ignored and the activity simply finishes.
        if (UserManager.getInstance().wxLoginPending) {
            UserManager.getInstance().wxLoginPending = false;
            SendAuth.Resp wxResponse = new SendAuth.Resp(getIntent().getExtras());
            System.out.println("wx resp.errCode: " + wxResponse.errCode);
            System.out.println("wx resp.code: ***");

            Map<String, String> map = new HashMap<String, String>();
            // Each field is turned into text for the event map; appending "" turns a null code
            // into the text "null".
            map.put("resp_Code", wxResponse.code + "");
            map.put("resp_errCode", wxResponse.errCode + "");
            map.put("resp_errStr", wxResponse.errStr);
            map.put("resp_state", wxResponse.state);
            MobclickAgent.onEvent(this, "weixinUpBackCount", map);
            // Only errCode 0 starts the exchange; any other code, such as a cancel or a denial, is
            // only counted as an analytics event.
            if (wxResponse.errCode == 0) {
                final String wxCode = wxResponse.code;
                // Login is marked as in progress before the request is sent; each branch in the
                // listener ends in either userLoginWithSessionid or onLoginFailed.
                UserManager.getInstance().setLoggingIn(true);
                String url = "https://login.i.video.example/thirdlogin2/entrance.php?partner=" + "weixin"
                        + "&cu=" + "http://u.video.example/client_login.php" + "&wap=" + "1" + "&from="
                        + "xckk_android" + "&code=" + wxCode;
                XLUserUtil.getInstance().getHttpClient().get(this, url, null, new BaseHttpClientListener() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        // A null body becomes a fixed message that is not JSON, so new JSONObject
                        // throws and the JSONException branch reports the failure.
                        String data = bytesToString(binaryData);
                        System.out.println("wx onSuccess statusCode: " + statusCode);
                        JSONObject jsonData = null;
                        try {
                            jsonData = new JSONObject(data);
                            // optInt yields 0 when retCode is absent or not numeric, and 0 is
                            // taken as success.
                            int retCode = jsonData.optInt("retCode");
                            if (retCode == 0) {
                                MobclickAgent.onEvent(getApplicationContext(), "weixinKKWebReturnSuccessCount");
                                userId = jsonData.optString("userid");
                                // getString throws JSONException when sessionid is missing. A
                                // missing userid comes back from optString as "", and
                                // Integer.valueOf("") then throws the NumberFormatException that
                                // is caught below.
                                sessionId = jsonData.getString("sessionid");
                                System.out.println("wx userid: " + userId + " Websessionid: ***");
                                XLUserUtil.getInstance().userLoginWithSessionid(Integer.valueOf(userId), sessionId, 84, 0, UserManager.getInstance().getUserListener(), sessionId);
                            } else {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("statusCode", statusCode + "");
                                map.put("retCode", retCode + "");
                                MobclickAgent.onEvent(getApplicationContext(), "weixinKKWebReturnFailedCount", map);
                                UserManager.getInstance().onLoginFailed(0, "WX_retCode:" + retCode);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            UserManager.getInstance().onLoginFailed(0, "WX_login_exception");
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            UserManager.getInstance().onLoginFailed(0, "WX_login_exception");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, byte[] binaryData) {
                        System.out.println("wx onFailure: " + binaryData);
                        UserManager.getInstance().onLoginFailed(0, "WX_onFailure:" + error.toString());
                    }
                });
            } else {
                MobclickAgent.onEvent(this, "weixinUpBackErrorCount", map);
            }
        }
        // finish() is reached without waiting for the HTTP listener. The listener uses only
        // getApplicationContext and singletons, not this activity's UI.
        finish();
    }

    /**
     * Decodes one char per byte with ISO-8859-1, so the bytes 0x7B 0x7D become "{}". Every Java
     * runtime must support that charset, so the catch block and the final "" return are not
     * expected to run.
     */
    private String bytesToString(byte[] binaryData) {
        try {
            if (binaryData != null) {
                return new String(binaryData, "ISO-8859-1");
            } else {
                return "error msg is null";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            XLLog.v("WXEntryActivity", "transformSingleCharString error = " + e.getMessage());
        }
        return "";
    }
}
