package com.alnolia.phone.advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.StartupActivity;
import com.alnolia.phone.advertisement.util.AdStorage;
import com.alnolia.phone.advertisement.view.AdWebViewActivity;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.AdEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The ad jobs: splash, player, home poster and quit ads, clicks and their reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertisementTest {

    private static boolean received(String report) {
        for (String url : AdEndpoints.reports()) {
            if (url.contains(report)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void splashAdFetchedOnStartShowsOnNextStartReportsAndOpensLandingPage() throws Exception {
        AppHost.launchToMain();
        AppHost.runUntil(() -> AdStorage.getInstance().hasValidAd(), 10000);

        StartupActivity startup = (StartupActivity) AppHost.launch();
        View ad = startup.findViewById(R.id.relalay_ad_main);
        AppHost.runUntil(() -> ad.getVisibility() == View.VISIBLE, 10000);
        ImageView image = (ImageView) startup.findViewById(R.id.img_ad);
        assertEquals(Color.rgb(0xE6, 0x7E, 0x22), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10));
        AppHost.screenshot(startup, "splash_ad");
        AppHost.runUntil(() -> received("/report/start?o=s2497"), 5000);

        image.performClick();
        AdWebViewActivity page = (AdWebViewActivity) AppHost.runUntilStarted(AdWebViewActivity.class, 5000);
        AppHost.runUntilStarted(MainActivity.class, 20000);
        AppHost.runUntil(() -> received("/report/end?o=s2497"), 5000);
    }
}
