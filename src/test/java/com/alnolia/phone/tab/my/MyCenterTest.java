package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.MainActivity;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The my-centre tab as the user reaches it from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyCenterTest {

    @Test
    public void signedOutShowsTheSignInHeader() throws Exception {
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(2000);
        AppHost.screenshot(main, "my_signed_out");
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_detail_lin_novip).getVisibility());
    }
}
