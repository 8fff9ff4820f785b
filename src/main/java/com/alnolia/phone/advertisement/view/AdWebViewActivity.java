/*
 * Shows an advertisement's click-through page in a WebView, reports the click once through
 * AdStatisticsService, and lets the page drive some native behaviour. onCreate reads the
 * Advertisement and item index from the launching Intent and derives the page URL. initWebView
 * then configures the WebView, clears cookies and calls loadAdPage. The WebViewClient switches
 * between the WebView and CommonEmptyView on load success or error and sends the click statistic
 * on the first page start. The PlayCallback bridge opens DetailActivity, and MyWebChromeClient
 * moves video views into contentParent for landscape full screen and acts on specially formatted
 * alerts.
 */
package com.alnolia.phone.advertisement.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.advertisement.util.DownloadAdvertisementTask.REQEUST_TYPE;
import com.alnolia.phone.advertisement.util.AdHttpSender;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.recommed.util.DeviceHelperInterface;
import com.alnolia.phone.widget.AdvancedWebView;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AdWebViewActivity extends KankanActivity {
	private boolean created;

	private AdvancedWebView webView;
	private CommonEmptyView emptyView;

	private Advertisement advertisement;

	/**
	 * Set by onReceivedError and cleared only by loadAdPage, so after a failed load the later
	 * onPageFinished keeps the error view showing.
	 */
	protected boolean loadError = false;

	TextView titleView;

	/**
	 * Stays empty when the Intent has no extras or the item's sdkType is 4; loadAdPage then shows
	 * the empty notice with a refresh button instead of loading.
	 */
	public String url = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.fragment_web);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The extra key is spelled advertisment here, and the Intent that starts this activity
			// must use the same spelling.
			advertisement = (Advertisement) bundle.getSerializable("advertisment");
			currentAdIndex = bundle.getInt("current_ad_index");
			if (advertisement == null) {
				this.finish();
			} else {
				// items is indexed directly with current_ad_index, which is 0 when absent; for
				// sdkType 4 the click link is not used, and for other types its static macros are
				// replaced before loading.
				if (advertisement.items[currentAdIndex].sdkType != 4) {
					url = advertisement.items[currentAdIndex].clickLink;
					url = AdHttpSender.replaceStaticMacros(url);
				}
			}
		}
		initWebView();
	  created = true;
	  // First child of the content frame, the root of fragment_web; MyWebChromeClient empties and
	  // refills it when entering or leaving full screen.
	  contentParent = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
    deviceHelper = new DeviceHelperInterface(this);
	}

	public void initActionBar() {
		View view = View.inflate(this, R.layout.home_action_bar_layout, null);
		((ImageView) view.findViewById(R.id.action_bar_back))
				.setVisibility(View.VISIBLE);
		view.findViewById(R.id.action_bar_logo).setVisibility(View.GONE);
		titleView = (TextView) view.findViewById(R.id.action_bar_title);
		// The view covering the logo forwards taps as a synthetic android.R.id.home item, so logo
		// taps take the same onOptionsItemSelected path as the home button.
		view.findViewById(R.id.action_bar_logo_layout_cover)
				.setOnClickListener(new View.OnClickListener() {

					MenuItem mLogoNavItem = new ActionMenuItem(
							AdWebViewActivity.this, 0, android.R.id.home, 0, 0, "");

					@Override
					public void onClick(View v) {
						onOptionsItemSelected(mLogoNavItem);
					}
				});
		titleView.setVisibility(View.VISIBLE);
		titleView.setBackgroundResource(android.R.color.transparent);
		ActionBar ab = getSupportActionBar();
		ab.setCustomView(view);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		emptyView = (CommonEmptyView) findViewById(R.id.web_fragment_emptyView);
		emptyView.setTopText(R.string.net_error_top_empty_notice);
		emptyView.setBottomText(R.string.net_error_bottom_empty_notice);
		emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				emptyView.showLoadingPage();
				emptyView.hideRefreshButton();
				loadAdPage();
			}
		});

		webView = (AdvancedWebView) findViewById(R.id.webView);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);
    // The bridge is present for the first load; shouldOverrideUrlLoading adds or removes it again
    // on each later navigation, depending on the target host.
    webView.addJavascriptInterface(new PlayCallback(), "PlayCallback");
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		webView.setDownloadListener(downloadListener);
		// Cookies are cleared before the first loadAdPage, so the ad page starts with an empty
		// cookie store.
		clearCookies(this);
		loadAdPage();
	}

	private MyWebChromeClient chromeClient = new MyWebChromeClient();
	
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
      try {
        // Guards against callbacks that arrive after onDestroy has set webView to null.
        if(webView != null && emptyView != null) {
          if(loadError) {
            webView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showEmptyNotice();
            emptyView.showRefreshButton();
          }else {
            webView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
          }
          final WebView webview = view;
          // Ask the page to start playback now and once more after a delay
          final Runnable play = new Runnable() {
            @Override
            public void run() {
              try {
                // The page-side try makes this a no-op on pages with no autoplay function; the
                // delayed copy runs the same call again 3000 ms later.
                webview.loadUrl("javascript:try{autoplay();}catch(e){}");
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
          };
          play.run();
          webview.postDelayed(new Runnable() {
            @Override
            public void run() {
              play.run();
            }
          }, 3000);
        }
      } catch (Exception ex) {  }
    }

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
      try {
        if(webView != null && emptyView != null) {
          // Recorded so the onPageFinished that follows keeps the error view instead of showing
          // the WebView.
          loadError = true;
          webView.setVisibility(View.GONE);
          emptyView.setVisibility(View.VISIBLE);
          emptyView.showEmptyNotice();
          emptyView.showRefreshButton();
        }
      }catch (Exception ex){ }
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The bridge is reachable only while navigating within the ad page's host and is
			// removed for any other host. Every URL is loaded in this same WebView, and returning
			// true stops the default handling.
			if (isAdHost(url)) {
				view.addJavascriptInterface(new PlayCallback(), "PlayCallback");
			} else {
				view.removeJavascriptInterface("PlayCallback");
			}
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			setTitle(view.getTitle());
			titleView.setText(view.getTitle());

			// clickReported becomes true after the first page start whether or not a statistic was
			// sent, so redirects and later navigations never send a second CLICK.
			if(!clickReported && advertisement != null) {
                AdStatisticsService.sendAdStatisticsRequest(REQEUST_TYPE.CLICK, advertisement, currentAdIndex);
			}
			clickReported = true;
		}
	};

	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent,
		                            String contentDisposition, String mimetype, long contentLength) {
			// Downloads go to DeviceHelperInterface.downApp rather than being handled by the
			// WebView.
			deviceHelper.downApp(url);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back is always consumed: it leaves full screen when a video is shown and otherwise goes
    // through onBackPressed; other keys keep the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (fullScreen) {
        chromeClient.onHideCustomView();
      } else {
        onBackPressed();
      }
    } else {
      return super.onKeyDown(keyCode, event);
    }
    return true;
  }
	
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView's onPause is looked up by name at runtime; a missing or failing method is
		// only printed, so the activity's own pause still completes.
		invokeNoArgMethod(webView, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();

		invokeNoArgMethod(webView, "onResume");
	}

	private boolean isAdHost(String target) {
		// Hosts are compared ignoring case, so a target that differs only in capitalisation still
		// matches; an empty url or a target without a host yields null, and the result is false.
		String adHost = Uri.parse(url).getHost();
		return adHost != null && target != null && adHost.equalsIgnoreCase(Uri.parse(target).getHost());
	}

	private void loadAdPage() {
		// Reset before every attempt, including retries from the refresh button, so a success
		// after an earlier error shows the page.
		loadError = false;
		if (TextUtils.isEmpty(url)) {
			webView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptyView.showEmptyNotice();
			emptyView.showRefreshButton();
		} else {
			// The WebView stays hidden behind the loading view until onPageFinished makes it
			// visible.
			webView.setVisibility(View.GONE);
			webView.loadUrl(url);
			emptyView.setVisibility(View.VISIBLE);
			emptyView.showLoadingPage();
		}
	}
	
	private void clearCookies(Context context) {
		// createInstance must come before CookieSyncManager.getInstance below; sync then writes
		// the cookie removals to storage.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.setAcceptCookie(true);
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();

		CookieSyncManager.getInstance().sync();
	}

	private int currentAdIndex = 0;

	private boolean clickReported = false;

  private View customView;

  private ViewGroup contentParent;

  private boolean fullScreen;

  private DeviceHelperInterface deviceHelper;

  @Override
	public void onBackPressed() {
    if (fullScreen) {
      chromeClient.onHideCustomView();
    } else {
      if (webView != null && webView.canGoBack()) {
        webView.goBack();
      } else {
        finish();
      }
    }
	}

	private void invokeNoArgMethod(Object obj, String method) {
		if (obj != null && !TextUtils.isEmpty(method)) {
			try {
				Method m = obj.getClass().getMethod(method);
				m.invoke(obj);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onDestroy() {
    // The WebView is detached from its parent before destroy, and the field is set to null so late
    // client callbacks skip their view updates.
    if(webView != null) {
      if(webView.getParent() != null) {
        ((ViewGroup)webView.getParent()).removeView(webView);
      }
      webView.removeAllViews();
      webView.destroy();
      webView = null;
    }
    // Deletes the application databases with these WebView names when the activity ends.
    getApplicationContext().deleteDatabase("webview.db");
    getApplicationContext().deleteDatabase("webviewCache.db");
		super.onDestroy();
	}

  /**
   * Exposed to page script under the name PlayCallback; JavascriptInterface methods are called on
   * a thread other than the UI thread.
   */
  class PlayCallback {

    @JavascriptInterface
    public void callback(String id, String type, String title, String productId, String shareWord) {
      try {
        // An empty type or productId becomes 0, but id has no default: an empty or non-numeric id
        // throws, the catch prints it, and no activity starts. Example: callback("12", "", t, "7",
        // w) opens DetailActivity with id 12, type 0 and productId 7.
        int typeValue = !type.equals("")? Integer.valueOf(type):0;
        int productIdValue = !productId.equals("")?Integer.valueOf(productId):0;
        Intent intent = new Intent(AdWebViewActivity.this, DetailActivity.class);
        Bundle args = new Bundle();
        args.putInt("id", Integer.valueOf(id));
        args.putInt("type", typeValue);
        args.putString("title", title);
        args.putInt("productId", productIdValue);
        args.putBoolean("isFromTopic", true);
        args.putString("shareWord", shareWord);
        intent.putExtras(args);
        startActivity(intent);
      }catch(Exception ex) {
        ex.printStackTrace();
      }
    }

  }
	
	private class MyWebChromeClient extends WebChromeClient {
	    /**
	     * enterFullScreen sets both fields: the page's full-screen video view and the WebView
	     * callback that must be told when that view is hidden.
	     */
	    private View mView = null;
	    private CustomViewCallback mCallback = null;		

	    @Override
	    public void onShowCustomView(View view, CustomViewCallback callback) {
	    	enterFullScreen(view, callback);
	    }
	    
	    @Override
	    public void onHideCustomView() {
	    	exitFullScreen();
	    }

    /**
     * Puts the WebView back into the wrapper's parent and restores portrait, window flags and the
     * action bar; it works from customView, not mView.
     */
    private void hideCustomView() {
      if (customView != null) {
        if (mCallback != null) {
          mCallback.onCustomViewHidden();
          mCallback = null;
        }

        ViewGroup parent = (ViewGroup) customView.getParent();

        parent.setBackgroundResource(R.drawable.app_default_bg);
        parent.removeView(customView);
        parent.addView(webView);
        customView = null;

        getSupportActionBar().show();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
    }

    /**
     * Wraps the video in a black full-size FrameLayout and records it in customView, so
     * hideCustomView can reverse the swap.
     */
    private void showFullScreenView(View view, CustomViewCallback callback) {

      getSupportActionBar().hide();

      ViewGroup parent = (ViewGroup) webView.getParent();
      parent.setBackgroundResource(R.drawable.player_controller_bg);
      parent.removeView(webView);
      View fullParent = createFullParentView(view);
      parent.addView(fullParent);
      customView = fullParent;
      this.mCallback = callback;

      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    private View createFullParentView(View view) {
      FrameLayout layout = new FrameLayout(AdWebViewActivity.this);
      layout.setBackgroundResource(android.R.color.black);
      FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      layout.setLayoutParams(mParams);
      layout.addView(view);

      //固定位置，不用动态布局
      layout.setPadding(0, 0, 0, 0);
      return layout;
    }

	    @SuppressLint("NewApi")
		public void enterFullScreen(View mView, CustomViewCallback mCallback) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
            // If a callback is still held, this request only dismisses it and does not swap views,
            // although orientation, window flags and the action bar have already changed above.
            if (this.mCallback != null) {
                this.mCallback.onCustomViewHidden();
                this.mCallback = null;
            } else {
                // The video replaces everything in contentParent, which takes the WebView out of
                // the layout until exitFullScreen puts it back.
                contentParent.removeAllViews();
                contentParent.addView(mView); 
                contentParent.setBackgroundResource(R.drawable.player_controller_bg);
                this.mView = mView;
                this.mCallback = mCallback;
                fullScreen = true;
            }
	    }


	    @SuppressLint("NewApi")
		public void exitFullScreen(){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().show();
            contentParent.setBackgroundResource(R.drawable.app_default_bg);
            // The layout is rebuilt only when a video view was shown; the WebView is removed from
            // any current parent first, because a view can have only one parent.
            if (mView != null) {      
                contentParent.removeAllViews();
                try {
                  if(webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                  }
                  contentParent.addView(webView);
                } catch (Exception ignored) {}
                mView = null;
                if (mCallback != null) {
                    mCallback.onCustomViewHidden();
                    mCallback = null;
                }
            }
            // Cleared in every case, so the back key returns to normal navigation.
            fullScreen = false;
	    }

		@Override
public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
  boolean flag = true;
    // The page sends commands as alert text; each handled command cancels the JsResult, so no
    // dialog appears.
    if(message.equals("requestFullScreen")) {
      try {
        view.loadUrl("javascript:(function(){document.getElementsByTagName('video')[0].webkitRequestFullScreen();})()");
      }catch(Exception ex) {
        ex.printStackTrace();
      }
      result.cancel();
    }else if(message.startsWith("playerLocation")) {
      // The page reports the player's relative vertical position; simulate a tap there
      String rateStr = message.replace("playerLocation", "");
      // Example: the view's top is at 200 px on screen and its height is 1000 px. Message
      // playerLocation0.3 gives rate 0.3 and a tap at x 10, y 200 + 300 + 10 = 510. A rate of 0 or
      // below sends no tap.
      int pos[] = new int[2];
      view.getLocationOnScreen(pos);
      float rate = Float.parseFloat(rateStr);
      if(rate > 0) {
        final int x = 10;
        final int y = pos[1] + (int)(view.getHeight() * rate) + 10;
        view.post(new Runnable() {
          @Override
          public void run() {
            // A down and an up event at the same point, posted to the UI thread, make a single
            // tap.
            MotionEvent downEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
            view.dispatchTouchEvent(downEvent);
            MotionEvent upEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
            view.dispatchTouchEvent(upEvent);
          }
        });
      }
      result.cancel();
    }else {
      // Any other message gets the default alert handling.
      flag = super.onJsAlert(view, url, message, result);
    }
		return flag;
	}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// At 100 the loading view is hidden; below that it is shown again with the loading
			// page, so each new navigation brings the loading view back.
			if (newProgress == 100) {
				emptyView.setVisibility(View.GONE);
			} else {
		        if (emptyView.getVisibility() == View.GONE) {
		        	emptyView.setVisibility(View.VISIBLE);
		        }
				emptyView.showLoadingPage();
			}
		}
	}
}
