/*
 * Wraps a SettingDialog holding a list of share targets with a clickable footer, sized to 70% of
 * the screen width and wrapping its content height. The owner supplies the adapter and an item
 * click listener; list clicks, footer included, are forwarded to that listener. setPopupWindow and
 * removeFootView reshape the dialog once the owner expands the list.
 */
package com.alnolia.phone.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;

/**
 * 分享弹出窗口
 * 
 */
public class SharePopupWindow {
    private AdapterView.OnItemClickListener onItemClickListener;
    private Dialog mDialog;
    private ListView mListView;
    private ShareAdapter mShareAdpater;
    private View mFootView;

    public SharePopupWindow(Activity context, View parentView) {
        View view = LayoutInflater.from(context).inflate(R.layout.share, null);
        mFootView = LayoutInflater.from(context).inflate(R.layout.share_foot, null);
        mListView = (ListView) view.findViewById(R.id.share_content);
        // The footer is selectable, so clicking it reaches the item listener as the last position.
        mListView.addFooterView(mFootView, null, true);
        mListView.setOnItemClickListener(new ShareClickListener());

        SettingDialog.Builder builder = new SettingDialog.Builder(context);
        builder.setTitleResource(R.string.share_to);
        builder.setContentView(view);
        mDialog = builder.create();
        mDialog.setCancelable(true);

        Window window = mDialog.getWindow();
        WindowManager m = (WindowManager) mDialog.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        LayoutParams p = window.getAttributes();
        p.height = LayoutParams.WRAP_CONTENT;
        // Uses the default display width, e.g. a 1080-pixel-wide screen gives a 756-pixel dialog.
        p.width = (int) (d.getWidth() * 0.7);
        window.setAttributes(p);
    }
    
    /**
     * Switches from content-wrapped height to a fixed 70% of screen height, for the expanded list.
     */
    public void setPopupWindow() {
        Window window = mDialog.getWindow();
        LayoutParams lp = window.getAttributes();
        WindowManager wm = (WindowManager)mDialog.getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        lp.width=(int)(width*0.7);
        lp.height = (int) (height*0.7);
        window.setAttributes(lp);
    }

    public void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }
    
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    public void setAdatper(ShareAdapter adapter) {
        mShareAdpater = adapter;
        mListView.setAdapter(mShareAdpater);
        mShareAdpater.notifyDataSetChanged();
    }
    
    /**
     * The footer is removed only if the list still has one, but the adapter is refreshed either
     * way, so setAdatper must have been called first.
     */
    public void removeFootView(){
        if (mFootView != null && mListView.getFooterViewsCount() > 0) {
            Log.d("ShareDebug", "mListView:" + mListView + ",mFootView:" + mFootView);
            mListView.removeFooterView(mFootView);
        }
        mShareAdpater.notifyDataSetChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    class ShareClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Clicks are dropped when no listener has been set.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(adapterView, view, position, id);
            }
        }
    }

}
