/*
 * Drives JumpRouter.navigate with hand-built JumpTarget values, one server action at a time, and
 * checks the Intent that the router starts, read back from Robolectric's record of the
 * application's started activities. Fragment screens are recognised by the fragment class name in
 * the "intent_fragment_name" extra, detail pages by the component, and outside links by the intent
 * action. The "tab" action starts no activity; it swaps the fragment in the main activity's
 * content frame, so it is checked only after the main looper has run.
 */
package com.alnolia.phone.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.BaseWebFragment;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.JumpTarget;
import com.alnolia.phone.tab.channel.content.ChannelTabFragment;
import com.alnolia.phone.tab.detail.shortvideoflow.ShortVideoFlowFragment;
import com.alnolia.phone.tab.my.MyCenterFragment;
import com.alnolia.phone.tab.topic.content.TopicContentFragment;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server-driven navigation: each action of a banner, block or hot word reaches its screen. */
@RunWith(RobolectricTestRunner.class)
public class JumpRouterTest {

    /**
     * Navigates from the main screen, then takes the next recorded started intent. It returns null
     * when the action started nothing, and the check on a target with missing ids relies on that.
     */
    private static Intent go(MainActivity main, String action, JumpTarget target) {
        JumpRouter.navigate(action, target, main);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Fills only the title, url and type fields. Every action-specific field stays at JumpTarget's
     * default until the caller sets it.
     */
    private static JumpTarget target(String title, String url, String type) {
        JumpTarget t = new JumpTarget();
        t.title = title;
        t.url = url;
        t.type = type;
        return t;
    }

    @Test
    public void eachActionReachesItsScreen() throws Exception {
        MainActivity main = AppHost.launchToMain();
        // Clears whatever launching the main screen recorded, so the first go() reads the channel
        // intent and not a start-up leftover.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        JumpTarget channel = target("微电影", "http://list.pad.vodsite.example/common_mobile_list/act,1/type,vmovie/", null);
        channel.channel_type = "vmovie";
        channel.resource_type = 3;
        // With resource_type 3 the channel opens as a custom channel page ("add_custom"), and the
        // list URL gets an "os,az/osver," suffix. Switching to resource_type 1 passes the URL
        // through unchanged.
        Intent intent = go(main, "channel", channel);
        assertEquals(ChannelTabFragment.class.getName(), intent.getStringExtra("intent_fragment_name"));
        assertEquals("add_custom", intent.getStringExtra("channel_tab_info"));
        assertTrue(intent.getStringExtra("URL").startsWith(channel.url + "os,az/osver,"));
        channel.resource_type = 1;
        assertEquals(channel.url, go(main, "channel", channel).getStringExtra("URL"));

        JumpTarget play = target(null, null, "2");
        play.movieid = "2001";
        play.productid = "0";
        // The string ids become int extras: movieid "2001" becomes id 2001, and type "2" becomes
        // type 2.
        intent = go(main, "play", play);
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2001, intent.getIntExtra("id", -1));
        assertEquals(2, intent.getIntExtra("type", -1));

        JumpTarget topic = target("山海之间", null, null);
        topic.topicid = "301";
        // The topic id stays a string extra ("301"), unlike the play and album ids, which are
        // parsed to int.
        intent = go(main, "topic", topic);
        assertEquals(TopicContentFragment.class.getName(), intent.getStringExtra("intent_fragment_name"));
        assertEquals("301", intent.getStringExtra("intent_key_topicId"));

        JumpTarget album = target("专辑", null, null);
        album.albumid = "7";
        album.movieid = "5001";
        // albumid "7" arrives as int 7. The movieid is set as well, but only the fragment and
        // album id are checked.
        intent = go(main, "album", album);
        assertEquals(ShortVideoFlowFragment.class.getName(), intent.getStringExtra("intent_fragment_name"));
        assertEquals(7, intent.getIntExtra("albumid", -1));

        JumpTarget app = new JumpTarget();
        app.package_name = "com.example.game";
        // the intent names the game's installed activity
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.game", "com.example.game.MainActivity"));
        // A non-null resolveActivity shows the intent points at the activity registered just above
        // for that package.
        assertNotNull(main.getPackageManager().resolveActivity(go(main, "app", app), 0));

        // The target type picks the h5 route. "inner" opens the in-app web fragment with the page
        // in "request_web_url", and "outer" hands the URL out as an ACTION_VIEW intent.
        intent = go(main, "h5", target("活动", "http://pad.video.example/a.html", "inner"));
        assertEquals(BaseWebFragment.class.getName(), intent.getStringExtra("intent_fragment_name"));
        assertEquals("http://pad.video.example/a.html", intent.getStringExtra("request_web_url"));
        intent = go(main, "h5", target("活动", "http://pad.video.example/a.html", "outer"));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());

        // A filter list URL, here one with a genre segment, also opens as a custom channel page.
        intent = go(main, "filter", target("爱情电影", "http://list.pad.vodsite.example/common_mobile_list/act,1/type,movie/genre,love/", null));
        assertEquals("add_custom", intent.getStringExtra("channel_tab_info"));

        // a target missing what its action needs goes nowhere
        assertNull(go(main, "play", target(null, null, "2")));

        JumpTarget tab = new JumpTarget();
        tab.tab_type = "my";
        // Called directly, not through go(), because no activity is started. Idling the main
        // looper lets the fragment transaction commit before the content frame is checked.
        JumpRouter.navigate("tab", tab, main);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MyCenterFragment);
    }
}
