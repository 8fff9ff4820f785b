/*
 * Backs a grid of channel tiles with a list of ChannelItem and supports drag reordering. getView
 * reuses tile views through a ViewHolder kept in the view tag, binds the title and icon, and hides
 * the one tile whose position equals hiddenPosition. A drag host calls onItemMove to shift items
 * within the list and onItemRemove to choose which tile to hide; passing -1 makes every tile
 * visible again.
 */
package com.alnolia.phone.tab.channel;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnolia.phone.adapter.BaseListAdapter;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelAdapter extends BaseListAdapter implements ChannelMoveListener {

	private List<ChannelItem> items;
	/**
	 * Position whose tile is drawn INVISIBLE; it starts at INVALID_POSITION (-1), so no tile is
	 * hidden until onItemRemove sets it.
	 */
	private int hiddenPosition = AdapterView.INVALID_POSITION;
	private LayoutInflater inflater;
	private Activity activity;

	@Override
	public Object getItem(int position) {
		return getChannelItem(position);
	}

	public ChannelAdapter(Activity activity) {
		items = new ArrayList<ChannelItem>();
		this.activity = activity;
	}

	public List<ChannelItem> getItems() {
		return items;
	}

	public void setItems(List<ChannelItem> items) {
		this.items = items;
	}

	public void addItem(ChannelItem newItem, int position) {
		// Only inserts within the current range, so appending at position == size, or adding to an
		// empty list, is silently ignored.
		if (items != null && position >= 0 && position < items.size()) {
			items.add(position, newItem);
			notifyDataSetChanged();
		}
	}

	/**
	 * Sets (does not insert) the item at an existing position.
	 */
	public void replaceChannel(ChannelItem newItem, int position) {
		if (items != null && position >= 0 && position < items.size()) {
			items.set(position, newItem);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public ChannelItem getChannelItem(int position) {
		// Returns null for a position at or past the end; a negative position still reaches
		// items.get and throws.
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			if (inflater == null) {
				inflater = LayoutInflater.from(activity);
			}
			convertView = inflater.inflate(R.layout.channel_grid_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ChannelItem item = getChannelItem(position);
		bindView(holder, item, position);

		// Visibility is set on every bind because a recycled view may still be INVISIBLE from the
		// position it showed before.
		if (hiddenPosition == position) {
			convertView.setVisibility(View.INVISIBLE);
		} else {
			convertView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private void bindView(ViewHolder holder, ChannelItem item, int position) {
		if (item != null) {
			holder.titleView.setText(item.title);
			// An iconId of -1 selects the generic channel drawable; when item is null, the holder
			// keeps whatever the recycled view showed.
			if (item.iconId != -1) {
				holder.iconView.setImageResource(item.iconId);
			} else {
				holder.iconView.setImageResource(R.drawable.icon_channel_else);
			}

		}

	}

	class ViewHolder {
		View rootView;
		ImageView iconView;
		TextView titleView;

		ViewHolder(View rootView) {
			this.rootView = rootView;
			this.iconView = (ImageView) rootView
					.findViewById(R.id.channel_imageview);
			this.titleView = (TextView) rootView
					.findViewById(R.id.channel_video_title);
		}
	}

	@Override
	public void onItemMove(int startPosition, int endPosition) {
		// Bubbles the item along by adjacent swaps, e.g. moving 1 to 3 in [A,B,C,D] swaps (1,2)
		// then (2,3), giving [A,C,D,B]. The list is not refreshed here; the onItemRemove call that
		// follows does that.
		ChannelItem startItem = items.get(startPosition);
		if (startPosition < endPosition) {
			for (int i = startPosition; i < endPosition; i++) {
				Collections.swap(items, i, i + 1);
			}
		} else if (startPosition > endPosition) {
			for (int i = startPosition; i > endPosition; i--) {
				Collections.swap(items, i, i - 1);
			}
		}
		items.set(endPosition, startItem);
	}

	@Override
	public void onItemRemove(int position) {
		hiddenPosition = position;
		notifyDataSetChanged();
	}

}
