/*
 * Loads the VIP price list on a background thread through PayOrderManager and reports the start
 * and the result to one PriceCallback. The loader is a process-wide singleton. Its callback is a
 * single field shared by every task, so any task reports to whichever callback was registered
 * last. A cancelled task, or one that loads no list, never calls onPriceLoaded.
 */
package com.alnolia.phone.tab.my;

import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.phone.data.pay.VipPriceList;
import com.alnolia.phone.pay.util.PayOrderManager;
import com.alnolia.phone.user.UserManager;

public class VipPriceLoader {
	private static VipPriceLoader instance;

	private PriceListTask priceTask;

	private PriceCallback callback;

	/**
	 * Created lazily on first call; synchronized so two threads cannot each create an instance.
	 */
	public static synchronized VipPriceLoader getInstance() {
		if (instance == null) {
			instance = new VipPriceLoader();
		}
		return instance;
	}

	public void requestPrices(PriceCallback callback) {
		// Replaces any earlier callback, and a task already running is not cancelled.
		this.callback = callback;
		priceTask = new PriceListTask();
		// Before Honeycomb, execute() already runs tasks in parallel; from Honeycomb on, execute()
		// uses a serial queue, so the thread pool is named to avoid waiting behind other tasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			priceTask.execute();
		} else {
			priceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class PriceListTask extends AsyncTask<Void, Void, VipPriceList> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			UserManager.getInstance();
			if (callback != null) {
				callback.onPriceLoadStart();
			}
		}

		@Override
		protected VipPriceList doInBackground(Void... params) {
			return loadPrices(params);
		}

		@Override
		protected void onPostExecute(VipPriceList result) {
			deliverPrices(result);
		}

		protected VipPriceList loadPrices(Void... params) {
			return PayOrderManager.getInstance().loadVipPriceList();
		}

		protected void deliverPrices(VipPriceList prices) {
			// A null list or a cancelled task ends here, so the callback receives onPriceLoadStart
			// with no matching onPriceLoaded.
			if (isCancelled() || prices == null) {
				return;
			}

			if (callback != null) {
				callback.onPriceLoaded(prices);
			}
		}
	}

	public interface PriceCallback {
		void onPriceLoadStart();

		void onPriceLoaded(VipPriceList priceList);
	}
}
