/*
 * Shows a web page in a WebView, either a search link or a movie page built from an id, under a
 * custom action bar. Before loading, a worker thread asks the address for its HTTP status and
 * posts it to a handler. The handler loads the page only on 200 and otherwise shows an empty view
 * whose refresh button repeats the check. The WebView client keeps links inside the view and
 * switches between spinner, page and empty view, while the chrome client swaps the page for a
 * fullscreen landscape custom view and back. Back presses close that custom view first, then walk
 * the page history, then finish the activity.
 */
package com.alnolia.phone.tab.detail;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.logging.Log2;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.AdvancedWebView;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import org.apache.http.HttpStatus;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 链接地址的页面
 */

public class WebDetailFragment extends CustomActionBarFragment{

    private AdvancedWebView webView;
    private CommonEmptyView emptyView;
    private ProgressBar progressBar;
    /**
     * Holds the wrapped fullscreen view while the chrome client shows one and is null otherwise;
     * onBackPressed checks it first.
     */
    private View customView;
    private boolean viewReady;
    /**
     * Set in onCreate from the arguments; checkUrlStatus and the handler both use it.
     */
    private String url;
    private String title;

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every link in this same WebView; returning true tells it the load has been
            // handled.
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
            // Any exception from these view updates is swallowed, and the super call still runs.
            try {
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                if(webView != null)
                    webView.setVisibility(View.VISIBLE);
                // Network images, blocked in setupWebView, are allowed once a page has finished.
                view.getSettings().setBlockNetworkImage(false);
            } catch(Exception e) {

            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Hides the page and shows the empty view, whose refresh button calls startLoading
            // again.
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient () {
        // Non-null while a custom view is shown; calling it tells the WebView the view has gone.
        private CustomViewCallback customViewCallback = null;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A request that comes while a custom view is showing ends the current one through its
            // callback and does not show the new view.
            if(customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            } else {
                enterCustomView(view, callback);
            }
        }

        private void enterCustomView(View view, CustomViewCallback callback) {
            getSherlockActivity().getSupportActionBar().hide();
            // The custom view takes the WebView's place in the same parent, so that
            // onHideCustomView can swap them back.
            ViewGroup parent = (ViewGroup)webView.getParent();
            parent.removeView(webView);
            view = wrapCustomView(view);
            parent.addView(view);
            customView = view;
            customViewCallback = callback;
            // Forces landscape and fullscreen for the custom view; onHideCustomView returns to
            // portrait and clears the flag.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        private View wrapCustomView(View view) {
            FrameLayout container = new FrameLayout(getActivity());
            container.setBackgroundResource(android.R.color.black);
            container.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(view);
            container.setPadding(0, 0, 0, 0);
            // A centered spinner sits over the custom view and hides itself after 25 * 1000 =
            // 25000 ms.
            final ProgressBar spinner = new ProgressBar(getActivity());
            spinner.setIndeterminateDrawable(getActivity().getResources()
                    .getDrawable(R.anim.progress_drawable_animation));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            spinner.setLayoutParams(params);
            container.addView(spinner);
            spinner.postDelayed(new Runnable() {
                public void run() {
                    spinner.setVisibility(View.GONE);
                }
            }, 25 * 1000);
            return container;
        }

        @Override
        public void onHideCustomView() {
            // Does nothing when no custom view is showing; the WebView is put back only if the
            // custom view still has a parent.
            if (customView != null) {
                if(customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                ViewGroup parent = (ViewGroup)customView.getParent();
                if(parent != null) {
                    parent.removeView(customView);
                    parent.addView(webView);
                }
                customView = null;
                getSherlockActivity().getSupportActionBar().show();
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    };

    /**
     * msg.what carries the status code from requestPageStatus: 200 loads url, and any other code,
     * including -1 from a failed check, shows the empty view. Messages that arrive after the
     * activity is gone or finishing are dropped, and exceptions are swallowed.
     */
    private Handler urlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    if (msg.what != HttpStatus.SC_OK){
                        progressBar.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                    } else {
                        webView.loadUrl(url);
                    }
                }
            } catch(Exception e) {

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the activity's window from this point.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getArguments is used without a null check, so the fragment must be given arguments.
        if(getArguments().containsKey("search_web_url")){
            url = getArguments().getString("search_web_url");
        }
        // An id overrides any search URL: id 42 makes the movieid parameter 42, and for a
        // logged-in user that address is wrapped in the login jump address with the user's
        // jumpKey. The title is set only in this branch.
        if(getArguments().containsKey("id")){
            url = String.format("http://m.vip.streaming.example/play.html?movieid=%s&fref=android", getArguments().getInt("id"));
            if(UserManager.getInstance().isLoggedIn()) {
                url = String.format("http://login.streaming.example/jump/?jump_key=%s&u1=%s",UserManager.getInstance().getUser().jumpKey, url);
            }
            title = getArguments().getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupWebView needs the view inflated in onCreateView, and it starts the first load
        // itself.
        setupWebView();
        viewReady = true;
    }

    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        super.onPause();
        // WebView.onPause and onResume exist only from API 11, hence the version checks.
        if (Build.VERSION.SDK_INT >= 11)
            webView.onPause();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        // For a search URL the title was never set, so it is null here.
        setTitle(title,true);
        if (Build.VERSION.SDK_INT >= 11)
            webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        viewReady = false;
        // Stops any load before the view goes away; the WebView itself is destroyed later, in
        // onDestroy.
        webView.stopLoading();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if(webView != null) {
            webView.destroy();
            webView = null;
        }
        // Deletes the app's WebView database files once the view is destroyed.
        getActivity().getApplicationContext().deleteDatabase("webview.db");
        getActivity().getApplicationContext().deleteDatabase("webviewCache.db");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        // Item id 102 reloads the page; other items go to the base class.
        case 102:
            webView.reload();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        progressBar = (ProgressBar)getView().findViewById(R.id.loading);
        Drawable spinner = getResources().getDrawable(R.anim.progress_drawable_animation);
        progressBar.setIndeterminateDrawable(spinner);
        webView = (AdvancedWebView) getView().findViewById(R.id.webView);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);

        // Hardware layers exist only from API 11.
        if (Build.VERSION.SDK_INT > 10){
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= 8)
            webView.getSettings().setPluginState(PluginState.ON);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Pages always come from the network, and images stay blocked until onPageFinished lifts
        // the block.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setRenderPriority(RenderPriority.HIGH);
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Turns off file access for pages in this view.
        webView.getSettings().setAllowFileAccess(false);
        webView.requestFocus(View.FOCUS_DOWN);

        emptyView = (CommonEmptyView)getView().findViewById(R.id.web_fragment_emptyView);
        // The empty view starts hidden, and its refresh button reruns the status check and load.
        emptyView.setVisibility(View.GONE);
        emptyView.showEmptyNotice();
        emptyView.showRefreshButton();
        emptyView.setRefreshBtnOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startLoading();
            }
        });
        // The first load starts as soon as the view is set up.
        startLoading();
    }

    @Override
    public void onBackPressed() {
        // A shown custom view is closed first, then the page history is walked, and only with no
        // history left does the activity finish.
        if(customView != null) {
            chromeClient.onHideCustomView();
        } else if(webView != null && webView.canGoBack()){
            webView.goBack();
        } else {
            getActivity().finish();
        }
    }

    private void startLoading() {
        // Shows the spinner while the status check runs; the handler hides it on a failed status,
        // and onPageFinished hides it after a load.
        progressBar.setVisibility(View.VISIBLE);
        requestPageStatus();
    }

    // checks the page on a worker thread and loads it only if it answers 200
    private void requestPageStatus(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Makes the blocking network call off the main thread; the result goes back
                // through urlHandler.
                Message m = new Message();
                int status = checkUrlStatus(url);
                m.what = status;
                urlHandler.sendMessage(m);
            }
        }).start();
    }

    private int checkUrlStatus(String url_path) {
        // -1 means no answer: a null or malformed url, or a failed connection, is caught and
        // logged, and -1 is returned.
        int code = -1;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(url_path);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // Any HTTP answer, 404 or 500 for example, is returned as it is and then rejected by
            // the handler.
            code = conn.getResponseCode();
        } catch (Exception e) {
            Log2.debug(e.toString());
        }
        return code;
    }
}
