/*
 * Hosts a WebView for the SMS pay page. initWebView configures the view, clears all cookies and
 * calls showLoading, which sends a HEAD request for the pay page on a background thread. The
 * status code returns to the UI thread through the handler, which loads the page only on 200 and
 * otherwise shows an empty view whose refresh button repeats the check. Links on the pay host stay
 * in the WebView and others go to outside apps, while back moves through the page history before
 * finishing the activity. Page JavaScript can reach the app through a SmsPayHelperInterface object
 * named smshelper.
 */
package com.alnolia.phone.pay.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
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
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.pay.util.SmsPayHelperInterface;
import com.alnolia.phone.widget.AdvancedWebView;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class SmsPayWebFragment extends CustomActionBarFragment {

    private AdvancedWebView webView;
    private ProgressBar loadingBar;
    private CommonEmptyView emptyView;
    private boolean isActive;

    /**
     * Controls navigation and the three display states: the loading bar while a page loads, the
     * page once it finishes, and the empty view on error.
     */
    private WebViewClient webViewClient = new WebViewClient() {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if ("vip.videopay.example".equalsIgnoreCase(uri.getHost())) {
                view.loadUrl(url);
            } else {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This callback can arrive after the fragment is gone, so views are touched only while
            // it is still attached and the WebView still exists.
            if (SmsPayWebFragment.this.isAdded() && SmsPayWebFragment.this.getActivity() != null && webView != null) {
                loadingBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadingBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Created without a Looper, so it is bound to the thread that constructs the fragment, and
     * handleMessage runs there, where views may be touched. msg.what carries the HTTP status code,
     * or -1 when the request failed.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                // A result that arrives after the activity has closed is dropped. The catch drops
                // any exception thrown while updating the views.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (msg.what != 200) {
                    loadingBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                } else {
                    webView.loadUrl("http://vip.videopay.example/topics/phonePay");
                }
            } catch (Exception e) {

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When the view is recreated for a fragment instance that still holds its old WebView,
        // that WebView is destroyed before the new layout is inflated.
        if (webView != null) {
            webView.destroy();
        }
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initWebView();
        isActive = true;
    }


    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        super.onPause();
        // WebView.onPause and onResume exist only from Honeycomb on, hence the version checks here
        // and in onResume.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            this.webView.onPause();
        }
        hideKeyboard();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        setTitle(R.string.sms_pay_web_fragment_title, true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            this.webView.onResume();
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        isActive = false;
        // Stops any page load so its callbacks do not run against the view being torn down.
        webView.stopLoading();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and set to null here; the null check in onPageFinished relies
        // on this.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        // 清理webview的缓存
        getActivity().getApplicationContext().deleteDatabase("webview.db");
        getActivity().getApplicationContext().deleteDatabase("webviewCache.db");

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The menu item with id 102 reloads the current page; every other item goes to the
        // superclass.
        if (item.getItemId() == 102) {
            webView.reload();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        loadingBar = (ProgressBar) getView().findViewById(R.id.loading);
        webView = (AdvancedWebView) getView().findViewById(R.id.webView);
        webView.setWebViewClient(webViewClient);
        // Exposes the helper to page JavaScript under the name smshelper, which works only because
        // JavaScript is enabled next. Caching is turned off so every load fetches the page again.
        webView.addJavascriptInterface(new SmsPayHelperInterface(this.getActivity()), "smshelper");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        emptyView = (CommonEmptyView) getView().findViewById(R.id.web_fragment_emptyView);
        // The empty view starts hidden and is prepared in advance with its notice and a refresh
        // button that re-runs the reachability check.
        emptyView.setVisibility(View.GONE);
        emptyView.showEmptyNotice();
        emptyView.showRefreshButton();
        emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                showLoading();
            }

        });

        // Cookies are cleared before the first load, so the pay page always starts without a prior
        // session.
        setupCookies(getActivity());

        showLoading();
    }

    private void showLoading() {
        loadingBar.setVisibility(View.VISIBLE);

        checkPayPage();
    }

    // 先在后台线程检查页面是否可访问，结果交给 handler 处理
    private void checkPayPage() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = new Message();
                // fetchStatusCode blocks on network I/O, which is why it runs on this thread and
                // not on the UI thread.
                msg.what = fetchStatusCode("http://vip.videopay.example/topics/phonePay");
                SmsPayWebFragment.this.handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Sends a HEAD request, so only the status line is fetched, not the page body. It returns the
     * status code, or -1 on an IOException; the handler treats anything but 200, including -1, as
     * failure.
     */
    private int fetchStatusCode(String url) {
        int result = -1;
        try {
            HttpHead httpHead = new HttpHead(url);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpHead);
            result = response.getStatusLine().getStatusCode();
        } catch (IOException ie) {

        }
        return result;
    }

    private void setupCookies(Context context) {
        // createInstance must run before CookieSyncManager.getInstance, and sync pushes the cookie
        // removals to persistent storage.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own history and finishes the activity only when there is
        // no earlier page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            getActivity().finish();
        }

    }

    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                webView.getWindowToken(), 0);
    }
}
