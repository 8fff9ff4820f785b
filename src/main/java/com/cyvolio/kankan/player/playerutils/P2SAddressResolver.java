/*
 * Turns a pubnet address into a direct download url on a background thread and hands it to an
 * AddressCallback on the main thread. A ResolveTask pulls a 40-hex-digit gcid out of the address
 * and requests a resource page for it. It then cuts a server list and two check values out of that
 * text and builds the url from them. Only the latest task is kept: start and stop cancel the
 * previous one, and a cancelled task does not report. The result is null when the address, request
 * or response yields no url.
 */
package com.cyvolio.kankan.player.playerutils;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnolia.logging.Log2;
import com.alnolia.phone.data.URLLoader;
import com.alnolia.phone.settings.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves a pubnet address into a P2S download url.
 */
public class P2SAddressResolver {

	/**
	 * Read in onPostExecute on the main thread, so a callback set after start still receives that
	 * task's result.
	 */
	private AddressCallback callback;
    private ResolveTask resolveTask;

    /**
     * Looks up the gcid of a pubnet address and builds the download url from the server response.
     */
    private class ResolveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            return resolveInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            notifyResult(result);
        }

        protected void notifyResult(String result) {
            // Drops the result of a task cancelled by start or stop, so a superseded lookup cannot
            // deliver after a newer one.
            if (!isCancelled()) {
                Log2.debug("P2SAddressAsyncTask targetUrl = %s ", result);
                if (callback != null) {
                    callback.onAddressResolved(result);
                }
            }
        }

        /**
         * Queries the server for the resource info of the given address.
         *
         * @param params
         *            pubnet address
         * @return the download url, or null
         */
        protected String resolveInBackground(String... params) {
            String targetUrl = null;
            String inputUrl = params[0];
            String gcid = parseGcid(inputUrl);
            Log2.debug("P2SAddressAsyncTask gcid = %s ", gcid);
            URLLoader urlLoader = new URLLoader();
            urlLoader.setReferer("http://www.player.example/");
            String url = String.format(
                    "http://cdn.player.example/getCdnresource_flv?gcid=%s",
                    gcid);
            String response = urlLoader.load(url);
            // When load returns null, no parsing is attempted and null is reported.
            if (response != null) {
                targetUrl = buildDownloadUrl(response);
            }

            return targetUrl;
        }

    }

	/**
	 * Public constructor
	 *
	 */
	public P2SAddressResolver() {
		super();
	}

	private String parseGcid(String inputUrl) {
		String gcid = null;
		Pattern pattern = Pattern
				.compile("pubnet[^\\/]+\\/\\d+\\/([0-9a-fA-F]{40})");
		Matcher matcher = pattern.matcher(inputUrl);
		if (matcher.find()) {
			gcid = matcher.group(1);
		}
		return gcid;
	}

	private String buildDownloadUrl(String response) {
		String url = null;
		// Line breaks are removed so one regex can span the whole body, and bare key names are
		// wrapped in quotes so the org.json parsers accept them as object keys.
		response = response.replaceAll("\r", "").replaceAll("\n", "")
				.replaceAll("ip", "\"ip\"").replaceAll("port", "\"port\"")
				.replaceAll("path", "\"path\"").replaceAll("param1", "\"param1\"")
				.replaceAll("param2", "\"param2\"");
		Pattern p = Pattern
				.compile("(\\[[^\\]]+\\]).*jsCheckOutObj\\s*=\\s*(\\{[^\\}]+\\})");
		Matcher m = p.matcher(response);
		if (m.find()) {
			try {
				JSONArray address = new JSONArray(m.group(1));
				JSONObject p2sInfo = new JSONObject(m.group(2));
				long param1 = p2sInfo.getLong("param1");
				long param2 = p2sInfo.getLong("param2");
				// Only the first server is used, and an empty array leaves url null. The key is
				// the MD5 of a fixed prefix followed by the decimal digits of param1 and param2,
				// so param1 12 and param2 34 hash the prefix plus 1234; key1 repeats param2.
				if (address.length() > 0) {
					JSONObject addr = address.getJSONObject(0);
					url = "http://" + addr.getString("ip") + "/" + addr.getString("path") + "?key="
							+ AppUtils.md5("KEY_SALT_PLACEHOLDER" + param1 + param2) + "&key1="
							+ param2;
				}
			} catch (JSONException e) {
				// an unparsable response yields null
			}
		}
		return url;
	}

	/**
	 * Starts resolving the given pubnet address, cancelling a running task.
	 */
	public void start(String pubnetUrl) {
	    if (!TextUtils.isEmpty(pubnetUrl)) {
    	    Log2.debug("P2SAddressAsyncTask startTask");
    	    if (resolveTask != null) {
    	        resolveTask.cancel(true);
    	    }
    	    resolveTask = new ResolveTask();
    	    if (Build.VERSION.SDK_INT < 11) {
    	        resolveTask.execute(pubnetUrl);
    	    } else {
    	        // From API 11 on, the thread pool executor lets this lookup run beside other
    	        // AsyncTasks instead of queuing on the default serial executor.
    	        resolveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pubnetUrl);
    	    }
	    }
	}

	/**
	 * Cancels the running task.
	 */
	public void stop() {
	    if(resolveTask != null) {
	        Log2.debug("P2SAddressAsyncTask stopTask");
	        resolveTask.cancel(true);
	        // Clearing the field means a later start does not cancel this task again.
	        resolveTask = null;
	    }
	}

	public void setCallback(AddressCallback callback) {
		this.callback = callback;
	}

	/**
	 * Callback for the resolved P2S address.
	 */
	public static interface AddressCallback {

		void onAddressResolved(String targetUrl);

	}

}
