// Stand-in for the WeChat open SDK: the sign-in (auth) request and its response.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
    public static final int COMMAND_TYPE = 1;

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return COMMAND_TYPE;
        }
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;

        /** Reads the response from the extras WeChat puts on the intent it sends back. */
        public Resp(Bundle bundle) {
            if (bundle != null) {
                errCode = bundle.getInt("_wxapi_baseresp_errcode");
                errStr = bundle.getString("_wxapi_baseresp_errstr");
                transaction = bundle.getString("_wxapi_baseresp_transaction");
                code = bundle.getString("_wxapi_sendauth_resp_token");
                state = bundle.getString("_wxapi_sendauth_resp_state");
            }
        }

        @Override
        public int getType() {
            return COMMAND_TYPE;
        }
    }
}
