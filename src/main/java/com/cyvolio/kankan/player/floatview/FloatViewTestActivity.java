/*
 * Screen with add and remove buttons for trying the floating player inside a container layout. One
 * FloatPlayerView is built in onCreate and reused. Add centres it in the container, sets a
 * callback, prepares it with a FloatVideoData that holds only a video id, then starts it; remove
 * releases it and detaches it. Resume, pause and destroy are forwarded to the view whether or not
 * it is attached.
 */
package com.cyvolio.kankan.player.floatview;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alnolia.phone.BaseStartupActivity;
import com.quavelio.kankan.R;

public class FloatViewTestActivity extends BaseStartupActivity {

	private Button addButton;
	private Button removeButton;
	private RelativeLayout container;

	private FloatPlayerView playerView;
	private FloatVideoData videoData;

	/**
	 * Keeps add and remove paired, so the view is never added to the container twice, which
	 * addView would reject because the view already has a parent.
	 */
	private boolean added = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();

		setContentView(R.layout.kankan_player_floatview_activity);
		addButton = (Button) findViewById(R.id.btn_add);
		removeButton = (Button) findViewById(R.id.btn_remove);
		container = (RelativeLayout) findViewById(R.id.layout_container);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addPlayer();
			}
		});

		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removePlayer();
			}
		});

		playerView = new FloatPlayerView(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (playerView != null) {
			playerView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (playerView != null) {
			playerView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (playerView != null) {
			playerView.onDestroy();
		}
	}

	private void addPlayer() {
		if (!added) {
			added = true;
			// A fresh data object on each add, with only the id set and no play URL.
			videoData = new FloatVideoData();
			videoData.setVideoId("251937");
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			container.addView(playerView, params);

			playerView.setPlayerViewCallback(playerCallback);
			playerView.prepareVideo(videoData);
			playerView.start();
		}
	}

	private void removePlayer() {
		if (added) {
			added = false;
			playerView.release();
			container.removeView(playerView);
		}
	}

	private FloatPlayerView.PlayerViewCallback playerCallback = new FloatPlayerView.PlayerViewCallback() {

		@Override
		public void onQuit(FloatVideoData videoData) {
		}

		@Override
		public void onPrepared(FloatVideoData videoData) {
		}

		@Override
		public void onError(int errorCode, String errorMsg) {
		}
	};

}
