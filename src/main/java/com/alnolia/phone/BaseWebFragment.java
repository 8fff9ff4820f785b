package com.alnolia.phone;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alnolia.phone.widget.AdvancedWebView;
import com.quavelio.kankan.R;

/**
 * 应用内网页：参数 "request_web_url" 为地址，"web_title" 为标题。返回时先回退网页，没有可回退的
 * 页面时关闭。
 */
public class BaseWebFragment extends CustomActionBarFragment {

	private AdvancedWebView webView;
	private ProgressBar progressBar;
	private String url;
	private String title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			url = args.getString("request_web_url");
			title = args.getString("web_title");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.base_web_fragment, container, false);
		webView = (AdvancedWebView) root.findViewById(R.id.base_web_view);
		progressBar = (ProgressBar) root.findViewById(R.id.base_web_progress);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient() {

			// Links stay inside this WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
		if (url != null) {
			webView.loadUrl(url);
		}
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(title != null ? title : "", true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else if (getActivity() != null) {
			getActivity().finish();
		}
	}
}
