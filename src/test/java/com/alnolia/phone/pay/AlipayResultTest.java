/*
 * A single test that hands PayDialogHelper.handlePayResult an Alipay result string with the
 * success status but a sign that is not a valid RSA signature, then checks which dialog the app
 * shows. latestDialogShows searches the latest dialog's view tree for the text.
 */
package com.alnolia.phone.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayDialogHelper;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The Alipay result is taken as paid only when its RSA signature verifies and its status is 9000. */
@RunWith(RobolectricTestRunner.class)
public class AlipayResultTest {

    private static boolean latestDialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the
        // string, ignoring case.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void unsignedSuccessIsRefused() throws Exception {
        Activity activity = AppHost.launchToMain();
        // The result uses the key={value} form: the status 9000, an empty memo, and order fields
        // with sign_type RSA and a sign value that must fail verification.
        String result = "resultStatus={9000};memo={};result={partner=\"p\"&out_trade_no=\"1\"&total_fee=\"15.00\""
                + "&sign_type=\"RSA\"&sign=\"c2lnbmF0dXJl\"}";
        // The VIP pay type selects the VIP-purchase handling of the result.
        PayDialogHelper.handlePayResult(activity, AlixId.AlixPayType.PAY_TYPE_VIP, result, null);
        // The signature-failure string from resources must appear in the dialog.
        assertTrue(latestDialogShows(activity.getString(R.string.alipay_check_sign_failed)));
        // The VIP success message must be absent, so the payment is not treated as done.
        assertFalse(latestDialogShows("开通看看会员成功！"));
    }
}
