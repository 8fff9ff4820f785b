/*
 * Activity that shows the app's version name in a formatted string.
 */
package com.alnolia.phone.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.util.AppVersionUtils;
import com.quavelio.kankan.R;

/**
 * 关于我们：应用名称和版本
 */
public class AboutActivity extends KankanActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		getSupportActionBar().setTitle("关于我们");
		// The about_version string resource formats the version name.
		TextView versionView = (TextView) findViewById(R.id.about_version);
		versionView.setText(getString(R.string.about_version, AppVersionUtils.getVersionName()));
	}
}
