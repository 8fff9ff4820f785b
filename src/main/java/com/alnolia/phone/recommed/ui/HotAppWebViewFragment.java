/*
 * Shows a recommended-apps web page in a WebView and hands downloads from that page to
 * DeviceHelperInterface.downApp. The layout is inflated in onCreateView, but the WebView is looked
 * up and started only in onActivityCreated, once getView() works. Pause and resume are forwarded
 * to the WebView on Honeycomb and later, and onDestroy releases it. Back navigation walks the page
 * history before finishing the activity.
 */
package com.alnolia.phone.recommed.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.recommed.util.DeviceHelperInterface;
import com.alnolia.phone.widget.AdvancedWebView;
import com.quavelio.kankan.R;

public class HotAppWebViewFragment extends CustomActionBarFragment {

	private AdvancedWebView webView;
	private ProgressBar progressBar;
	private boolean pageLoaded;
	private DeviceHelperInterface deviceHelper;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The field outlives the fragment's view, so a WebView left from an earlier view is
		// destroyed before a new one is inflated.
		if(webView != null){
			webView.destroy();
		}
		
		View view = inflater.inflate(R.layout.fragment_web, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because initWebView finds its views through
		// getView().
		initWebView();
		pageLoaded = true;
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		// WebView.onPause and onResume exist only from API 11, hence the version check here and in
		// onResume.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		setTitle(R.string.menu_app_recommend);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		}
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
		pageLoaded = false;
		// Stops any load in progress while the view goes away; the WebView itself is destroyed
		// later in onDestroy.
		webView.stopLoading();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		if(webView != null){
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the item with id 102 reloads the page; every other item goes to the superclass.
		if(item.getItemId() == 102) {
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		progressBar = (ProgressBar) getView().findViewById(R.id.loading);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
		webView = (AdvancedWebView) getView().findViewById(R.id.webView);
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(downloadListener);
		webView.loadUrl("http://pad.video.example/android_app_recommend/index.html");
		webView.getSettings().setJavaScriptEnabled(true);
	}
	
	/**
	 * Keeps every link inside this WebView by loading it here and returning true. The spinner
	 * shows when a page starts and hides on finish or error; progressBar is assigned in
	 * initWebView before any load begins.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			progressBar.setVisibility(View.GONE);
		}
	};
	
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// The helper is created on the first download and reused for later ones.
			if(deviceHelper==null){
				deviceHelper = new DeviceHelperInterface(getActivity());
			}
			deviceHelper.downApp(url);
		}
	};

	@Override
	public void onBackPressed() {
		if(webView != null){
			// Steps back through the page history first; the activity finishes only when there is
			// none.
			if(webView.canGoBack()){
				webView.goBack();
				return;
			}
		}
		getActivity().finish();
	}
	
}
