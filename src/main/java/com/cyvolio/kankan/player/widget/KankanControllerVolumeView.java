/*
 * Volume slider with a mute icon that writes the music stream level through a VolumeController and
 * reports each user change to a VolumeCallback. Two flags separate user drags from progress
 * changes the code causes itself: setVolumeController sets updatingFromController, and the icon or
 * volume keys set userAdjusting, before syncSeekBar moves the slider. The next onProgressChanged
 * then only refreshes the icon and clears both flags instead of writing the volume back. The icon
 * switches between zero and the level saved in oldVolume.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.audio.VolumeController;

public class KankanControllerVolumeView extends RelativeLayout implements View.OnClickListener {
    private ImageView volumeIcon;
    private VolumeController volumeController;
    private VolumeCallback callback;

    private volatile boolean updatingFromController = false;
    private boolean userAdjusting = false;
    private KankanVolumeSeekBar volumeSeekBar;

    // 保留要设置的音量
    private int oldVolume = 0;

    public KankanControllerVolumeView(Context context) {
        super(context);
        initView(context);
    }

    public KankanControllerVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public KankanControllerVolumeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public void setVolumeSeekBarEnable(boolean enable) {
        if (volumeSeekBar != null) {
            if (enable) {
                volumeSeekBar.setVisibility(View.VISIBLE);
                volumeIcon.setVisibility(View.VISIBLE);
            } else {
                volumeSeekBar.setVisibility(View.GONE);
                volumeIcon.setVisibility(View.GONE);
            }
        }
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.kankan_player_controller_volume_view, this);
        volumeSeekBar = (KankanVolumeSeekBar) view.findViewById(R.id.seekbar_volume_progress);

        volumeSeekBar.setMax(100);
        volumeSeekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch marks the next progress change as the user's, so a drag after
                // setVolumeController is written to the stream.
                updatingFromController = false;
                return false;
            }
        });
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!updatingFromController && !userAdjusting) {
                    // Progress 50 of 100 on a stream with max 15 gives 0.5 * 15 = 7.5, truncated
                    // to level 7; the callback receives the fraction 0.5.
                    float posFloat = (float) progress / seekBar.getMax();
                    if (posFloat < 0 || posFloat > 1) {
                        return;
                    }

                    if (volumeController != null) {
                        int max = volumeController.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int volume = (int) (posFloat * max);
                        setVolume(volume);
                        if (callback != null) {
                            callback.onVolumeChanged(volumeController, posFloat);
                        }
                    }
                } else {
                    // Changes made by the code only sync the icon with the real volume; both flags
                    // are then cleared so the next change counts as the user's.
                    if (getVolume() > 0) {
                        volumeIcon.setSelected(false);
                    } else {
                        volumeIcon.setSelected(true);
                    }
                    updatingFromController = false;
                    userAdjusting = false;
                }
            }
        });

        volumeIcon = (ImageView) view.findViewById(R.id.controller_volume_iv);
        volumeIcon.setOnClickListener(this);
    }

    private void setVolume(int volume) {
        if (volumeController != null) {
            volumeController.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

            // The icon's selected state means muted, and onClick reads it to decide which way to
            // switch.
            if (volume == 0) {
                volumeIcon.setSelected(true);
            } else {
                volumeIcon.setSelected(false);
            }
        }
    }

    private int getVolume() {
        int volume = 0;
        if (volumeController != null) {
            volume = volumeController.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return volume;
    }

    public void setVolumeController(VolumeController controller) {
        volumeController = controller;
        // 重置设置
        userAdjusting = false;
        // The flag is set before syncing so the slider move this causes does not write the volume
        // back.
        if (volumeController != null) {
            updatingFromController = true;
            syncSeekBar();
        }
    }

    private void syncSeekBar() {
        if (volumeController == null)
            return;
        final int max = volumeController.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int volume = volumeController.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Level 7 of max 15 maps to 7 / 15 * 100 = 46.67, truncated to 46; setProgress is posted
        // to the slider's message queue.
        final int progress = (int) ((float) volume / max * volumeSeekBar.getMax());

        volumeSeekBar.post(new Runnable() {

            @Override
            public void run() {
                volumeSeekBar.setProgress(progress);
            }
        });
    }

    public void setCallback(VolumeCallback callback) {
        this.callback = callback;
    }

    private int getOldVolume() {
        // A saved level of zero becomes 1, so unmuting always sets a nonzero level.
        if (oldVolume == 0) {
            oldVolume = 1;
        }
        return oldVolume;
    }

    @Override
    public void onClick(View v) {
        if (v == volumeIcon) {
            if (volumeIcon.isSelected()) {
                setVolume(getOldVolume());
            } else {
                // Muting saves the current level first so the next tap restores it.
                oldVolume = getVolume();
                setVolume(0);
            }

            // set user adjusting
            userAdjusting = true;
            // The flag makes the slider update that follows only refresh the icon instead of
            // setting the volume again.
            syncSeekBar();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        boolean result = true;

        if (action == KeyEvent.ACTION_DOWN) {
            // Volume key presses are reported as handled and not passed to super, and the slider
            // is resynced from the controller's current level; other keys and all non-down events
            // go through normal dispatch.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                userAdjusting = true;
                syncSeekBar();

            } else {
                result = super.dispatchKeyEvent(event);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    public interface VolumeCallback {
        void onVolumeChanged(VolumeController volumeController, float volume);
    }
}
