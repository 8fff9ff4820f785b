/*
 * Activity hosting a single payment fragment, chosen by the "subType" intent extra. It keeps a pay
 * result listener from onCreate until finish, which closes the payment-ways screen once any result
 * arrives. The back key goes to the SMS pay fragment when that fragment is showing.
 */
package com.alnolia.phone.pay.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.KankanFragment;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.PayResultListener;
import com.quavelio.kankan.R;

public class KankanPayCenterActivity extends KankanActivity {
    /**
     * Callers pass one of these values as the serializable "subType" extra to pick the fragment.
     */
    public static enum MyCenterOpenSub {
        OPEN_SMSPAY,
        PAY_WAYS,
        OPEN_VIP_ALIPAY,
        OPEN_SINGLE_MOVIE_ALIPAY,
        OPEN_ACTIVITION_PAY,
        OPEN_VIP_PAY;
    }

    private MyCenterOpenSub subType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subType = (MyCenterOpenSub) getIntent().getSerializableExtra("subType");
        // The extra is required: switching on a null enum throws NullPointerException.
        switch (subType) {
            case OPEN_SMSPAY:
                replaceCurrentFragment(SmsPayWebFragment.class);
                break;
            case PAY_WAYS:
                replaceCurrentFragment(PayWaysFragment.class);
                break;
            case OPEN_VIP_ALIPAY:
                // Only the VIP Alipay fragment receives the intent extras as its arguments.
                replaceCurrentFragmentWithBundle(VipAliPayFragment.class, getIntent().getExtras());
                break;
            case OPEN_SINGLE_MOVIE_ALIPAY:
                replaceCurrentFragment(MovieAlipayFragment.class);
                break;
            case OPEN_ACTIVITION_PAY:
                replaceCurrentFragment(ActivitionPayFragment.class);
                break;
            case OPEN_VIP_PAY:
                replaceCurrentFragment(VipPayFragment.class);
                break;
            default:
                break;
        }
        // Added on every create. The matching removal happens in finish.
        PayCenterLauncher.addPayListener(payListener);
    }

    private PayResultListener payListener = new PayResultListener() {
        @Override
        public void onPayResult(AlixId.AlixPayType type, Object data) {
            // Only the payment-ways screen closes on a result. The other screens stay open.
            if (subType == MyCenterOpenSub.PAY_WAYS) {
                finish();
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Removed after super.finish, so a result delivered during finish can still close the
        // screen once more, which has no further effect.
        PayCenterLauncher.removePayListener(payListener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is intercepted, so the matching key-up still reaches the
        // default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            KankanFragment currentFragment = (KankanFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (currentFragment instanceof SmsPayWebFragment) {
                // Back is consumed here, so the activity closes only if the fragment itself does
                // so.
                currentFragment.onBackPressed();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
