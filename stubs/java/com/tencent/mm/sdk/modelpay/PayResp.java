// Stand-in for the WeChat open SDK: the payment response WeChat sends back on an intent (only a test sends one: WeChat is absent).
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public static final int COMMAND_TYPE = 5;

    public String prepayId;
    public String extData;

    /** Reads the response from the extras WeChat puts on the intent it sends back. */
    public PayResp(Bundle bundle) {
        if (bundle != null) {
            errCode = bundle.getInt("_wxapi_baseresp_errcode");
            errStr = bundle.getString("_wxapi_baseresp_errstr");
            transaction = bundle.getString("_wxapi_baseresp_transaction");
            prepayId = bundle.getString("_wxapi_payresp_prepayid");
            extData = bundle.getString("_wxapi_payresp_extdata");
        }
    }

    @Override
    public int getType() {
        return COMMAND_TYPE;
    }
}
