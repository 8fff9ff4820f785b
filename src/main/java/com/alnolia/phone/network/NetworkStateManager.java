/*
 * Singleton that gates playback and downloads on the current network, mainly asking the user
 * before mobile data is used. Requests come at two priorities, each with its own slot of play and
 * exit callback sets, a dialog reference and a showing flag. A request either posts its play
 * callback to the handler at once, or stores both callbacks and shows a dialog whose buttons post
 * the stored callbacks and then clear the slot. It also answers connectivity queries and shows
 * disconnect and no-network dialogs. The handler is created with the instance, so the first
 * getInstance or init must run on a thread with a Looper.
 */
package com.alnolia.phone.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.region.RegionChecker;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class NetworkStateManager {

    /**
     * Selects the primary slot, which is gated by the mobile-play preference or the mobileAllowed
     * override.
     */
    public static final int PRIORITY_PRIMARY = 0;
    /**
     * Selects the secondary slot, which is gated only by the mobile-download preference.
     */
    public static final int PRIORITY_SECONDARY = 1;
    /**
     * Created lazily by getInstance, replaced by init and set to null by destroy.
     */
    private static NetworkStateManager instance = null;
    /**
     * Window type of a dialog raised without an Activity; from Oreo on TYPE_SYSTEM_ALERT is refused
     * and TYPE_APPLICATION_OVERLAY takes its place.
     */
    private static final int ALERT_WINDOW_TYPE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    /**
     * Callbacks are posted rather than run inside the click. The slot is then cleared and its
     * dialog reference dropped. Each store clears its set first, so each set holds at most one
     * callback.
     */
    private final DialogInterface.OnClickListener onPrimaryContinueListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            for (Runnable callback : primaryPlayCallbacks) {
                handler.post(callback);
            }
            clearPrimaryCallbacks();
        }
    };
    /**
     * Same flow as the continue button, but runs the stored exit callbacks.
     */
    private final DialogInterface.OnClickListener onPrimaryExitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            for (Runnable callback : primaryExitCallbacks) {
                handler.post(callback);
            }
            clearPrimaryCallbacks();
        }
    };
    /**
     * Whatever way the dialog is dismissed, the stored callbacks are dropped unrun unless a button
     * listener has already posted them.
     */
    private DialogInterface.OnDismissListener onPrimaryDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        	primaryDialogShowing = false;
            clearPrimaryCallbacks();
        }
    };
    /**
     * Secondary counterpart of the primary continue listener, using the secondary sets.
     */
    private final DialogInterface.OnClickListener onSecondaryContinueListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            for (Runnable callback : secondaryPlayCallbacks) {
                handler.post(callback);
            }
            clearSecondaryCallbacks();
        }
    };
    /**
     * Posts the secondary exit callbacks, then empties the slot.
     */
    private final DialogInterface.OnClickListener onSecondaryExitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            for (Runnable callback : secondaryExitCallbacks) {
                handler.post(callback);
            }
            clearSecondaryCallbacks();
        }
    };
    /**
     * Resets the secondary flag and drops any callbacks that were not yet posted.
     */
    private DialogInterface.OnDismissListener onSecondaryDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        	secondaryDialogShowing = false;
            clearSecondaryCallbacks();
        }
    };
    /**
     * Consuming the back key, together with setCanceledOnTouchOutside(false), leaves the two
     * buttons as the only way out of a gating dialog. Other keys return false and get normal
     * handling.
     */
    private DialogInterface.OnKeyListener onBackKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
			
			return false;
		}
	};
    /**
     * Set true when a gating dialog is shown, and false only in the matching dismiss listener.
     */
    private boolean primaryDialogShowing = false;
    private boolean secondaryDialogShowing = false;
    /**
     * Non-null while the no-network dialog exists; this keeps it to a single instance.
     */
    private AlertDialog noNetworkDialog = null;
    private SettingDialog primaryDialog = null;
    private SettingDialog secondaryDialog;
    private SettingDialog disconnectDialog;
    /**
     * Session override consulted by the primary checks and by shouldShowMobileWarning; the
     * secondary branches ignore it.
     */
    private boolean mobileAllowed = false;
    private Set<Runnable> primaryPlayCallbacks = new HashSet<Runnable>();
    private Set<Runnable> primaryExitCallbacks = new HashSet<Runnable>();
    private Set<Runnable> secondaryPlayCallbacks = new HashSet<Runnable>();
    private Set<Runnable> secondaryExitCallbacks = new HashSet<Runnable>();
    /**
     * All callbacks go through this handler, so they run later on its looper's thread and never
     * inside the caller's stack.
     */
    private Handler handler;

    public static void init() {
        // Replaces the instance without removing messages from the old handler, so callbacks it
        // already posted still run.
        instance = new NetworkStateManager();
    }

    public static void destroy() {
        if (instance != null && instance.handler != null) {
            // Drops callbacks that were posted but have not run yet, so they never fire after
            // destroy.
            instance.handler.removeCallbacksAndMessages(null);
        }
        instance = null;
    }

    public static NetworkStateManager getInstance() {
        if (instance == null) {
            // Recreated on demand after destroy, so callers always get an instance; isDestroyed
            // tells the two states apart.
            instance = new NetworkStateManager();
        }
        return instance;
    }

    public static boolean isDestroyed() {
        return (instance == null);
    }

    public void setMobileAllowed(boolean allow) {
        mobileAllowed = allow;
    }

    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) PhoneKankanApplication.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Counts a connecting Wi-Fi link as connected.
        return info.isConnectedOrConnecting();
    }

    public static String getWifiIpAddress(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = manager.isWifiEnabled();
        if (wifiEnabled) {
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                int ipAddress = info.getIpAddress();
                // getIpAddress packs the first octet in the low byte, so 0x0101A8C0 prints as
                // 192.168.1.1. Locale.US keeps the digits ASCII.
                return String.format(Locale.US,
                        "%d.%d.%d.%d",
                        (ipAddress & 0xff),
                        (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff),
                        (ipAddress >> 24 & 0xff));
            }
        }
        // Null when Wi-Fi is disabled or no connection info is available.
        return null;
    }

    /**
     * Off mobile data the play callback is posted at once. On mobile data the dialog is shown
     * whenever the preference and override do not allow mobile use.
     */
    public void checkNetworkForPlay(final Context context, final int priority, final Runnable playCallback, final Runnable exitCallback) {


        // 根据国家地区判断
        if (RegionChecker.getInstance().isOutOfServiceRegion()) {
            // Out of region, only the exit callback is posted and a toast shown; nothing is stored
            // and no dialog appears.
            if (exitCallback != null) {
                handler.post(exitCallback);
            }
            Toast.makeText(context, "尚未在您所在的国家或地区提供点播服务！", Toast.LENGTH_LONG).show();
            return;
        }

        if (priority == PRIORITY_PRIMARY) {
            // A new primary request while the primary dialog is showing is ignored completely, so
            // the first request's callbacks stay in place.
            if (primaryDialog == null || !primaryDialog.isShowing()) {
                // Play goes ahead at once when the device is not on mobile data, the preference
                // allows mobile play, or the session override is set.
                if (!isMobileConnected() || AppPrefs.getInstance().isMobilePlay() || mobileAllowed) {
                    if (playCallback != null) {
                        primaryPlayCallbacks.clear();
                        primaryPlayCallbacks.add(playCallback);
                        // When mobile data is unused or already allowed, the callback is still
                        // stored as well as posted. It is cleared when a later dialog is
                        // dismissed, or replaced by a later request.
                        handler.post(playCallback);
                    }
                    if (exitCallback != null) {
                        primaryExitCallbacks.clear();
                        primaryExitCallbacks.add(exitCallback);
                    }
                } else {
                    // Callbacks are stored before the dialog appears so the button listeners can
                    // find them.
                    if (playCallback != null) {
                        primaryPlayCallbacks.clear();
                        primaryPlayCallbacks.add(playCallback);
                    }
                    if (exitCallback != null) {
                        primaryExitCallbacks.clear();
                        primaryExitCallbacks.add(exitCallback);
                    }
                    primaryDialog = new SettingDialog.Builder(context)
                            .setTitle("提示")
                            .setMessageResource(R.string.tips_mobile_network)
                            .setPositiveButton("继续", onPrimaryContinueListener)
                            .setNegativeButton("退出", onPrimaryExitListener)
                            .create();
                    primaryDialog.setOnDismissListener(onPrimaryDismissListener);
                    primaryDialog.setCanceledOnTouchOutside(false);
                    primaryDialog.setOnKeyListener(onBackKeyListener);
        			// A non-Activity context has no window token, so the dialog needs the overlay
        			// window type to be shown.
        			if (!(context instanceof Activity)) {
        				primaryDialog.getWindow().setType(ALERT_WINDOW_TYPE);
        			}
                    primaryDialog.show();
                    primaryDialogShowing = true;
                    Log.i("hellohello", "alert");
                }
            }
        } else if (priority == PRIORITY_SECONDARY) {
            // Connection type is not checked here, and an already showing secondary dialog does
            // not block a new one; each call replaces the stored callbacks and the dialog
            // reference.
            if (AppPrefs.getInstance().isMobileDownload()) {
                if (playCallback != null) {
                    secondaryPlayCallbacks.clear();
                    secondaryPlayCallbacks.add(playCallback);
                    handler.post(playCallback);
                }
                if (exitCallback != null) {
                    secondaryExitCallbacks.clear();
                    secondaryExitCallbacks.add(exitCallback);
                }
            } else {
                if (playCallback != null) {
                    secondaryPlayCallbacks.clear();
                    secondaryPlayCallbacks.add(playCallback);
                }
                if (exitCallback != null) {
                    secondaryExitCallbacks.clear();
                    secondaryExitCallbacks.add(exitCallback);
                }
                secondaryDialog = new SettingDialog.Builder(context)
                        .setTitle("提示")
                        .setMessageResource(R.string.tips_mobile_network)
                        .setPositiveButton("继续", onSecondaryContinueListener)
                        .setNegativeButton("退出", onSecondaryExitListener)
                        .create();
                secondaryDialog.setOnDismissListener(onSecondaryDismissListener);
                secondaryDialog.setCanceledOnTouchOutside(false);
                secondaryDialog.setOnKeyListener(onBackKeyListener);
    			if (!(context instanceof Activity)) {
    				secondaryDialog.getWindow().setType(ALERT_WINDOW_TYPE);
    			}
                secondaryDialog.show();
                secondaryDialogShowing = true;
            }
        }
    }

    /**
     * Same gating as checkNetworkForPlay with three differences: the connection type is checked
     * first, the primary slot does not skip while its dialog is showing, and the secondary dialog
     * stamps the last tip time. Off mobile data, play is posted without being stored; with no
     * network only a toast is shown and neither callback runs.
     */
    public void checkNetworkForDownload(final Context context, final int priority, final Runnable playCallback, final Runnable exitCallback) {

        // 根据国家地区判断
        if (RegionChecker.getInstance().isOutOfServiceRegion()) {
            if (exitCallback != null) {
                handler.post(exitCallback);
            }
            Toast.makeText(context, "尚未在您所在的国家或地区提供点播服务！", Toast.LENGTH_LONG).show();
            return;
        }

        if (isMobileConnected()) {


            if (priority == PRIORITY_PRIMARY) {
                if (AppPrefs.getInstance().isMobilePlay() || mobileAllowed) {
                    if (playCallback != null) {
                        primaryPlayCallbacks.clear();
                        primaryPlayCallbacks.add(playCallback);
                        handler.post(playCallback);
                    }
                    if (exitCallback != null) {
                        primaryExitCallbacks.clear();
                        primaryExitCallbacks.add(exitCallback);
                    }
                } else {
                    if (playCallback != null) {
                        primaryPlayCallbacks.clear();
                        primaryPlayCallbacks.add(playCallback);
                    }
                    if (exitCallback != null) {
                        primaryExitCallbacks.clear();
                        primaryExitCallbacks.add(exitCallback);
                    }
                    primaryDialog = new SettingDialog.Builder(context)
                            .setTitle("提示")
                            .setMessageResource(R.string.tips_mobile_network)
                            .setPositiveButton("继续", onPrimaryContinueListener)
                            .setNegativeButton("退出", onPrimaryExitListener)
                            .create();
                    primaryDialog.setOnDismissListener(onPrimaryDismissListener);
                    primaryDialog.setCanceledOnTouchOutside(false);
                    primaryDialog.setOnKeyListener(onBackKeyListener);
        			if (!(context instanceof Activity)) {
        				primaryDialog.getWindow().setType(ALERT_WINDOW_TYPE);
        			}
                    primaryDialog.show();
                    primaryDialogShowing = true;
                }
            } else if (priority == PRIORITY_SECONDARY) {
                if (AppPrefs.getInstance().isMobileDownload()) {
                    if (playCallback != null) {
                        secondaryPlayCallbacks.clear();
                        secondaryPlayCallbacks.add(playCallback);
                        handler.post(playCallback);
                    }
                    if (exitCallback != null) {
                        secondaryExitCallbacks.clear();
                        secondaryExitCallbacks.add(exitCallback);
                    }
                } else {
                    if (playCallback != null) {
                        secondaryPlayCallbacks.clear();
                        secondaryPlayCallbacks.add(playCallback);
                    }
                    if (exitCallback != null) {
                        secondaryExitCallbacks.clear();
                        secondaryExitCallbacks.add(exitCallback);
                    }
                    // NetworkMonitor reads this stamp and ignores broadcasts for 4 seconds after
                    // it.
                    AppPrefs.getInstance().setLastNetworkTipTime(System.currentTimeMillis());
                    secondaryDialog = new SettingDialog.Builder(context)
                            .setTitle("提示")
                            .setMessageResource(R.string.tips_mobile_network)
                            .setPositiveButton("继续", onSecondaryContinueListener)
                            .setNegativeButton("退出", onSecondaryExitListener)
                            .create();
                    secondaryDialog.setOnDismissListener(onSecondaryDismissListener);
                    secondaryDialog.setCanceledOnTouchOutside(false);
                    secondaryDialog.setOnKeyListener(onBackKeyListener);
        			if (!(context instanceof Activity)) {
        				secondaryDialog.getWindow().setType(ALERT_WINDOW_TYPE);
        			}
                    secondaryDialog.show();
                    secondaryDialogShowing = true;
                }
            } else if (playCallback != null) {
                handler.post(playCallback);
            }
        } else if (!isNetworkAvailable()) { // 无网络
            // Neither callback runs here, so the caller gets no signal besides the toast.
            Toast.makeText(context, "无网络", Toast.LENGTH_SHORT).show();
        } else {
            if (playCallback != null) {
                handler.post(playCallback);
            }
        }
    }

    /**
     * Follows checkNetworkForDownload, except that no network also posts failureCallback. On
     * mobile data, a priority other than the two constants does nothing at all.
     */
    public void checkNetworkWithFailure(final Context context, final int priority, final Runnable playCallback, final Runnable exitCallback, final Runnable failureCallback) {

        // 根据国家地区判断
        if (RegionChecker.getInstance().isOutOfServiceRegion()) {
            if (exitCallback != null) {
                handler.post(exitCallback);
            }
            Toast.makeText(context, "尚未在您所在的国家或地区提供点播服务！", Toast.LENGTH_LONG).show();
            return;
        }

        if (isMobileConnected()) {


            if (priority == PRIORITY_PRIMARY) {
                if (AppPrefs.getInstance().isMobilePlay() || mobileAllowed) {
                    if (playCallback != null) {
                        primaryPlayCallbacks.clear();
                        primaryPlayCallbacks.add(playCallback);
                        handler.post(playCallback);
                    }
                    if (exitCallback != null) {
                        primaryExitCallbacks.clear();
                        primaryExitCallbacks.add(exitCallback);
                    }
                } else {
                    if (playCallback != null) {
                        primaryPlayCallbacks.clear();
                        primaryPlayCallbacks.add(playCallback);
                    }
                    if (exitCallback != null) {
                        primaryExitCallbacks.clear();
                        primaryExitCallbacks.add(exitCallback);
                    }
                    primaryDialog = new SettingDialog.Builder(context)
                            .setTitle("提示")
                            .setMessageResource(R.string.tips_mobile_network)
                            .setPositiveButton("继续", onPrimaryContinueListener)
                            .setNegativeButton("退出", onPrimaryExitListener)
                            .create();
                    primaryDialog.setOnDismissListener(onPrimaryDismissListener);
                    primaryDialog.setCanceledOnTouchOutside(false);
                    primaryDialog.setOnKeyListener(onBackKeyListener);
        			if (!(context instanceof Activity)) {
        				primaryDialog.getWindow().setType(ALERT_WINDOW_TYPE);
        			}
                    primaryDialog.show();
                    primaryDialogShowing = true;
                }
            } else if (priority == PRIORITY_SECONDARY) {
                if (AppPrefs.getInstance().isMobileDownload()) {
                    if (playCallback != null) {
                        secondaryPlayCallbacks.clear();
                        secondaryPlayCallbacks.add(playCallback);
                        handler.post(playCallback);
                    }
                    if (exitCallback != null) {
                        secondaryExitCallbacks.clear();
                        secondaryExitCallbacks.add(exitCallback);
                    }
                } else {
                    if (playCallback != null) {
                        secondaryPlayCallbacks.clear();
                        secondaryPlayCallbacks.add(playCallback);
                    }
                    if (exitCallback != null) {
                        secondaryExitCallbacks.clear();
                        secondaryExitCallbacks.add(exitCallback);
                    }
                    AppPrefs.getInstance().setLastNetworkTipTime(System.currentTimeMillis());
                    secondaryDialog = new SettingDialog.Builder(context)
                            .setTitle("提示")
                            .setMessageResource(R.string.tips_mobile_network)
                            .setPositiveButton("继续", onSecondaryContinueListener)
                            .setNegativeButton("退出", onSecondaryExitListener)
                            .create();
                    secondaryDialog.setOnDismissListener(onSecondaryDismissListener);
                    secondaryDialog.setCanceledOnTouchOutside(false);
                    secondaryDialog.setOnKeyListener(onBackKeyListener);
        			if (!(context instanceof Activity)) {
        				secondaryDialog.getWindow().setType(ALERT_WINDOW_TYPE);
        			}
                    secondaryDialog.show();
                    secondaryDialogShowing = true;
                }
            }
        } else if (!isNetworkAvailable()) { // 无网络
            Toast.makeText(context, "无网络", Toast.LENGTH_SHORT).show();
            // failureCallback is the only callback reached when there is no network; it is never
            // stored in a slot.
            if (failureCallback != null) {
                handler.post(failureCallback);
            }
        } else {
            if (playCallback != null) {
                handler.post(playCallback);
            }
        }
    }

    public void checkNetwork(final Context context, final int priority, final Runnable runnable) {
        // No exit callback is given, so choosing exit in the dialog only clears the slot.
        checkNetworkForDownload(context, priority, runnable, null);
    }

    public boolean shouldShowMobileWarning() {
        // True exactly when the primary branch of checkNetworkForDownload would show a dialog
        // instead of posting play.
        if (isMobileConnected() && !AppPrefs.getInstance().isMobilePlay() && !mobileAllowed) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isMobileUnconfirmed() {
        // Unlike shouldShowMobileWarning, the session override is ignored here.
        return isMobileConnected() && !AppPrefs.getInstance().isMobilePlay();
    }

    public boolean isNetworkAvailable() {
        // Stays false for a null manager, no active network or any thrown exception; an exception
        // is also reported as an analytics event when a context exists.
        boolean isNetworkAvailable = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) PhoneKankanApplication.appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                isNetworkAvailable = false;
            } else if (connMgr.getActiveNetworkInfo() == null) {
                isNetworkAvailable = false;
            } else {
                isNetworkAvailable = connMgr.getActiveNetworkInfo().isAvailable();
            }
        } catch (Exception e) {
            if (PhoneKankanApplication.appContext != null) {
                MobclickAgent.onEvent(PhoneKankanApplication.appContext, "isNetworkAvailableException");
            }
        }
        return isNetworkAvailable;
    }

    public boolean isMobileConnected() {
        ConnectivityManager manager = (ConnectivityManager) PhoneKankanApplication.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network counts, so when Wi-Fi is active this returns false even if
        // mobile data is also up.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return info.isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    private NetworkStateManager() {
        // Handler() binds to the constructing thread's Looper and throws if that thread has none.
        handler = new Handler();
    }

    private void clearPrimaryCallbacks() {
        primaryPlayCallbacks.clear();
        primaryExitCallbacks.clear();
        // Setting the reference to null lets the guard in checkNetworkForPlay accept the next
        // primary request.
        primaryDialog = null;
    }

    private void clearSecondaryCallbacks() {
        secondaryPlayCallbacks.clear();
        secondaryExitCallbacks.clear();
        secondaryDialog = null;
    }

	public boolean isPrimaryDialogShowing() {
		return primaryDialogShowing;
	}

	public boolean isSecondaryDialogShowing() {
		return secondaryDialogShowing;
	}

	/**
	 * Button handling is left entirely to the caller's listeners. setCancelable(false) blocks the
	 * back key and outside taps. The field is never set to null, but the isShowing check lets a
	 * new dialog appear once the previous one has closed.
	 */
	public void showDisconnectDialog(final Context context, final DialogInterface.OnClickListener positive, final DialogInterface.OnClickListener negative){
		
		if (disconnectDialog == null || !disconnectDialog.isShowing()) {
			SettingDialog dialog = new SettingDialog.Builder(context)
					.setTitle("提示")
					.setMessage("网络已断开，连接网络后请点击“继续”播放")
					.setMessageGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)
					.setPositiveButton("继续", positive)
					.setNegativeButton("退出", negative)
					.create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			if (!(context instanceof Activity)) {
				dialog.getWindow().setType(ALERT_WINDOW_TYPE);
			}
			dialog.show();
			disconnectDialog = dialog;
		}
	}
	
	
	public void showNoNetworkDialog(final Context context) {
		// At most one dialog exists at a time. The field is reset by the two buttons and whenever
		// the dialog is dismissed in any other way.
		if (noNetworkDialog == null) {

			noNetworkDialog = new AlertDialog.Builder(context)
					.setTitle(R.string.tip)
					.setMessage(R.string.tops_no_network)
					.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
								// The dialog is dismissed before the settings screen opens. Any
								// exception is printed and swallowed, and finally still resets the
								// field.
								context.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								noNetworkDialog = null;
							}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Cancel only dismisses; the field is reset even if dismiss
								// throws.
								noNetworkDialog = null;
							}
						}
					}).create();

			noNetworkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The identity check stops a late dismissal of an older dialog from clearing
					// the reference to a newer one.
					if (noNetworkDialog == dialog) {
						noNetworkDialog = null;
					}
				}
			});
			noNetworkDialog.show();
		}
	}
	
}
