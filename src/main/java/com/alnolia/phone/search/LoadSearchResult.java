/*
 * Runs one search off the UI thread: the key is URL-encoded, turned into a search URL and fetched
 * through DataProxy. The outcome reaches the listener on the UI thread, either as results or as an
 * error code.
 */
package com.alnolia.phone.search;

import android.os.AsyncTask;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.search.SearchMovieData;
import com.alnolia.util.StringUtils2;

import java.net.URLEncoder;

public class LoadSearchResult extends AsyncTask<Void, Void, SearchMovieData> {
	public static interface OnLoadListener {
		void onLoadStart();

		void onLoadComplete(SearchMovieData result);

		void onError(int errorCode);
	}

	private final static int ERROR_CODE_NO_ERROR = 0;
	private final static int ERROR_CODE_XML_CONVERT_ERROR = 1;
	private final static int ERROR_CODE_NETWORK_ERROR = 2;

	private String mKey = null;

	private int mErrorCode;

	private OnLoadListener mOnLoadListener;

	public LoadSearchResult(String key, OnLoadListener listener) {
		// This is only checked when assertions are enabled; otherwise a blank key is accepted.
		assert (!StringUtils2.isBlank(key));

		mKey = key;
		mOnLoadListener = listener;
		mErrorCode = ERROR_CODE_NO_ERROR;
	}

	@Override
	protected void onPreExecute() {
		if (mOnLoadListener != null) {
			mOnLoadListener.onLoadStart();
		}
	}

	@Override
	protected SearchMovieData doInBackground(Void... params) {
		SearchMovieData result = null;

		try {
			// The encoded key replaces mKey, so "a b" becomes "a+b".
			mKey = URLEncoder.encode(mKey, "UTF-8");
			String urlString = DataProxy.getInstance().getSearchURL(mKey);
			result = DataProxy.getInstance().getSearchMovies(urlString);

			if (result == null) {
				mErrorCode = ERROR_CODE_NETWORK_ERROR;
				result = null;
			}

		} catch (Exception e) {
			// Any exception here, not only a parse failure, is reported as code 1.
			mErrorCode = ERROR_CODE_XML_CONVERT_ERROR;
		}

		return result;
	}

	@Override
	protected void onPostExecute(SearchMovieData result) {
		// A cancelled task reports nothing to the listener.
		if (!isCancelled()) {
			if (mOnLoadListener != null) {
				if (mErrorCode == ERROR_CODE_NO_ERROR)
					mOnLoadListener.onLoadComplete(result);
				else {
					mOnLoadListener.onError(mErrorCode);
				}
			}
		}
	}

}
