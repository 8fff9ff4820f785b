// Stand-in for the WeChat open SDK: WeChat is never installed, so nothing is registered or sent; sign-in and payment responses on an intent are still read.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
    private static final List<BaseReq> refusedRequests = new ArrayList<BaseReq>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        // The context and appId are ignored, and each call makes a new handle; the WeChat SDK's
        // handle uses appId to register with WeChat.
        return new StandInWXAPI();
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI();
    }

    /** Test hook: the requests the app tried to send to WeChat, oldest first. */
    public static List<BaseReq> getRefusedRequests() {
        synchronized (refusedRequests) {
            return Collections.unmodifiableList(new ArrayList<BaseReq>(refusedRequests));
        }
    }

    private static class StandInWXAPI implements IWXAPI {

        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public boolean isWXAppInstalled() {
            return false;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            synchronized (refusedRequests) {
                refusedRequests.add(req);
            }
            return false;
        }

        /**
         * Hands a sign-in or payment response carried by the intent's extras to the handler; any other intent
         * is not WeChat's and answers false.
         */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || handler == null) {
                return false;
            }
            int type = extras.getInt("_wxapi_command_type", 0);
            if (type == SendAuth.COMMAND_TYPE) {
                handler.onResp(new SendAuth.Resp(extras));
            } else if (type == PayResp.COMMAND_TYPE) {
                handler.onResp(new PayResp(extras));
            } else {
                return false;
            }
            return true;
        }
    }
}
