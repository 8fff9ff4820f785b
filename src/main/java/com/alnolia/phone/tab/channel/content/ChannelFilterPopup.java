/*
 * Builds a full-width popup of selectable filter rows for a channel category and reports the
 * confirmed choice to a listener. setCategory deep-copies the given Category, then
 * addFilterSection inflates one titled section per order or filter. Each section lays its values
 * out as buttons in rows of five, or three for the school filter of the lesson channel. Tapping a
 * button recolours it, records it in buttonMap as that filter's current button and stores its
 * value as the filter's selection, so edits touch only the copy. The confirm view either passes
 * the copied category to the listener or shows a toast and dismisses.
 */
package com.alnolia.phone.tab.channel.content;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.alnolia.common.ToastUtil;
import com.alnolia.device.DeviceInfo;
import com.alnolia.logging.Log2;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.Filter;
import com.quavelio.kankan.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChannelFilterPopup implements View.OnClickListener {

	private Context context;
	private PopupWindow popupWindow;
	private View contentView;
	/**
	 * Anchor's screen position, computed on the first show and reused afterwards, so later moves
	 * of the anchor do not move the popup.
	 */
	private int[] location = null;
	private OnConfirmListener listener;
	private Category category;

	/**
	 * Maps each filter that has a highlighted button to that button; its keys also drive
	 * hasSelectedFilter, so a filter with no default value and no tap is never counted.
	 */
	private Map<Filter, Button> buttonMap;

	public interface OnConfirmListener {
		public void onConfirm(ChannelFilterPopup popup, Category category);
	}

	public ChannelFilterPopup(Context context) {
		this.context = context;
		this.buttonMap = new HashMap<Filter, Button>();
		initView();
	}

	public void setOnConfirmListener(OnConfirmListener listener) {
		this.listener = listener;
	}

	/**
	 * Calling this again replaces both the content view and the window, dropping any sections
	 * already added to the old view.
	 */
	public void initView() {
		this.contentView = View.inflate(this.context, R.layout.popupwindow_cannel_filter, null);
		contentView.findViewById(R.id.confirm_view).setOnClickListener(this);
		this.popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.popupWindow.setBackgroundDrawable(context.getResources().getDrawable(android.R.color.transparent));
		this.popupWindow.setFocusable(true);
		this.popupWindow.update();
	}

	/**
	 * Height is the screen height minus the anchor's top on screen, so the popup fills from the
	 * anchor down to the bottom edge; e.g. a 1920-pixel screen and an anchor at y=300 give 1620.
	 */
	public void show(View anchorView) {
		if (location == null) {
			location = new int[2];
			anchorView.getLocationOnScreen(location);
			int screenHeight = DeviceInfo.getScreenHeight();
			popupWindow.setHeight(screenHeight - location[1]);
			popupWindow.update();
		}
		this.popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, location[0], location[1]);
	}

	public void dismiss() {
		this.popupWindow.dismiss();
	}

	/**
	 * True if at least one mapped filter's selection is not flagged default; e.g. an order left at
	 * its default plus one filter tapped to a non-default value gives count 1.
	 */
	private boolean hasSelectedFilter() {
		int count = 0;
		Set<Filter> keySet = buttonMap.keySet();
		for (Filter filter : keySet) {
			if (!filter.getSelectedValue().defaults) {
				count += 1;
			}
		}
		return count > 0 ? true : false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.confirm_view: {

			// With only defaults chosen there is nothing to apply, so the popup closes after a
			// toast instead of calling the listener.
			if (hasSelectedFilter()) {
				listener.onConfirm(this, category);
			} else {
				ToastUtil.showText(context, "");
				if (this.popupWindow != null && this.popupWindow.isShowing()) {
					this.popupWindow.dismiss();
				}
			}

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Appends an empty full-width view, sized by a dimension resource, after the last section to
	 * leave room at the bottom of the content.
	 */
	public void addBottomSpacer() {
		LinearLayout contentText = (LinearLayout) this.contentView.findViewById(R.id.filter_content);
		View bottomView = new View(context);
		bottomView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (context.getResources().getDimension(R.dimen.myCenterBottomDeleteBgHeight))));
		contentText.addView(bottomView);
	}

	/**
	 * Skips filters that are null, have no values or have an empty label; a filter with exactly
	 * one value is still built and records its default, but its section is hidden since it offers
	 * no choice.
	 */
	private void addFilterSection(final Filter filter, int perSpace) {
		if (filter != null && filter.values != null && filter.values.length != 0 && !TextUtils.isEmpty(filter.label)) {
			LinearLayout contentText = (LinearLayout) this.contentView.findViewById(R.id.filter_content);
			View view = View.inflate(this.context, R.layout.popupwindow_cannel_filter_item, null);

			if (filter.values.length == 1) {
				view.setVisibility(View.GONE);
			}

			TextView subTitle = (TextView) view.findViewById(R.id.filter_subtitle);
			TableLayout filterLayout = (TableLayout) view.findViewById(R.id.filter_items_wrapper);

			subTitle.setText(filter.label);
			subTitle.setTextColor(context.getResources().getColor(R.color.text_normal));
			int length = filter.values.length;

			// Shared by every button of this filter: it reverts the previously highlighted button
			// for this filter, highlights the tapped one and makes its tagged NamedValue the
			// selection.
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Button preBut = buttonMap.get(filter);
					if (preBut != null) {
						preBut.setTextColor(context.getResources().getColor(R.color.text_normal));
					}
					Button curBut = (Button) view;
					curBut.setTextColor(context.getResources().getColor(R.color.text_highlight));

					buttonMap.put(filter, curBut);
					Filter.NamedValue value = (Filter.NamedValue) curBut.getTag();
					filter.setSelectedValue(value);
				}
			};

			// Ceiling of length / perSpace; e.g. 7 values in rows of 5 give 2 rows, 10 give 2 and
			// 11 give 3.
			int maxLines = (length % perSpace == 0) ? length / perSpace : length / perSpace + 1;

			addDivider(filterLayout);

			for (int i = 0; i < maxLines; i++) {

				LinearLayout tableRow = null;
				Button button[] = null;
				// Rows come from one of two layouts, with five buttons or three; perSpace must
				// match the chosen layout, because j - i * perSpace indexes this array.
				if (perSpace != 3) {
					tableRow = (LinearLayout) View.inflate(this.context, R.layout.channel_filter_button_layout, null);
					button = new Button[] { (Button) tableRow.findViewById(R.id.button1), (Button) tableRow.findViewById(R.id.button2),
							(Button) tableRow.findViewById(R.id.button3), (Button) tableRow.findViewById(R.id.button4),
							(Button) tableRow.findViewById(R.id.button5) };
				} else {
					tableRow = (LinearLayout) View.inflate(this.context, R.layout.channel_filter_button_layout_limit, null);
					button = new Button[] { (Button) tableRow.findViewById(R.id.button1), (Button) tableRow.findViewById(R.id.button2),
							(Button) tableRow.findViewById(R.id.button3) };
				}

				// Slots past the last value in the final row are made invisible rather than gone,
				// so they still take up their space and the visible buttons line up with the full
				// rows above.
				for (int j = i * perSpace; j < i * perSpace + perSpace; j++) {
					if (j < length) {
						Button ij = button[j - i * perSpace];
						ij.setTag(filter.values[j]);
						ij.setText(filter.values[j].label);
						ij.setOnClickListener(listener);

						// A value flagged default starts highlighted and selected; if several are
						// flagged, the last one becomes the selection.
						if (filter.values[j].defaults) {
							ij.setTextColor(context.getResources().getColor(R.color.text_highlight));
							buttonMap.put(filter, ij);
							filter.setSelectedValue(filter.values[j]);
						}
					} else {
						// 填充空隙
						button[j - i * perSpace].setVisibility(View.INVISIBLE);
					}
				}

				filterLayout.addView(tableRow);
				addDivider(filterLayout);
			}

			contentText.addView(view);
		}
	}

	private void addDivider(TableLayout filterLayout) {
		ViewGroup.LayoutParams dividerLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.channel_grid_list_vertical_spacing));
		View divider = new View(this.context);
		divider.setBackgroundColor(Color.rgb(217, 217, 217));
		filterLayout.addView(divider, dividerLayout);
	}

	/**
	 * Deep-copies a filter and each of its NamedValues, so the popup can change labels, defaults
	 * and selections without touching the caller's objects; null values stay null.
	 */
	private Filter copyFilter(Filter filter) {
		if (filter == null) {
			return null;
		}
		Filter copy = new Filter();
		copy.name = new String(filter.name);
		copy.label = new String(filter.label);
		copy.values = filter.values == null ? null : new Filter.NamedValue[filter.values.length];
		copy.canSelected = filter.canSelected;
		for (int i = 0; copy.values != null && i < copy.values.length; i++) {
			copy.values[i] = new Filter.NamedValue();
			copy.values[i].value = new String(filter.values[i].value);
			copy.values[i].label = new String(filter.values[i].label);
			copy.values[i].defaults = filter.values[i].defaults;
		}
		return copy;
	}

	/**
	 * Returns null for null input; otherwise copies only pageLinkTemplate, orders and filters,
	 * leaving any other Category fields at their defaults in the copy.
	 */
	private Category copyCategory(Category category) {
		Category copy = new Category();
		if(category == null) {
			copy = null;
		} else {
			if (category.pageLinkTemplate != null) { // 普通频道的page_link_template
				copy.pageLinkTemplate = new String(category.pageLinkTemplate);
			}
			if (category.orders != null) {// 普通频道的排序
				copy.orders = copyFilter(category.orders);
			}
			if (category.filters != null) {// 普通频道的过滤
				copy.filters = new Filter[category.filters.length];
				for (int i = 0; i < copy.filters.length; i++) {
					copy.filters[i] = copyFilter(category.filters[i]);
				}
			}
		}
		
		return copy;
	}

	/**
	 * Builds sections from the copy: orders first with five buttons per row, then each non-null
	 * filter that has values, followed by a bottom spacer only when filters exist. Calling it
	 * twice appends a second set of sections.
	 */
	public void setCategory(final String channel, Category category) {
		this.category = copyCategory(category);

		if (this.category != null && this.category.orders != null) {
			Filter order = this.category.orders;
			order.canSelected = true;
			// For the vip channel the first order value becomes the default and the labels of up
			// to the first three values are replaced; the nested length checks keep indices in
			// range for one, two or three values.
			if ("vip".equals(channel) && order.values.length >= 1) {
				order.values[0].label = "";
				order.values[0].defaults = true;
				
				if(order.values.length >= 2) {
					order.values[1].label = "";
					
					if(order.values.length >= 3) {						
						order.values[2].label = "";
					}
				}
			}
			this.addFilterSection(order, 5);
		}

		if (this.category != null && this.category.filters != null) {
			Filter[] filters = this.category.filters;
			Log2.debug("filters.length={}", filters.length);
			for (int i = 0; i < filters.length; i++) {
				Filter filter = filters[i];
				if (filter != null && filter.values != null) {
					filter.canSelected = true;
					// Only the school filter of the lesson channel uses three buttons per row;
					// every other filter uses five.
					if ("lesson".equals(channel) && filter.name.equals("school")) {
						this.addFilterSection(filter, 3);
					} else {
						this.addFilterSection(filter, 5);
					}
				}
			}
			
			addBottomSpacer();
		}
	}
}
