/*
 * Fetches a user's order list off the main thread and reports to one callback. onLoadStart runs
 * before the fetch, and onLoadFinished runs afterward with the result, which may be null, unless
 * the task was cancelled. The user id must be the first argument to execute.
 */
package com.alnolia.phone.tab.my.buyrecord;

import android.os.AsyncTask;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.OrderList;

class OrderLoadTask extends AsyncTask<String, Void, OrderList> {

    /**
     * 获取用户购买列表的回调接口
     */
    public interface OrderLoadCallback {

        /**
         * 加载开始的响应方法
         */
        public void onLoadStart();

        /**
         * 加载完成的响应方法
         * @param orders 获取到的用户购买列表
         */
        public void onLoadFinished(OrderList orders);
    }

    private OrderLoadCallback callback;

    public OrderLoadTask(OrderLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onLoadStart();
        }
    }

    @Override
    protected OrderList doInBackground(String... params) {
        return fetchOrders(params);
    }

    @Override
    protected void onPostExecute(OrderList result) {
        deliverOrders(result);
    }

    /**
     * 获取用户购买列表
     * @param params 用户id
     * @return 用户购买列表
     */
    protected OrderList fetchOrders(String... params) {
        // A missing id throws on the background thread, before any request is made.
        if (params == null || params.length < 1) {
            throw new IllegalArgumentException("user id is needed.");
        }

        return DataProxy.getInstance().getOrders(params[0]);
    }

    /**
     * 分发用户购买列表读取结果
     * @param orders
     */
    protected void deliverOrders(OrderList orders) {
        // A cancelled task never delivers, which lets the owner drop stale requests by cancelling
        // them. A null callback means nothing is reported.
        if (!isCancelled() && callback != null) {
            callback.onLoadFinished(orders);
        }
    }
}
