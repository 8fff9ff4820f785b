/*
 * Backs a list of share targets, each row showing the icon and title of a ShareResolveInfo. Rows
 * are inflated once and then recycled, with a ViewHolder stored in the row's tag caching its two
 * views so reused rows need no view lookups.
 */
package com.alnolia.phone.share;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享目标列表：每行显示应用图标和名称
 */
public class ShareAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Starts empty so the list can be shown before setData is called.
     */
    private List<ShareResolveInfo> mData = new ArrayList<ShareResolveInfo>();

    public ShareAdapter(Activity activity) {
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * 保存列表本身，列表之后追加的项在 notifyDataSetChanged 后显示
     */
    public void setData(ArrayList<ShareResolveInfo> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list from setData shows as zero rows here.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public ShareResolveInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Passing the parent with attachToRoot false gives the row layout params suited to the
            // list without adding it to the list.
            convertView = mInflater.inflate(R.layout.share_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.share_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.share_item_title);
            convertView.setTag(holder);
        } else {
            // Every row reaching this point was inflated above, so its tag always holds a
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }
        ShareResolveInfo info = getItem(position);
        holder.icon.setImageDrawable(info.drawable);
        holder.title.setText(info.title);
        return convertView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView title;
    }
}
