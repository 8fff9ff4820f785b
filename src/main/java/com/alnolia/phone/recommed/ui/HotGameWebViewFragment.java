/*
 * Shows a game recommendation web page in a WebView and gives the page's JavaScript a device
 * helper under the name "kankanhelper". After the activity is created, initViews sets up the
 * views, clears cookies and calls reloadContent. reloadContent sends a HEAD request on a
 * background thread, and the handler receives the status code: it either loads the page or shows
 * an empty view whose refresh button repeats the check. Links on the same host stay in the
 * WebView, other links open through ACTION_VIEW, and downloads go to the helper. The lifecycle
 * methods pass pause and resume on to the WebView, then destroy it and delete its database files
 * when the fragment is destroyed.
 */
package com.alnolia.phone.recommed.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.recommed.util.DeviceHelperInterface;
import com.alnolia.phone.tab.channelpromotion.PromoteConfig;
import com.alnolia.phone.tab.channelpromotion.PromoteDialog;
import com.alnolia.phone.widget.AdvancedWebView;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class HotGameWebViewFragment extends CustomActionBarFragment {

	private AdvancedWebView webView;
	private ProgressBar progressBar;
	/**
	 * Set to true once initViews has run and back to false in onDestroyView.
	 */
	private boolean pageLoaded;
	/**
	 * Created in initViews, so downloadListener depends on initViews having run before any
	 * download starts.
	 */
	private DeviceHelperInterface deviceHelper;
	private CommonEmptyView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// webView is only assigned in initViews, so a WebView left over from an earlier view of
		// this instance is destroyed before the layout is inflated again.
		if (webView != null) {
			webView.destroy();
		}

		View view = inflater.inflate(R.layout.fragment_web, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActionBarView.findViewById(R.id.action_bar_logo_layout_cover).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		initViews();
		pageLoaded = true;
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		// WebView.onPause and onResume exist only from API 11 on, so older devices skip these
		// calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onPause();
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		setTitle(R.string.menu_game_recommend, true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		pageLoaded = false;
		// Stops any load still running while the view is torn down; the WebView object itself
		// lasts until onDestroy.
		webView.stopLoading();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		// Runs after the WebView is destroyed so that its database files can be deleted.
		getActivity().getApplicationContext().deleteDatabase("webview.db");
		getActivity().getApplicationContext().deleteDatabase("webviewCache.db");

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item with id 102 reloads the current page directly and skips the availability check.
		if (item.getItemId() == 102) {
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		deviceHelper = new DeviceHelperInterface(getActivity());
		progressBar = (ProgressBar) getView().findViewById(R.id.loading);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
		webView = (AdvancedWebView) getView().findViewById(R.id.webView);
		webView.setWebViewClient(webViewClient);
		// The bridge is added before any load, so page script can call deviceHelper from its first
		// page.
		webView.addJavascriptInterface(deviceHelper, "kankanhelper");
		webView.setDownloadListener(downloadListener);

		webView.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load fetch from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		emptyView = (CommonEmptyView) getView().findViewById(R.id.web_fragment_emptyView);
		// Hidden at first but already given its notice and refresh button, so the handler only has
		// to make it visible.
		emptyView.setVisibility(View.GONE);
		emptyView.showEmptyNotice();
		emptyView.showRefreshButton();
		emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reloadContent();
			}
		});

		// Runs before the first load, so the page starts with no stored cookies.
		clearCookies(getActivity());
		reloadContent();
		if (PromoteConfig.isExtension2SwitchOpen(getActivity())) {
			new PromoteDialog(getActivity(), PromoteConfig.getExtension2Item(getActivity())).show();
		}
	}
	
	private void reloadContent() {
		// The bar is hidden again by onPageFinished, by onReceivedError, or by the handler when
		// the check fails.
		progressBar.setVisibility(View.VISIBLE);
		checkPageAvailable();
	}
	
	// 在后台线程检查页面是否可访问，结果交给handler处理
	private void checkPageAvailable() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				// getHttpStatusCode returns -1 on an IOException; the Message goes to the handler,
				// which runs on the thread where this fragment was created.
				msg.what = getHttpStatusCode("http://pad.video.example/android/app_recommend.html");
				handler.sendMessage(msg);
			}
		}).start();
	}
	

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 带 kankanhelper 的页面只打开本站链接，其他链接交给浏览器
			if ("pad.video.example".equals(Uri.parse(url).getHost())) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Returning true stops the WebView's own handling, so a same-host URL has to be loaded
			// explicitly above.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				progressBar.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				if(webView != null){
					webView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A load error is handled like a finished page: the WebView stays visible, and only
			// the handler ever shows the empty view.
			try {
				progressBar.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				if(webView != null){
					webView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				
			}
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The check can finish after the activity has gone; getActivity is then null, so
				// the result is dropped.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				// Only exactly 200 loads the page; for example a 404, a 204 or the -1 from a
				// failed request all show the empty view.
				if (msg.what != 200) {
					// 如果不是200返回码，需要显示emptyView
					progressBar.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
				} else {
					webView.loadUrl("http://pad.video.example/android/app_recommend.html");
				}
			} catch (Exception e) {
				
			}
		};
	};

	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			deviceHelper.downApp(url);
		}
	};

	private int getHttpStatusCode(String url) {
		int statusCode = -1;
		try {
			HttpHead head = new HttpHead(url);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(head);
			statusCode = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			
		}

		return statusCode;
	}

	private void clearCookies(Context context) {
		// CookieSyncManager.getInstance throws unless createInstance has been called first; the
		// final sync writes the removals to storage.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void onBackPressed() {
		// 直接走返回键逻辑
		getActivity().finish();
	}
	
}
