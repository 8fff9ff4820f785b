/*
 * Seeds a developer reply in the default feedback conversation before the app starts, then checks
 * that the my tab shows a reply badge counting 1. It then opens the chat page and checks that the
 * reply is listed and that sending a message appends it at the end.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.setting.FeedbackHelper;
import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The UMeng feedback chat: the my tab's reply badge and the conversation page. */
@RunWith(RobolectricTestRunner.class)
public class UmengFeedbackTest {

    @Test
    public void developerReplyShowsTheBadgeAndTheChatTakesAReply() throws Exception {
        new FeedbackHelper(RuntimeEnvironment.getApplication()).getAgent().getDefaultConversation()
                .addDevReply("已收到，谢谢反馈");
        MainActivity main = AppHost.launchToMain();
        main.findViewById(R.id.main_tab_my).performClick();
        // The badge view may not be inflated yet, so the wait checks for null before checking
        // visibility.
        AppHost.runUntil(() -> main.findViewById(R.id.umeng_fb_reply_num) != null
                && main.findViewById(R.id.umeng_fb_reply_num).getVisibility() == View.VISIBLE, 5000);
        assertEquals("1", ((TextView) main.findViewById(R.id.umeng_fb_reply_num)).getText().toString());

        main.findViewById(R.id.my_ceter_umeng_fb_tv).performClick();
        FragmentActivity page = (FragmentActivity) AppHost.runUntilStarted(FragmentActivity.class, 5000);
        ListView replies = (ListView) page.findViewById(R.id.umeng_fb_reply_list);
        AppHost.run(200);
        int before = replies.getAdapter().getCount();
        // The reply is the last item, shown with its sender prefix.
        assertEquals("客服：已收到，谢谢反馈", replies.getAdapter().getItem(before - 1));

        ((EditText) page.findViewById(R.id.umeng_fb_reply_content)).setText("还是卡");
        page.findViewById(R.id.umeng_fb_send).performClick();
        AppHost.run(200);
        assertEquals(before + 1, replies.getAdapter().getCount());
        // The sent message is appended at index before, with the user's own prefix.
        assertEquals("我：还是卡", replies.getAdapter().getItem(before));
    }
}
