/*
 * Callback through which dispatchResult hands each payment type and result to registered
 * listeners.
 */
package com.alnolia.phone.pay.util;

import com.alnolia.phone.pay.alipay.AlixId;

public interface PayResultListener {

    void onPayResult(AlixId.AlixPayType payType, Object object);
}
