/*
 * These tests check push behaviour through JPushInterface: the alias and tags set at start, on
 * sign-in and from a favourite, the push switch in the settings, custom messages shown as
 * notifications, and the routing of an opened notification. message builds a received-message
 * broadcast with a fixed id and text and a JSON extra, and a test changes its action when it needs
 * an opened one. nextStarted waits for the app to ask for its next activity, because several
 * screens are started only after work on the main looper.
 */
package com.alnolia.phone.jpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.UserActivity;
import com.alnolia.phone.tab.detail.shortvideoflow.ShortVideoFlowFragment;
import com.alnolia.phone.tab.my.MyNoLoginView;
import com.alnolia.phone.tab.my.follow.FollowVideoFragment;
import com.cyvolio.common.member.XLUserUtil;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

/** Push: registration at start and from the settings, custom messages as notifications, opening them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The intent is limited to the app's own package, so sendBroadcast reaches only its receiver,
     * and the message id "m1" is the one the last test finds among opened ids.
     */
    private static Intent message(String extra) {
        return new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra(JPushInterface.EXTRA_MSG_ID, "m1")
                .putExtra(JPushInterface.EXTRA_MESSAGE, "新剧上线")
                .putExtra(JPushInterface.EXTRA_EXTRA, extra);
    }

    /** The next activity the app asks for, once it has asked. */
    private static Intent nextStarted() {
        // A lambda can only use effectively final locals, so the one-element array lets the wait
        // condition store the intent it found.
        Intent[] next = new Intent[1];
        // The condition both polls and keeps the intent, so the loop ends the moment one is there,
        // within 5000 ms.
        AppHost.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        return next[0];
    }

    @Test
    public void pushRegistrationFollowsStartSignInFavouritesAndSettings() throws Exception {
        // Before anyone signs in, the alias is the shared test value and no tags are set.
        MainActivity main = AppHost.launchToMain();
        // signed out, on the host's debug-signed install: the test builds' shared alias
        AppHost.runUntil(() -> "jpush_test".equals(JPushInterface.getAlias()), 10000);
        // No tag exists until a favourite is taken.
        assertTrue(JPushInterface.getTags().isEmpty());

        // signing in on the sign-in page makes the user id the alias
        int id = XLUserUtil.addAccount("push_user", "secret-1");
        // The My tab shows the signed-out panel only after the tab switch has run, hence the short
        // run below.
        main.findViewById(R.id.main_tab_my).performClick();
        AppHost.run(500);
        // The title text sits inside the signed-out panel, so the loop climbs its parents until it
        // reaches the MyNoLoginView that handles the click.
        View panel = main.findViewById(R.id.my_status_nologin_txt_title);
        while (!(panel instanceof MyNoLoginView)) {
            panel = (View) panel.getParent();
        }
        // Clicking the panel should start the sign-in page within 5000 ms.
        panel.performClick();
        Activity login = AppHost.runUntilStarted(UserActivity.class, 5000);
        ((EditText) login.findViewById(R.id.login_account)).setText("push_user");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret-1");
        // The account was added first with this name and password, so the sign-in succeeds and the
        // alias becomes its id.
        login.findViewById(R.id.login_submit).performClick();
        // The alias is compared as a string because the account id is an int.
        AppHost.runUntil(() -> String.valueOf(id).equals(JPushInterface.getAlias()), 10000);

        main.findViewById(R.id.my_center_setting_tv).performClick();
        FragmentActivity settings = (FragmentActivity) AppHost.runUntilStarted(FragmentActivity.class, 5000);
        // Checking the box stops push and unchecking it starts it again, so the later steps run
        // with push on.
        CheckBox disable = (CheckBox) settings.findViewById(R.id.disable_jpush_checkbox);
        disable.performClick();
        assertTrue(JPushInterface.isPushStopped());
        disable.performClick();
        assertFalse(JPushInterface.isPushStopped());

        // a favourite taken on a detail page becomes a tag, under the same alias
        Activity detail = AppHost.start(new Intent(main, DetailActivity.class)
                .putExtra("id", 1001).putExtra("type", 1).putExtra("productId", 0).putExtra("title", ""));
        // The detail page is ready once its title view shows the title loaded for id 1001.
        AppHost.runUntil(() -> "远山的回声".equals(((TextView) detail.findViewById(R.id.detail_title)).getText().toString()), 20000);
        detail.findViewById(R.id.detail_collectVideo_layout).performClick();
        // The favourite's title id is added as a tag.
        AppHost.runUntil(() -> JPushInterface.getTags().contains("1001"), 10000);
        // Adding the tag leaves the alias from sign-in as it was.
        assertEquals(String.valueOf(id), JPushInterface.getAlias());
    }

    @Test
    public void customMessageBecomesPosterNotificationThatOpensTheTitlesDetailPage() throws Exception {
        AppHost.launchToMain();
        Context app = RuntimeEnvironment.getApplication();
        // A received message whose extra has a title becomes a notification, with that title as
        // its ticker.
        app.sendBroadcast(message("{\"movieid\":2001,\"productid\":2001,\"type\":\"teleplay\",\"title\":\"长街旧事\","
                + "\"poster\":\"http://images.media.example/poster/2001.png\",\"msg_type\":1}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification appears after the receiver's work has run, so the test waits for the
        // first one.
        AppHost.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 10000);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("长街旧事", shown.tickerText);
        // a newer push with the large poster beside it in the tray leaves the older one's title
        app.sendBroadcast(message("{\"movieid\":1001,\"productid\":0,\"type\":\"movie\",\"title\":\"远山的回声\","
                + "\"poster\":\"http://images.media.example/poster/1001.png\",\"msg_type\":2}"));
        // The second push adds a notification and does not replace the first.
        AppHost.runUntil(() -> shadowOf(manager).getAllNotifications().size() == 2, 10000);

        // The first notification's tap must carry an immutable PendingIntent, and starting its
        // saved intent should lead on to that title's detail page.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertTrue((shadowOf(shown.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        AppHost.start(open);
        // The detail page is asked for only after the opened intent has been handled, so the test
        // waits for it.
        Intent detail = nextStarted();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail page gets the movieid of the first message as its id extra.
        assertEquals(2001, detail.getIntExtra("id", 0));
    }

    @Test
    public void openedPushRoutesByMessage() throws Exception {
        AppHost.launchToMain();
        Context app = RuntimeEnvironment.getApplication();
        // a short video goes to the short-video flow
        Intent opened = message("{\"movieid\":9001,\"type\":\"joke\",\"title\":\"猫咪抢沙发\",\"play_type\":\"S\"}")
                .setAction(JPushInterface.ACTION_NOTIFICATION_OPENED);
        // The receiver is called directly with the opened action, not through a broadcast.
        new KankanJPushReceiver().onReceive(app, opened);
        MainActivity main = (MainActivity) AppHost.runUntilStarted(MainActivity.class, 5000);
        // The main activity is opened first, and its extra marks that it came from a push.
        assertEquals("open_app_from_jpush_notification", main.getIntent().getStringExtra("open_app_from_jpush_notification"));
        // The main activity then asks for the fragment host, which for play_type S names the
        // short-video flow fragment with the message's movieid.
        Intent next = nextStarted();
        assertEquals(ShortVideoFlowFragment.class.getName(), next.getStringExtra("intent_fragment_name"));
        assertEquals(9001, next.getIntExtra("id", 0));
        // Opening the notification records its message id as opened.
        assertTrue(JPushInterface.getOpenedMessageIds().contains("m1"));

        // a message without a title goes to the follows page
        new KankanJPushReceiver().onReceive(app, message("{}").setAction(JPushInterface.ACTION_NOTIFICATION_OPENED));
        // A message with no fields again opens the main activity first.
        AppHost.runUntilStarted(MainActivity.class, 5000);
        next = nextStarted();
        // Without a title the route falls to the follows fragment.
        assertEquals(FollowVideoFragment.class.getName(), next.getStringExtra("intent_fragment_name"));
    }
}
