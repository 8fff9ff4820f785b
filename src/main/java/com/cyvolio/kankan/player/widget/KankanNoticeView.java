/*
 * Driven by repeated update calls that read the duration and progress from the player control and
 * show or hide a closable notice. The close button sets the dismissed flag. Later updates then
 * still set the text but never show the view, until reset() clears the flag. The notice text is
 * built once per appearance, from the current offline item, the next playlist item or the
 * end-of-play wording.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.Playlist;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.core.KankanControllerViewBase;

/**
 * KankanNoticeView实现影片即将播放完毕时的提示功能.
 * <p>
 * 用法：
 * <ol>
 * <li>添加view到你自己的layout中.更改其是否可见时使用KankanNoticeView内置的方法.
 * <li>根据检索到的播放时长更改显示与隐藏:
 * <ul>
 * <li>只有影片时长不小于60秒，才触发提示功能
 * <li>提前10秒到6秒提示影片播放完毕
 * <li>点击关闭按钮之后，提示功能消失，直到调用reset()
 * <li>其外的时段，提示框隐藏
 * </ul>
 * <li>根据controller的播放模式使用不同的提示信息:
 * <ul>
 * <li>非列表模式：完毕
 * <li>列表模式：当前离线项或下一项的名称，没有下一项时为完毕
 * </ul>
 * </ol>
 */
public class KankanNoticeView extends RelativeLayout {

    private TextView noticeText;
    private ImageView closeButton;

    /**
     * Set only by the close button and cleared only by reset().
     */
    private boolean dismissed = false;

    public KankanNoticeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public KankanNoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public KankanNoticeView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated in every constructor, so the children exist whether the view is built in code
        // or from XML.
        inflate(context, R.layout.kankan_player_notice_view, this);
        noticeText = (TextView) findViewById(R.id.tv_notice_text);
        closeButton = (ImageView) findViewById(R.id.iv_notice_close);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissed = true;
                hide();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Clears the flag and hides the view, so the next update inside the window can show the notice
     * again.
     */
    public void reset() {
        dismissed = false;
        hide();
    }

    public void show() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏提示view, 且不改变其中子view.
     */
    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
        }
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Times are in milliseconds. With duration 90000 and progress 82000 the offset is 8000, inside
     * the 6000 to 10000 window, so the notice is prepared. At progress 85000 the offset is 5000,
     * and the view hides. A clip under 60000 never shows it. When hideMe is true, control and
     * playlist are not read.
     */
    public void update(boolean hideMe, KankanControllerViewBase.PlayerControl control, Playlist playlist) {
        if (hideMe) {
            hide();
        } else {
            boolean embedded = control.isPlaylistMode();
            int totalTime = control.getDuration();
            int currentTime = control.getProgress();
            int offset = totalTime - currentTime;

            if (offset >= 6000 && offset <= 10000 && totalTime >= 60000) { // 在播放结束前10秒到6秒之间显示
                // Once the notice is showing, further updates inside the window leave its text
                // unchanged.
                if (!isShowing()) {
                    if (embedded) {
                        PlayableItem current = playlist.getCurrent();
                        if (current != null) {
                            String posterTitle;
                            // For an offline item the notice names the current item itself. The
                            // item is stopped before its name is read and prepared again
                            // afterwards.
                            if (current.isOffline()) {
                                current.stop();
                                posterTitle = current.getName();
                                current.prepare();
                            } else {
                                if (playlist.hasNext()) {
                                    // getItemAt builds the next item without moving the playlist
                                    // cursor, so the current item and its part stay as they are.
                                    PlayableItem next = playlist.getItemAt(playlist.getCurrentIndex() + 1);
                                    posterTitle = next.getName();
                                } else {
                                    posterTitle = "完毕！";
                                }
                            }

                            noticeText.setText(String.format("即将播放%s", posterTitle));
                            if (!dismissed) {
                                show();
                            }
                        } else {
                            // In playlist mode with no current item, nothing is shown.
                            hide();
                        }
                    } else {
                        // Outside playlist mode the playlist argument is not read.
                        noticeText.setText(String.format("即将播放%s", "完毕！"));
                        if (!dismissed) {
                            show();
                        }
                    }
                }
            } else {
                hide();
            }
        }
    }
}
