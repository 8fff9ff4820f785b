/*
 * Pushes and installs an app package on a TV over the network from a phone dialog where the user
 * types the TV's IP address. A confirmed address makes the handler run "adb connect". Success
 * starts an InstallTask. A PUSH_APK_BEGIN_ACTION message carrying update info then starts the
 * download into the app's files directory. A finished download runs "adb install -r" against the
 * TV. Every step passes through one Handler, whose message codes also serve as values of the stage
 * field; that field tells checkAdbOutput whether adb output came from connecting or installing.
 * showIpDialog must run first because it creates the views and dialog that every later step
 * updates.
 */
package com.alnolia.phone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.phone.data.UpdateInfo;
import com.alnolia.phone.task.ApkDownloadTask;
import com.alnolia.phone.task.InstallTask;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;

public class PushApkToTv {
    /**
     * Codes 1 to 4 and 123 arrive from the background tasks that share this handler.
     */
    private final static int PUSH_APK_BEGIN_ACTION 			= 1;
    private final static int PUSH_APK_DOWNLOADED_SUCCESS 	= 2;
    private final static int PUSH_APK_SIZE_UPDATE 			= 3;
    private final static int PUSH_APK_NETWORK_ERROR 		= 4;
    
    private final static int PUSH_APK_PROGRESS_UPDATE 		= 123;
    
    /**
     * These codes are 4096 and 4097. PUSH_APK_FOR_INSTALL equals PUSH_APK_DOWNLOADED_SUCCESS (2),
     * but it is only stored in stage and never sent, so the switch never mistakes it for a
     * message.
     */
    private final static int PUSH_APK_FOR_CONNECT = 1 << 12;
    private final static int PUSH_APK_CONNECT_SUCCESS = PUSH_APK_FOR_CONNECT + 1;
    
    private final static int PUSH_APK_FOR_INSTALL = 1 << 1;
    
    /**
     * Set to PUSH_APK_FOR_CONNECT before the connect command and to PUSH_APK_FOR_INSTALL before
     * the install command; it is read both on the background thread in runCommand and in
     * checkAdbOutput.
     */
    private int stage;
    /**
     * Holds the reported size divided by 1024, so a size of 2,097,152 is stored as 2048; progress
     * values are clamped to this before formatting.
     */
    private int totalSize;
    private String latestVersion;
    
    private Context context;
    private String errorTip;
    
    private EditText ipEdit;
    private String ipAddress;
    private TextView tipsText;
    private ProgressBar progressBar;
    
    private AdbCommandTask adbTask;
    private ApkDownloadTask apkTask;
    private InstallTask installTask;
    
    private UpdateInfo updateInfo;
    private Handler handler;
    private Resources resources;
    
    /**
     * Set by the cancel button, which makes handleMessage2 drop every message; the OK button
     * clears it again.
     */
    private boolean cancelled;
    private SettingDialog ipDialog = null;
    
    private NumberFormat percentFormat;
    
    public PushApkToTv(Context c) {
    	context = c;
    	// The handler holds this object only weakly, so queued task messages do not keep it alive.
    	handler = new WeakMessageHandler(this);
    	resources = c.getResources();
    	
    	// Whole percentages only, so 0.456 formats as 46% in a locale such as US English.
    	percentFormat = NumberFormat.getPercentInstance();
    	percentFormat.setMaximumFractionDigits(0);
    }
    
    private static class WeakMessageHandler extends Handler {
        private WeakReference<PushApkToTv> activityRef;

        public WeakMessageHandler(PushApkToTv r) {
            activityRef = new WeakReference<PushApkToTv>(r);
        }

        @Override
        public void handleMessage(Message msg) {
            PushApkToTv theActivity = activityRef.get();
            if (theActivity != null) {
                theActivity.handleMessage2(msg);
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void handleMessage2(Message msg) {
        // Messages still in flight after the user cancelled must not touch the dialog views.
        if (cancelled) {
            return;
        }
        switch (msg.what) {
        case PUSH_APK_SIZE_UPDATE:
            totalSize = msg.arg1 / 1024;
            break;
            
        case PUSH_APK_PROGRESS_UPDATE:
        {
            int downloadSize = msg.arg1;
			// Clamping keeps the shown percentage at or below 100%.
			if (downloadSize > totalSize) {
			    downloadSize = totalSize;
			}
        	CharSequence progressMsg = formatProgress(downloadSize);
        	tipsText.setText(" 下载进度:" + progressMsg + " 版本:" + latestVersion);
        	break;
        }
            
        case PUSH_APK_NETWORK_ERROR:
        	dismissIpDialog();
        	String errText = context.getString(R.string.push_apk_to_tv_download_failed_tips);
        	Toast.makeText(context, errText, Toast.LENGTH_LONG).show();
        	break;
            
        case PUSH_APK_BEGIN_ACTION:
        	installTask = null;
        	updateInfo = (UpdateInfo) msg.obj;
        	// Only an update of type 2 starts a download; any other type ends here with no
        	// download and no result shown, while a null update reports result 3.
        	if (updateInfo != null) {
				if (updateInfo.type == 2) {
					String latestUrl = updateInfo.latestUrl;
					latestVersion = updateInfo.latestVersion;
					downloadApk(latestUrl);
				}
        	} else {
        		showInstallResult(3);
        	}
        	break;
        	
        case PUSH_APK_DOWNLOADED_SUCCESS:
	    	apkTask = null;
	    	tipsText.setText(R.string.push_apk_to_tv_install_loading_tips);
	    	stage = PUSH_APK_FOR_INSTALL;
	    	// This path must match the file that downloadApk writes into.
	    	String apkPath = new File(context.getFilesDir(), "kankan.apk").getPath();
        	String command = String.format("adb -s %s:5555 install -r " + apkPath, ipAddress);
	    	runAdbCommand(command);
        	break;
        	
        case PUSH_APK_CONNECT_SUCCESS:
	    	tipsText.setText(R.string.push_apk_to_tv_connect_success_tips);
	    	tipsText.setVisibility(View.VISIBLE);
	    	startInstallTask();
        	break;
        
        case PUSH_APK_FOR_CONNECT:
	    	tipsText.setText(R.string.push_apk_to_tv_loading_tips);
	    	tipsText.setVisibility(View.VISIBLE);
	    	
	    	progressBar.setVisibility(View.VISIBLE);
        	// stage must be set before the command runs so that checkAdbOutput reads its output as
        	// a connect result.
        	stage = PUSH_APK_FOR_CONNECT;
        	String connectCmd = String.format("adb connect %s", ipAddress);
        	runAdbCommand(connectCmd);
        	break;
        }
    }
    
    private void dismissIpDialog() {
    	if (ipDialog != null && ipDialog.isShowing()) {
        	ipDialog.dismiss();
        }
    }
    
    /**
     * Divides as doubles and bolds the whole text, so 512 of 2048 gives a bold "25%"; the result
     * is null only if percentFormat is null.
     */
    private CharSequence formatProgress(int progress) {
		SpannableString tmp = null;
		if (percentFormat != null) {
			double percent = (double)progress/totalSize;
			tmp = new SpannableString(percentFormat.format(percent));
			tmp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
				0, tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return tmp;
		
	}
    
    private void cancelApkTask() {
    	if (apkTask != null) {
    		// Passing true lets a running download be interrupted; clearing the field stops a
    		// later cancel from acting on a finished task.
    		apkTask.cancel(true);
    		apkTask = null;
    	}
    }
    
    private void cancelInstallTask() {
    	if (installTask != null) {
    		installTask.cancel(true);
    		installTask = null;
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void downloadApk(String apkUrl) {
    	// An empty URL leaves any running download in place and starts nothing.
    	if (!TextUtils.isEmpty(apkUrl)) {
    		cancelApkTask();
    		apkTask = new ApkDownloadTask(handler, new File(context.getFilesDir(), "kankan.apk"));
    		
    		// executeOnExecutor only exists from API 11; from then on plain execute runs tasks one
    		// at a time, so the thread pool lets this task run beside the others.
    		if (Build.VERSION.SDK_INT < 11) {
    			apkTask.execute(apkUrl);
    		} else {
    			apkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkUrl);
    		}
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startInstallTask() {
    	// Only one InstallTask runs at a time; an older one is cancelled before being replaced.
    	cancelInstallTask();
    	
    	installTask = new InstallTask(handler, 1);
    	
    	if (Build.VERSION.SDK_INT < 11) {
    		installTask.execute();
    	} else {
    		installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    }
    
    /**
     * Besides returning the result, this leaves the message to show in errorTip; a blank entry is
     * checked before the address format.
     */
    private boolean validateInput(String text) {
    	if (StringUtils.isBlank(text)) {
    		errorTip = resources.getString(R.string.push_apk_to_tv_null_tips);
    		return false;
    	} else if (!isValidIp(text)) {
    		errorTip = resources.getString(R.string.push_apk_to_tv_invalid_tips);
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * @param IPStr: Ip address string
     * @return is valid
     */
	public boolean isValidIp(String IPStr) {
        IPStr = trimSpaces(IPStr);
        if (IPStr.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) {
        	String[] tmp = IPStr.split("\\.");
        	if (Integer.parseInt(tmp[0]) < 255) {
                if (Integer.parseInt(tmp[1]) < 255) {
                    if (Integer.parseInt(tmp[2]) < 255) {
                        if (Integer.parseInt(tmp[3]) < 255) {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * remove the spaces from str both side
     */
    public String trimSpaces(String strInput) {
    	while (strInput.startsWith(" ")) {
    		strInput = strInput.substring(1, strInput.length()).trim();
    	}
    	
    	while (strInput.endsWith(" ")) {
    		strInput = strInput.substring(0, strInput.length() - 1).trim();
    	}
    	
    	return strInput;
    }
    
    public void showIpDialog(final Activity activity) {
    	SettingDialog.Builder builder = new SettingDialog.Builder(activity);
    	builder.setTitle("请输入IP地址");
		
    	// progressBar, ipEdit and tipsText are assigned only here, and every handler message and
    	// result path uses them.
    	View contentView = activity.getLayoutInflater().inflate(R.layout.push_apk_to_remote_container, null);
    	progressBar = (ProgressBar) contentView.findViewById(R.id.push_loading_progress);
    	ipEdit = (EditText) contentView.findViewById(R.id.push_edit_text);
    	tipsText = (TextView) contentView.findViewById(R.id.push_tips_text);
    	builder.setContentView(contentView);
    	
    	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				cancelled = false;
				ipAddress = ipEdit.getText().toString();
				ipDialog.setKeepOpen(true);
				if (!validateInput(ipAddress)) {
					tipsText.setVisibility(View.VISIBLE);
					tipsText.setText(errorTip);
				} else {
					((SettingDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					ipEdit.setEnabled(false);
					
					handler.sendEmptyMessage(PUSH_APK_FOR_CONNECT);
				}
			}
		});
    	
    	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// After this, handleMessage2 ignores late messages. The handler is also emptied
				// and set to null, so no queued step runs.
				cancelled = true;
				hideKeyboard();
				
				cancelInstallTask();
				if (apkTask != null) {
					apkTask.release();
					apkTask = null;
				}
				
				if (handler != null) {
					handler.removeCallbacksAndMessages(null);
					handler = null;
				}
				
				cancelAdbTask();
			}
		});

    	ipDialog = builder.create();
    	// The dialog cannot be dismissed by back or an outside touch, so it closes only through
    	// its buttons or dismissIpDialog.
    	ipDialog.setCancelable(false);
    	ipDialog.setCanceledOnTouchOutside(false);
    	ipDialog.show();
    }
    
    // result: 0 installed, 1 install failed, 2 connect failed, 3 update check failed
    private void showInstallResult(int result) {
    	// The views are reset before the toast so that a new address can be tried. A result
    	// outside 0 to 3 leaves text null.
    	progressBar.setVisibility(View.GONE);
    	
    	tipsText.setVisibility(View.GONE);
    	ipEdit.setEnabled(true);
    	ipDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
		
    	String text = null;
    	if (result == 0) {
    		text = resources.getString(R.string.push_apk_to_tv_install_success_tips);
    	} else if (result == 1) {
    		text = resources.getString(R.string.push_apk_to_tv_install_failed_tips);
    	} else if (result == 2) {
    		text = resources.getString(R.string.push_apk_to_tv_connect_failed_tips);
    	} else if (result == 3) {
    		text = resources.getString(R.string.push_apk_to_tv_error_tips);
    	}
    	
    	Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    	
    	dismissIpDialog();
	}
    
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ipEdit.getWindowToken(), 0);
    }
    
	/**
	 * Runs one shell command off the UI thread and hands its output to checkAdbOutput on the UI
	 * thread.
	 */
	private class AdbCommandTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
            return runCommand(params);
		}

        @Override
        protected void onPostExecute(String result) {
            onCommandResult(result);
        }

        protected String runCommand(String... params) {
            String command = params[0];
            String result = execShellCommand(command);
           
            if (result != null && (!"".equals(result))) {
            	// After a successful install, the TV app is launched on the same background
            	// thread, before the result reaches the UI.
            	if (stage == PUSH_APK_FOR_INSTALL && result.contains("Success")) {
            		String startCmd = String.format("adb -s %s:5555 shell am start com.cyvolio.kankan.tv/com.alnolia.tv.StartupActivity", ipAddress);
            		execShellCommand(startCmd);
            	}
            }

            return result;
        }

        protected void onCommandResult(String result) {
            // A cancelled task must not act on its output.
            if (isCancelled()) {
                return;
            }
            checkAdbOutput(result);
        }

        @Override
        protected void onCancelled() {
            dismissIpDialog();
        }
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void runAdbCommand(String command) {
	    // Only one adb command runs at a time; the previous task is cancelled before a new one
	    // starts.
	    cancelAdbTask();
        adbTask = new AdbCommandTask();
        
        if (Build.VERSION.SDK_INT < 11) {
            adbTask.execute(command);
        } else {
            adbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
        }
    }

    private void cancelAdbTask() {
        if (adbTask != null) {
            adbTask.cancel(true);
            adbTask = null;
        }
    }
    
    private String execShellCommand(String command) {
    	// Passing the whole string to "sh -c" lets the shell split it, so the formatted command
    	// needs no splitting here.
    	String[] cmd = {"sh", "-c", command};
    	return AppUtils.execCommand(cmd);
    }
    
    private void checkAdbOutput(String output) {
    	// During connect, output containing neither phrase changes nothing. During install, any
    	// output without "Success" counts as failure (1).
    	if (stage == PUSH_APK_FOR_CONNECT) {
    		if (output.contains("connected to")) {
    			handler.sendEmptyMessage(PUSH_APK_CONNECT_SUCCESS);
    		} else if (output.contains("unable to connect to")) {
    			showInstallResult(2);
    		}
    	} else if (stage == PUSH_APK_FOR_INSTALL) {
	        if (output.contains("Success")) {
	        	showInstallResult(0);
	        } else {
	        	showInstallResult(1);
	        }
    	}
    }
}
