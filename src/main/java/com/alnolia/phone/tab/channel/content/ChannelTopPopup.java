/*
 * Shows a full-width grid popup of channels below an anchor view, from which another channel can
 * be picked. The inner adapter starts loading the channel list as soon as it is built. It keeps
 * only entries with a non-empty title, non-null arguments and a title other than the excluded one,
 * and refreshes the grid once loading ends. Item taps go to whatever listener
 * setOnItemClickListener installs on the grid, while a tap on the popup's root view dismisses it.
 */
package com.alnolia.phone.tab.channel.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnolia.device.DeviceInfo;
import com.alnolia.phone.tab.channel.ChannelItem;
import com.alnolia.phone.tab.channel.ChannelListLoader;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelTopPopup {
	private Context context;
	private ChannelGridAdapter adapter;
	private GridView gridView;
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private View anchorView;
	/**
	 * Anchor's screen position, measured on the first show and reused by later ones.
	 */
	private int[] location = null;

	public ChannelTopPopup(Context context, View anchorView, String excludedTitle){
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.anchorView = anchorView;
		init(excludedTitle);
	}

	private void init(String excludedTitle) {
		View layoutView = inflater.inflate(R.layout.channel_top_grid_view, null);
		
		gridView = (GridView) layoutView.findViewById(R.id.channel_top_gridview);
		
		adapter = new ChannelGridAdapter(excludedTitle);
		gridView.setAdapter(adapter);		
		
		// The true flag makes the window focusable; the BitmapDrawable background together with
		// outside touchability lets a touch outside the popup close it.
		popupWindow = new PopupWindow(layoutView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.channel_top_popup_anim_style);
		
		layoutView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	public void dismiss() {
		popupWindow.dismiss();
	}

	@SuppressLint("ResourceAsColor")
	public void show(){

		// Height spans from the anchor's top down to the screen bottom, e.g. 1280 minus an anchor
		// at y=200 gives 1080; it is not recomputed on later shows.
		if(location == null){
			location = new int[2];
			anchorView.getLocationOnScreen(location);
			int screenHeight = DeviceInfo.getScreenHeight();
			popupWindow.setHeight(screenHeight - location[1]);
			popupWindow.update();			
		}

		popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1]);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		gridView.setOnItemClickListener(onItemClickListener);
	}
	
	private class ChannelGridAdapter extends BaseAdapter {
		private ChannelListLoader channelManager;
		/**
		 * Starts empty, so getCount is 0 until onLoaded replaces the list with the filtered
		 * channels.
		 */
		private List<ChannelItem> items = new ArrayList<ChannelItem>();
		private String excludedTitle;
		private ChannelListLoader.ChannelListCallback listener = new ChannelListLoader.ChannelListCallback() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onLoaded(List<ChannelItem> channelItems) {
				// A new list is built on each callback, so a repeated load replaces entries rather
				// than appending them.
				items = new ArrayList<ChannelItem>();
				for (ChannelItem item : channelItems) {
					if (item == null || item.arguments == null || item.title == null
							|| TextUtils.isEmpty(item.title)|| item.title.equals(excludedTitle)) {
						continue;
					} else {
						items.add(item);
					}
				}
				notifyDataSetChanged();
			}
		};
		
		@Override
		public Object getItem(int position) {
			return getChannelItem(position);
		}
		
		/**
		 * Loading starts here, so the grid fills without any further call from the popup's owner.
		 */
		public ChannelGridAdapter(String excludedTitle) {
			channelManager = new ChannelListLoader(context);
			this.excludedTitle = excludedTitle;
			
			channelManager.loadChannels(listener);
		}

		@Override
		public int getCount() {
			return items.size();
		}
		
		public ChannelItem getChannelItem(int position) {
			return items.get(position);
		}

		/**
		 * Every item reports id 0, so only the position identifies the tapped item in the click
		 * callback.
		 */
		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Reuses a recycled view's ItemHolder from its tag to avoid repeated view lookups;
		 * channels without a positive topIconId get a fallback icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			
			if(convertView == null){
				convertView = View.inflate(context, R.layout.channel_top_grid_item, null);
				holder = new ItemHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}
			
			holder.titleView.setText(getChannelItem(position).title);
			if(getChannelItem(position).topIconId>0) {
				holder.iconView.setImageResource(getChannelItem(position).topIconId);
			} else {
				holder.iconView.setImageResource(R.drawable.top_icon_channel_else);
			}			
						
			return convertView;
		}
		
		/**
		 * Caches the icon and title views of one grid cell.
		 */
		class ItemHolder{
			public final ImageView iconView;
			public final TextView titleView;
			
			public ItemHolder(View view){
				iconView = (ImageView) view.findViewById(R.id.channel_top_grid_item_icon);
				titleView = (TextView) view.findViewById(R.id.channel_top_grid_item_tv);
			}
		}
	}
}
