package com.alnolia.phone.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Cloud offline tasks: the page Android opens with the fragment's name (no screen of the app opens it). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineFragmentTest {

    @Test
    public void offlinePageOpensAndAsksASignedOutUserToSignIn() throws Exception {
        MainActivity main = AppHost.launchToMain();
        Activity page = AppHost.start(new Intent(main, FragmentActivity.class)
                .putExtra("intent_fragment_name", OfflineFragment.class.getName()).putExtra("taskId", 0L));
        AppHost.run(1000);
        AppHost.screenshot(page, "offline");
        assertFalse(page.isFinishing());
        // signed out: the cloud is a members' feature, and the page asks to sign in
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_offlint_lin_login).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.fragment_offline_lst).getVisibility());
    }
}
