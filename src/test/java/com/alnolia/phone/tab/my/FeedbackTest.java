/*
 * Tests the feedback form from the my tab. A blank submission must be refused with a toast. A real
 * one must clear the field, show the success toast and reach the stub server. The test then checks
 * the posted fields, including text with form-encoding characters.
 */
package com.alnolia.phone.tab.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alnolia.phone.AppHost;
import com.alnolia.phone.FragmentActivity;
import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.MyEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The feedback form from the my tab. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void feedbackFormPostsToTheServerAndRefusesAnEmptyOne() throws Exception {
        FragmentActivity page = RecordsTest.openRow(AppHost.launchToMain(), R.id.my_center_feedback_tv);
        EditText content = (EditText) page.findViewById(R.id.feedback_content);
        // The stub's feedback list may already hold entries, so the new one is located by this
        // starting count.
        int before = MyEndpoints.feedback().size();

        // Content of spaces only is expected to count as empty.
        content.setText("   ");
        page.findViewById(R.id.feedback_submit).performClick();
        assertEquals("您还没有填写反馈内容", ShadowToast.getTextOfLatestToast());

        // The & and = would split the form body if not encoded, so this checks the content arrives
        // intact.
        content.setText("画面卡顿 & 声音=慢");
        ((EditText) page.findViewById(R.id.feedback_qqnum)).setText("12345");
        page.findViewById(R.id.feedback_submit).performClick();
        // A cleared field marks a successful submission, so the test waits for it.
        AppHost.runUntil(() -> content.getText().length() == 0, 5000);
        assertEquals(page.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, MyEndpoints.feedback().size());
        // Index before is the entry this submission added.
        Map<String, String> form = MyEndpoints.feedback().get(before);
        assertEquals("2", form.get("type"));
        assertEquals("12345", form.get("qq"));
        assertEquals("画面卡顿 & 声音=慢", form.get("content"));
        assertEquals("android", form.get("ext4"));
        // The user agent is expected to hold exactly three |-separated parts.
        assertTrue(form.get("useragent").split("\\|").length == 3);
    }
}
