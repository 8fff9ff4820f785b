/*
 * Provides a quality picker over one part's URLs. The constructor sorts the given list in place by
 * ascending profile code and builds a parallel array of display names, so a position in the names
 * array is also a position in the URL list. Lookups then go by profile code or by position, and
 * after sorting the last entry carries the highest profile code.
 */
package com.alnolia.phone.player;

import android.content.Context;

import com.alnolia.phone.data.Episode.Part.URL;
import com.quavelio.kankan.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UrlProfileSelector {

	private final Context context;
	private List<URL> urls = null;
	String[] profileNames;

	public UrlProfileSelector(Context context, List<URL> urls) {
		this.context = context;
		this.urls = urls;
		if (this.urls.size() > 1) {
			Collections.sort(this.urls, new Comparator<URL>() {

				@Override
				public int compare(URL lhs, URL rhs) {
					if (lhs.profile == rhs.profile) {
						return 0;
					} else if (lhs.profile < rhs.profile) {
						return -1;
					}
					return 1;
				}
			});
		}
		buildProfileNames();
	}
	
	public String[] getProfileNames() {
		return profileNames;
	}
	
	/**
	 * Falls back to position 0 when no URL has the profile, so use hasProfile to tell a miss from
	 * a match at the start.
	 */
	public int findIndexByProfile(int profile) {
		int selectedIndex = 0;
		for (int i = 0; i < urls.size(); i++) {
			if (profile == urls.get(i).profile) {
				selectedIndex = i;
				break;
			}
		}
		return selectedIndex;
	}
	
	public boolean hasProfile(int profile) {
		boolean ret = false;
		for (int i = 0; i < urls.size(); i++) {
			if (profile == urls.get(i).profile) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	private void buildProfileNames() {
		profileNames = new String[urls.size()];
		String name = null;
		for (int index = 0; index < urls.size(); index++) {
			URL url = urls.get(index);
			// Null entries and codes outside 1 to 4 leave a null name at that position.
			if (url != null && url.profile <= 4 && url.profile >= 1) {
				switch (url.profile) {
				case 1:
					name = context.getResources().getString(R.string.profile_smooth);
					break;
				case 2:
					name = context.getResources().getString(R.string.profile_base);
					break;
				case 3:
					name = context.getResources().getString(R.string.profile_high);
					break;
				case 4:
					name = context.getResources().getString(R.string.profile_super);
					break;
				default:
					break;
				}

				profileNames[index] = name;
			}
		}
	}
	
	public URL getUrlAt(int index) {
		return urls == null ? null : urls.get(index);
	}

	public URL getHighestUrl() {
		if (urls == null || urls.size() == 0) {
			return null;
		}
		return urls.get(urls.size() > 1 ? urls.size() - 1 : 0);
	}
}
