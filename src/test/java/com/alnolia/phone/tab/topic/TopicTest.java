/*
 * Robolectric tests of the topic screens. The first test opens the topic list in FragmentActivity
 * and taps a topic, then checks that the launched intent names TopicContentFragment with topic id
 * "302". It then opens that intent and checks that tapping a title starts DetailActivity with id
 * 3002. The second test starts the list with no active network, checks that the empty view's
 * refresh button is shown, restores a network, taps refresh and waits for the list's text. Both
 * tests call AppHost.launchToMain first.
 */
package com.alnolia.phone.tab.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.tab.detail.DetailTest;
import com.alnolia.phone.tab.recommend.RecommendHomeTest;
import com.alnolia.phone.tab.topic.content.TopicContentFragment;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Topics: the topic list, a topic's titles, a title's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicTest {

    private static AbsListView open(Intent intent, String shows) {
        FragmentActivity screen = (FragmentActivity) AppHost.start(intent);
        View root = screen.getWindow().getDecorView();
        // Waiting for a known title lets the remote list load before the list is looked up and
        // tapped.
        AppHost.runUntil(() -> RecommendHomeTest.text(root, shows) != null, 10000);
        AbsListView list = RecommendHomeTest.find(root, AbsListView.class).get(0);
        // Position 1 and id 1 tap the second laid-out row; getChildAt returns null if fewer than
        // two rows exist.
        list.performItemClick(list.getChildAt(1), 1, 1);
        return list;
    }

    @Test
    public void topicListOpensATopicAndItsTitles() throws Exception {
        AppHost.launchToMain();
        open(new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
                .putExtra("intent_fragment_name", TopicFragment.class.getName()), "山海之间");
        Intent topic = RecommendHomeTest.started(FragmentActivity.class);
        assertEquals(TopicContentFragment.class.getName(), topic.getStringExtra("intent_fragment_name"));
        assertEquals("302", topic.getStringExtra("intent_key_topicId"));

        open(topic, "森林里的信");
        // The -1 default makes a missing "id" extra fail the comparison instead of matching by
        // chance.
        assertEquals(3002, RecommendHomeTest.started(DetailActivity.class).getIntExtra("id", -1));
    }

    @Test
    public void topicListOpenedOfflineLoadsOnRefresh() throws Exception {
        AppHost.launchToMain();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so the topic list opens in its
        // empty state.
        shadowOf(network).setActiveNetworkInfo(null);
        FragmentActivity screen = (FragmentActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
                .putExtra("intent_fragment_name", TopicFragment.class.getName()));
        View refresh = screen.findViewById(R.id.common_empty_view_bottom_refresh_btn);
        assertTrue(refresh.isShown());
        DetailTest.onWifi(RuntimeEnvironment.getApplication());
        refresh.performClick();
        View root = screen.getWindow().getDecorView();
        AppHost.runUntil(() -> RecommendHomeTest.text(root, "山海之间") != null, 10000);
    }
}
