/*
 * Runs comment work off the UI thread with AsyncTask. loadPage fetches one page through DataProxy
 * and reports it to the Handler given at construction. postComment uploads a comment and reports
 * through a PostCallback. Page loads need the four-argument constructor, because the no-argument
 * one leaves the handler null and page results are then dropped. release should be called when the
 * owner goes away; it cancels both tasks and clears the handler, and the checks in onPostExecute
 * then stop any late delivery.
 */
package com.alnolia.phone.tab.detail.comment;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.alnolia.phone.data.CommentInfo;
import com.alnolia.phone.data.CommentReponseInfo;
import com.alnolia.phone.data.CommentUploadInfo;
import com.alnolia.phone.data.DataProxy;

/**
 * 评论分页加载与发表评论。一页14条（与评论接口的perpage一致）。
 * 分页结果通过handler返回：what 0 成功，obj为CommentInfo；what 1 失败。
 */
public class CommentLoader {

    /** 每页评论条数 */
    private static final int PAGE_SIZE = 14;

    /**
     * Total number of comments, used only by getPageCount.
     */
    private int totalCount;
    private int subjectId;
    private int subjectType;
    private Handler handler;

    private PageLoadTask pageTask;
    private PostTask postTask;

    /**
     * 发表评论回调，都在UI线程调用
     */
    public interface PostCallback {
        void onStart();

        void onResult(CommentReponseInfo info);
    }

    /**
     * 只用于发表评论
     */
    public CommentLoader() {
    }

    public CommentLoader(int totalCount, int subjectId, int subjectType, Handler handler) {
        this.totalCount = totalCount;
        this.subjectId = subjectId;
        this.subjectType = subjectType;
        this.handler = handler;
    }

    /**
     * Ceiling division: 30 comments give (30 + 13) / 14 = 3 pages, 28 give exactly 2, and 0 gives
     * 0.
     */
    public int getPageCount() {
        return (totalCount + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    /**
     * 加载第page页（从1开始）
     */
    public void loadPage(int page) {
        // Cancelling the previous load makes its onPostExecute return early, so a slow earlier
        // page cannot arrive after the page just requested.
        if (pageTask != null) {
            pageTask.cancel(true);
        }
        pageTask = new PageLoadTask();
        // From Honeycomb on, execute runs tasks one at a time, so the pool executor is used there
        // to keep page loads from queuing behind other AsyncTasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            pageTask.execute(page);
        } else {
            pageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page);
        }
    }

    public void postComment(CommentUploadInfo info, PostCallback callback) {
        postTask = new PostTask(callback);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            postTask.execute(info);
        } else {
            postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
        }
    }

    /**
     * 取消任务，之后不再回调
     */
    public void release() {
        if (pageTask != null) {
            pageTask.cancel(true);
            pageTask = null;
        }
        if (postTask != null) {
            postTask.cancel(true);
            postTask = null;
        }
        if (handler != null) {
            // Removing pending messages also drops results already posted to the handler but not
            // yet handled.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    private class PageLoadTask extends AsyncTask<Integer, Void, CommentInfo> {

        @Override
        protected CommentInfo doInBackground(Integer... params) {
            // params[0] is the 1-based page number passed to loadPage.
            return DataProxy.getInstance().getMovieCommentData(subjectId, subjectType, params[0]);
        }

        @Override
        protected void onPostExecute(CommentInfo result) {
            // handler is null after release or when the no-argument constructor was used.
            if (isCancelled() || handler == null) {
                return;
            }
            Message msg;
            if (result != null) {
                msg = handler.obtainMessage(0, result);
            } else {
                msg = handler.obtainMessage(1);
            }
            handler.sendMessage(msg);
        }
    }

    private class PostTask extends AsyncTask<CommentUploadInfo, Void, CommentReponseInfo> {
        private PostCallback callback;

        PostTask(PostCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // callback must not be null; onStart runs on the UI thread before the upload begins.
            callback.onStart();
        }

        @Override
        protected CommentReponseInfo doInBackground(CommentUploadInfo... params) {
            return DataProxy.getInstance().updateLoadComment(params[0]);
        }

        @Override
        protected void onPostExecute(CommentReponseInfo result) {
            // The result may be null and is passed on as is; only a cancelled task stays silent.
            if (!isCancelled()) {
                callback.onResult(result);
            }
        }
    }
}
