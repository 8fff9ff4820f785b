/*
 * Runs one prize-draw request off the main thread and reports the outcome to a LotteryCallback on
 * the main thread. onPreExecute signals the start, and doInBackground calls requestLottery.
 * onPostExecute then passes the result to deliverLottery, which chooses between the result
 * callback and the error callback. The background step sets the errorCode field and the
 * main-thread step reads it.
 */
package com.alnolia.phone.lucky.price;

import android.os.AsyncTask;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.lucky.price.PriceLottery;
import com.alnolia.phone.user.UserManager;

/**
 * 用于请求抽奖的结果
 */
public class LotteryTask extends AsyncTask<Void, Void, PriceLottery> {

	private LotteryCallback callback;
	/**
	 * Stays 0 on success. requestLottery sets it to 1 when the data layer returns null or throws.
	 * An AsyncTask instance runs only once, so the code is never reset.
	 */
	private int errorCode = 0;
	private long priceId;
	private int drawType;

	public interface LotteryCallback {
		/** 开始抽奖 */
		void onLotteryStart();

		/**
		 * 抽奖错误
		 * 
		 * @param errorCode
		 */
		void onLotteryError(int errorCode);

		/** 抽奖完毕 */
		void onLotteryResult(PriceLottery result);
	}

	public LotteryTask(long priceId, int drawType, LotteryCallback callback) {
		this.priceId = priceId;
		this.drawType = drawType;
		this.callback = callback;
	}

	/*************************************************************************** 
	 * 基本 begin
	 **************************************************************************/

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onLotteryStart();
		}
	}

	@Override
	protected PriceLottery doInBackground(Void... params) {
		return requestLottery(params);
	}

	@Override
	protected void onPostExecute(PriceLottery result) {
		deliverLottery(result);
	}

	/*************************************************************************** 
	 * 基本 end
	 **************************************************************************/

	protected PriceLottery requestLottery(Void... params) {
		// Users who are not logged in are sent as "0".
		String userId = "0";
		PriceLottery lottery = null;
		try {
			if (UserManager.getInstance().isLoggedIn()) {
				// userinfo
				userId = UserManager.getInstance().getUser().id;
			}
			lottery = DataProxy.getInstance().getPriceLottery(priceId, drawType, userId);
			if (lottery == null) {
				errorCode = 1;
				return null;
			}
		} catch (Exception e) {
			errorCode = 1;
		}
		return lottery;
	}

	/**
	 * Nothing is delivered after cancel() or when there is no callback. A null lottery always sets
	 * errorCode to 1, so onLotteryResult never receives null.
	 */
	protected void deliverLottery(PriceLottery result) {

		if (!isCancelled() && callback != null) {

			if (errorCode == 0) {
				callback.onLotteryResult(result);
			} else {
				callback.onLotteryError(errorCode);
			}
		}
	}

}
