/*
 * Opens a detail page either from extras already on the intent or from a VIEW intent whose URI
 * matches a movies path, which is parsed and copied into the same extras. The intent must end up
 * with "id" and "type" extras; otherwise the activity finishes at once. When RegionChecker reports
 * the device out of region, a toast is shown and the activity finishes. Otherwise a message posted
 * 500 ms later swaps in DetailFragment, the action bar is hidden and the activity registers with
 * PushManager. onDestroy removes any pending message and unregisters from PushManager.
 */
package com.alnolia.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.alnolia.logging.Log2;
import com.alnolia.phone.region.RegionChecker;
import com.alnolia.phone.jpush.PushManager;
import com.alnolia.phone.tab.detail.DetailFragment;
import com.alnolia.phone.tab.detail.PlayerFragment;
import com.quavelio.kankan.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenDetailActivity extends BaseStartupActivity {

	/**
	 * Message 0 is the only one acted on: it replaces the current fragment with DetailFragment.
	 * onDestroy removes message 0 so the swap cannot run after the activity is gone.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				replaceCurrentFragment(DetailFragment.class);
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();

		//handle opendetail scheme
		String action = intent.getAction();
		// Compares against ACTION_VIEW, so an intent started with no action skips URI parsing.
		if(Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null) {
				String regx = uri.getSchemeSpecificPart();
				if (regx != null) {
					// Example: a part containing "/movies/1/23/4/Title/7?source=x" gives type 1,
					// id 23, productId 4, title "Title" and group 6 "7". The lazy title stops at
					// the optional "/digits" group. Without "/7", the title is still "Title" and
					// group 5 is null. A string lacking "?source=" does not match.
					Pattern p = Pattern.compile("\\/movies\\/(\\d+)\\/(\\d+)\\/(\\d+)\\/(.+?)(\\/(\\d+))?\\?source=");
					Matcher m = p.matcher(regx);
					if (m.find()) {
						// All parses run before any putExtra, so a NumberFormatException (for
						// example digits too large for an int) adds no extras from the URI. The
						// check below then finishes the activity unless the extras were already
						// present.
						try {
							int type = Integer.parseInt(m.group(1));
							int id = Integer.parseInt(m.group(2));
							int productId = Integer.parseInt(m.group(3));
							String title = m.group(4);
							int subDetailId = -1;
							if (m.group(5) != null) {
								subDetailId = Integer.parseInt(m.group(6));
							}
							intent.putExtra("type", type);
							intent.putExtra("id", id);
							intent.putExtra("productId", productId);
							intent.putExtra("title", title);
							intent.putExtra("subDetailId", subDetailId);
							
							Log2.debug("opendetail handing. type={}, id={}, productid={}, title={}, subDetailId={}", type, id, productId, title, subDetailId);
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		if (!intent.hasExtra("id") || !intent.hasExtra("type")) {
			finish();
			return;
		}
		
		//检查地域
		RegionChecker checker = RegionChecker.getInstance();
		
		// The out-of-region branch posts no message, so DetailFragment is never shown and
		// PushManager is not joined.
		if(checker.isOutOfServiceRegion()){
			Toast.makeText(getApplicationContext(), "尚未在您所在的国家或地区提供点播服务！", Toast.LENGTH_LONG).show();
			finish();
			
		}
		else{
		
			// The delay is 500 ms; the fragment swap runs later on this handler's thread.
			messageHandler.sendEmptyMessageDelayed(0, 500);
	
			getSupportActionBar().hide();
			PushManager.addActivity(OpenDetailActivity.this);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (messageHandler != null) {
			messageHandler.removeMessages(0);
		}
		PushManager.removeActivity(OpenDetailActivity.this);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes this activity, and MainActivity is then started so back
		// always lands on the main screen.
		super.onBackPressed();
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A PlayerFragment in the detail container gets each key event first; only keys it does
		// not consume go to normal dispatch.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.detail_base_fragment);
		if (f != null && f instanceof PlayerFragment) {
			if (((PlayerFragment)f).handleKeyEvent(event)) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

}
