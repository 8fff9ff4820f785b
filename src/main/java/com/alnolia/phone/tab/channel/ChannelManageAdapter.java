/*
 * Feeds a grid of check boxes, one per ChannelDefine, for choosing channels. markCheckedChannels
 * marks the entries DefineChannelDao has stored and makes that list the adapter's data. getView
 * shows each entry's title and isCheck, and getCheckedChannels returns the entries whose isCheck
 * is true, in list order.
 */
package com.alnolia.phone.tab.channel;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.alnolia.data.local.DefineChannelDao;
import com.alnolia.data.local.DefineChannelInfo;
import com.alnolia.phone.data.ChannelDefine;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelManageAdapter extends BaseAdapter {

    private Activity activity;
    private List<ChannelDefine> channels;
    private DefineChannelDao dao;

    @Override
    public Object getItem(int position) {
        return getChannel(position);
    }

    public ChannelManageAdapter(Activity activity) {
        this.activity = activity;
        channels = new ArrayList<ChannelDefine>();
        dao = new DefineChannelDao();
    }

    /**
     * A channel counts as stored when its index and trimmed title both match a DefineChannelInfo;
     * for example, index 3 with " Movies " matches stored index 3 "Movies". Matching only sets
     * isCheck to true, never back to false. It changes the passed objects, whose list the adapter
     * then uses as it is. Titles on both sides must be non-null.
     */
    public void markCheckedChannels(List<ChannelDefine> channels) {
        List<DefineChannelInfo> defines = dao.find();
        for (ChannelDefine channel : channels) {
            for (DefineChannelInfo info : defines) {
                if (channel.index == info.index && channel.title.trim().equals(info.title.trim())) {
                    channel.isCheck = true;
                    break;
                }
            }
        }
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    /**
     * Positions outside 0 to getCount()-1 throw from List.get.
     */
    public ChannelDefine getChannel(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycled views reuse the ChannelCheckHolder kept in their tag, so findViewById runs once per
     * inflated view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelCheckHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.channel_manage_grid_item, parent, false);
            holder = new ChannelCheckHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChannelCheckHolder) convertView.getTag();
        }
        bindChannel(holder, position);
        return convertView;
    }

    private void bindChannel(ChannelCheckHolder holder, int position) {
        ChannelDefine channel = channels.get(position);
        holder.checkBox.setText(channel.title);
        holder.checkBox.setChecked(channel.isCheck);
    }

    public List<ChannelDefine> getCheckedChannels() {
        List<ChannelDefine> list = new ArrayList<ChannelDefine>();
        for (ChannelDefine c : channels) {
            if (c.isCheck) {
                list.add(c);
            }
        }
        return list;
    }


    class ChannelCheckHolder {
        CheckBox checkBox;

        public ChannelCheckHolder(View convertView) {
            checkBox = (CheckBox)convertView.findViewById(R.id.channel_check);
        }
    }

}
