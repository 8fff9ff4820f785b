/*
 * Shows a channel screen as a horizontal strip of tab buttons above a ViewPager, with one content
 * fragment per tab. onCreate reads the channel key, title, filter flag and an optional hot word
 * whose genre picks the first selected tab. onActivityCreated calls loadData; on success
 * refreshTabs rebuilds the tab views, the parallel fragments and radioButtons lists and the pager
 * adapter. Tab clicks and page swipes both go through selectTab and updateTabChecked, so
 * currentIndex, the checked button and the manager's selected filter move together. The action bar
 * filter item opens ChannelFilterPopup, and picks in the top ChannelTopPopup start
 * FragmentActivity and finish this activity.
 */
package com.alnolia.phone.tab.channel.content;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.cinema.CinemaHomeFragment;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.DisplayUtils;
import com.alnolia.phone.tab.channel.ChannelDataManager;
import com.alnolia.phone.tab.channel.ChannelItem;
import com.alnolia.phone.tab.channel.filter.ChannelFilterResultFragment;
import com.alnolia.phone.tab.channel.ranking.RankingRecommendFragment;
import com.alnolia.phone.tab.recommend.info.InfoHotWords;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelVipFragment extends CustomActionBarFragment implements
		OnItemClickListener {
	private ViewPager viewPager;
	private HorizontalScrollView tabScrollView;
	private LinearLayout tabRadioGroup;
	private TabPagerAdapter pagerAdapter;
	/**
	 * Rebuilt by each refreshTabs. Position i in fragments, in radioButtons, among tabRadioGroup's
	 * children and in the pager all refer to the same tab, and that child's view id is also i.
	 */
	private List<Fragment> fragments;
	private List<RadioButton> radioButtons;
	/**
	 * Index of the selected tab and pager page. selectTab does nothing when asked for this same
	 * index.
	 */
	private int currentIndex;
	private int screenWidth;
	private CommonEmptyView emptyView;
	/**
	 * Decides the branches in refreshTabs, addTab, loadData and the menu. It is "vip" when the
	 * fragment has no arguments.
	 */
	private String channelTab;
	private String url;
	private String title;
	private InfoHotWords hotWord;
	/**
	 * Genre value from the hot word target. refreshTabs preselects the tab whose filter value
	 * equals it.
	 */
	private String genre;
	public static String TITLE_KEY = "channel_title";
	ChannelTopPopup tabHelper; // 频道顶部分类头显示
	public static String OPEN_FILTER_KEY = "isOpenFilter";
	private Map<String, String> targetParams;
	/**
	 * When true, the filter popup opens shortly after onActivityCreated.
	 */
	private boolean openFilter;

	private OnClickListener tabClickListener = new OnClickListener() { // 点击分类标签 切换内容Fragment

		@Override
		public void onClick(View v) {
			// addTab set each tab view's id to its index, so the clicked view's id is already the
			// page index.
			selectTab(v.getId(), true);
			viewPager.setCurrentItem(currentIndex);
		}
	};

	/**
	 * Maps message codes to load states: 0 shows loading, 1 shows success and rebuilds the tabs, 2
	 * shows failure, and other codes are ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showEmptyStatus(EmptyStatus.LOADING);
				break;
			case 1:
				showEmptyStatus(EmptyStatus.LOAD_SUCCESS);
				refreshTabs();
				break;
			case 2:
				showEmptyStatus(EmptyStatus.LOAD_FAILED);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Tab index to preselect. refreshTabs sets it when a tab value matches genre. Zero means the
	 * first tab and skips the initial scroll.
	 */
	private int defaultIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the vip channel opens with no hot word, URL, title or filter flag.
		if (getArguments() == null) {
			channelTab = "vip";

		} else {
			hotWord = (InfoHotWords) getArguments().getSerializable("hot_word");

			if (hotWord != null) {
				// Only the genre pair of the parsed target is used here, to preselect a tab.
				targetParams = parseTargetParams(hotWord.target);
				if (targetParams != null) {
					genre = targetParams.get("genre");
				}
			}

			channelTab = getArguments().getString("channel_tab_info");
			url = getArguments().getString("URL");

			title = getArguments().getString(TITLE_KEY);
			openFilter = getArguments().getBoolean(OPEN_FILTER_KEY);
		}

		// A missing title falls back to the channel type's name. title is filled here, before
		// onCreateView passes it to the top popup in initTabHelper.
		if (title == null) {
			title = ChannelType.getName(channelTab);
		}

		setTitle(title, true);
	}

	/**
	 * Strips the fixed list prefix, then reads "/"-separated "key,value" pairs. For example
	 * "genre,5/area,2" gives {genre=5, area=2}. A segment without a comma is skipped, and a
	 * repeated key keeps the last value.
	 */
	private Map<String, String> parseTargetParams(String target) {
		// A null or empty target gives null rather than an empty map, and onCreate checks for
		// that.
		if (TextUtils.isEmpty(target)) {
			return null;
		}
		Map<String, String> targetParams = null;
		target = target
				.replace("http://list.pad.example/common_mobile_list/", "");
		String[] params = target.split("/");
		targetParams = new HashMap<String, String>();
		for (int i = 0; i < params.length; i++) {
			String item = params[i];
			// Only the first two comma parts are kept, so "genre,5,x" maps genre to 5. "genre,"
			// splits into one part because split drops trailing empty strings, so that segment is
			// skipped too.
			String[] paramItem = item.split(",");
			if (paramItem.length < 2) {
				continue;
			}
			String key = paramItem[0];
			String value = paramItem[1];
			targetParams.put(key, value);
			Log.d("jdoe", "key:" + key + " value:" + value);
		}
		return targetParams;
	}

	private void initTabHelper(View root) { // 赋值频道标题
		tabHelper = new ChannelTopPopup(getActivity(), root, title);
		tabHelper.setOnItemClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_tab_channel_new,
				container, false);
		// Only when hosted by MainActivity does the root get the status bar color as its
		// background.
		if (MainActivity.class.isInstance(getActivity())) {
			root.setBackgroundResource(R.color.status_bar_color);
		}
		initViews(root);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so emptyView and the tab strip that loadData and refreshTabs
		// touch already exist.
		loadData();

		if (openFilter) {
			// The delayed open goes through the fragment's handler, so onDestroy's
			// removeCallbacksAndMessages drops it if the fragment is destroyed within those 100
			// ms.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					openFilter();

				}
			}, 100);

		}

	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears both pending handler messages and the delayed filter opening posted in
		// onActivityCreated.
		handler.removeCallbacksAndMessages(null);
	}

	private void initViews(View root) {
		tabScrollView = (HorizontalScrollView) root
				.findViewById(R.id.channel_tab_hsv);
		tabRadioGroup = (LinearLayout) root
				.findViewById(R.id.channel_tab_raddio_group);
		// The strip stays hidden until refreshTabs has filter values. For add_custom it stays
		// hidden.
		tabScrollView.setVisibility(View.GONE);
		tabRadioGroup.setVisibility(View.GONE);
		emptyView = (CommonEmptyView) root.findViewById(R.id.empty_view);
		viewPager = (ViewPager) root.findViewById(R.id.channel_view_pager);
		// The adapter's field initializer reads the activity's fragment manager, so it must be
		// created while the fragment is attached. It is only attached to the pager in refreshTabs.
		pagerAdapter = new TabPagerAdapter();

		emptyView.setRefreshBtnOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The retry button on the failure notice runs the whole load again.
				loadData();
			}
		});
		screenWidth = DisplayUtils.getScreenWidth();

		initTabHelper(root);
	}

	/**
	 * Rebuilds every tab and page from ChannelDataManager's selected filter values, then wires
	 * clicks, the adapter and the selection. For vip, index 0 is an extra home tab, so three
	 * values give four tabs with indices 0 to 3. Other channels map value i to tab i. When
	 * getSelectedValues returns null, no tabs are added and the pager is left with zero pages.
	 */
	protected void refreshTabs() {
		tabRadioGroup.removeAllViews();
		fragments = new ArrayList<Fragment>();
		radioButtons = new ArrayList<RadioButton>();
		// add_custom gets one fixed-width tab with id 0, and its page loads the URL argument with
		// a fresh Category.
		if (channelTab.equals("add_custom")) {// 添加自定义的结果没有分类;
			tabScrollView.setVisibility(View.GONE);
			View view = View.inflate(getActivity(),
					R.layout.fragment_tab_hot_radiobutton, null);
			RadioButton radioButton = (RadioButton) view
					.findViewById(R.id.tab_hot_radio);
			int pixelHeight = (int) getResources().getDimension(R.dimen.tab_radio_height);
			int pixelWidth = (int) getResources().getDimension(R.dimen.tab_radio_width);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					pixelWidth, pixelHeight);
			view.setLayoutParams(params);
			view.setId(0);
			tabRadioGroup.addView(view);
			BaseChannelMovieInfoFragment fragment = new BaseChannelMovieInfoFragment();
			fragment.setChannel(channelTab, url, new Category(), false);
			radioButtons.add(radioButton);
			fragments.add(fragment);

		} else if (channelTab.equals("vip")) {// vip有子分类

			Filter.NamedValue[] tabs = ChannelDataManager.getInstance()
					.getSelectedValues();
			if (tabs != null) {// 加载数据成功
				tabScrollView.setVisibility(View.VISIBLE);
				tabRadioGroup.setVisibility(View.VISIBLE);
				addTab(0, "", "首页", tabs.length);// 添加首页
				for (int i = 0; i < tabs.length; i++) {
					final Filter.NamedValue category = tabs[i];
					addTab(i + 1, category.value, category.label,
							tabs.length + 1);
				}
			}
		} else {
			Filter.NamedValue[] tabs = ChannelDataManager.getInstance()
					.getSelectedValues();
			if (tabs != null) {// 加载数据成功
				tabScrollView.setVisibility(View.VISIBLE);
				tabRadioGroup.setVisibility(View.VISIBLE);
				for (int i = 0; i < tabs.length; i++) {
					final Filter.NamedValue category = tabs[i];
					// The last matching value wins. For example, genre "5" found at position 2
					// sets defaultIndex to 2.
					if (!TextUtils.isEmpty(genre)) { // 拿到分类的id
						String categoryValue = category.value;
						if (categoryValue.equals(genre)) {// 判断value是否相等
							defaultIndex = i;
						}

					}

					addTab(i, category.value, category.label, tabs.length);
				}
			}
		}

		// Must run after every tab has been added, because it walks the strip's current children.
		bindTabClicks();
		// A preselected tab scrolls the strip by one fixed tab width per index, for example 3 ×
		// tab_radio_width for index 3. The scroll is posted so that it runs after the new tabs are
		// laid out.
		if (defaultIndex != 0) {
			currentIndex = defaultIndex;
			final int pixelWidth = (int) getResources().getDimension(
					R.dimen.tab_radio_width);
			tabScrollView.post(new Runnable() {

				@Override
				public void run() {
					tabScrollView.scrollTo(pixelWidth * defaultIndex, 0);

				}
			});

		} else {
			currentIndex = 0;
		}

		// The adapter gets the new list and is set on the pager again on every rebuild. The pager
		// then keeps up to two pages on each side of the current page instantiated.
		pagerAdapter.setFragments(fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		pagerAdapter.notifyDataSetChanged();
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(currentIndex);// 显示第几个页面
		updateTabChecked(currentIndex);

		// The first two pages start loading 100 ms later, whichever tab is current. preloadPage
		// skips pages that are not movie list fragments.
		if (fragments.size() > 0) {
			preloadPage(0);
		}
		if (fragments.size() > 1) {
			preloadPage(1);
		}
	}

	/**
	 * Inflates one tab button, gives its view the id `id`, and builds its content fragment. For
	 * vip, index 0 is CinemaHomeFragment and other tabs append "&category=" and the key to the
	 * channel list URL. Other channels append "genre,key/", and 1080 also appends "content,key/".
	 * For example, key 5 on 1080 gives listUrl + "genre,5/content,5/".
	 */
	private void addTab(int id, String key, String tabTitle, int size) {
		View view = View.inflate(getActivity(),
				R.layout.fragment_tab_hot_radiobutton, null);
		RadioButton radioButton = (RadioButton) view
				.findViewById(R.id.tab_hot_radio);
		int pixelHeight = (int) getResources().getDimension(R.dimen.tab_radio_height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, pixelHeight);
		view.setLayoutParams(params);
		view.setId(id);
		tabRadioGroup.addView(view);
		int pixelT = (int) screenWidth / 4;
		int px = (int) getResources().getDimension(R.dimen.tab_radio_width);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				px, LinearLayout.LayoutParams.MATCH_PARENT);
		radioButton.setLayoutParams(params1);
		Fragment fragment = null;

		if (channelTab.equals("vip")) {
			if (id == 0) {
				fragment = new CinemaHomeFragment();
			} else {
				String targetUrl = DataProxy.getCategoryMovieListUrl(channelTab);
				fragment = new BaseChannelMovieInfoFragment();
				String cc = targetUrl + "&category=" + key;
				((BaseChannelMovieInfoFragment) fragment).setChannel(
						channelTab, cc, ChannelDataManager.getInstance()
								.getCurrentCategory(), false);
			}

		} else {
			String targetUrl = DataProxy.getCategoryMovieListUrl(channelTab);
			String cc = targetUrl + "genre," + key + "/";
			if (channelTab.equals("1080")) {// 1080 特殊请求
				String newUrl = cc + "content," + key + "/";
				fragment = new BaseChannelMovieInfoFragment();
				((BaseChannelMovieInfoFragment) fragment).setChannel(
						channelTab, newUrl, ChannelDataManager.getInstance()
								.getCurrentCategory(), false);
			} else {
				fragment = new BaseChannelMovieInfoFragment();
				((BaseChannelMovieInfoFragment) fragment).setChannel(
						channelTab, cc, ChannelDataManager.getInstance()
								.getCurrentCategory(), false);
			}

		}

		radioButtons.add(radioButton);
		// get(id) finds the button just added only because tabs are added in index order starting
		// at 0.
		radioButtons.get(id).setText(tabTitle);
		fragments.add(fragment);

	}

	/**
	 * The instanceof check runs when the delayed task fires, against whatever list fragments holds
	 * at that moment.
	 */
	private void preloadPage(final int index) { // 延时加载
		viewPager.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (fragments == null
						|| !(fragments.get(index) instanceof BaseChannelMovieInfoFragment)) {
					return;
				}

				((BaseChannelMovieInfoFragment) fragments.get(index))
						.loadIfNeeded();
			}
		}, 100);
	}

	/**
	 * All children share one listener, which tells tabs apart by view id. The cast relies on the
	 * tab layout's root being a RelativeLayout.
	 */
	private void bindTabClicks() {
		for (int i = 0; i < tabRadioGroup.getChildCount(); i++) {
			RelativeLayout child = (RelativeLayout) tabRadioGroup
					.getChildAt(i);
			child.setTag(Integer.valueOf(i));
			child.setOnClickListener(tabClickListener);
		}
	}

	private void updateTabChecked(int index) {
		for (int i = 0; i < radioButtons.size(); i++) {
			if (i == index) {
				radioButtons.get(i).setChecked(true);
			} else {
				radioButtons.get(i).setChecked(false);
			}
		}
		// Records the selected index with ChannelDataManager as this channel's chosen filter.
		ChannelDataManager.getInstance().selectFilter(channelTab, index);
	}

	private void loadData() {
		// add_custom skips the request and builds its single tab at once. Other channels load
		// filter info, and the callbacks drive the empty view.
		if (channelTab.equals("add_custom")) {// 添加自定义的结果没有分类
			showEmptyStatus(EmptyStatus.LOAD_SUCCESS);
			refreshTabs();

		} else {
			ChannelDataManager.getInstance().loadFilterInfo(channelTab,
					new ChannelDataManager.ChannelDataListener() {
						@Override
						public void onLoadStart() {
							showEmptyStatus(EmptyStatus.LOADING);
						}

						@Override
						public void onLoadFinished(Category category) {
							// A null category, or a fragment that is no longer attached, counts as
							// a failure. This keeps refreshTabs from running without an activity
							// to inflate views or read resources.
							if (category == null || !isAdded()
									|| getActivity() == null) {
								showEmptyStatus(EmptyStatus.LOAD_FAILED);
								return;
							}
							showEmptyStatus(EmptyStatus.LOAD_SUCCESS);
							refreshTabs();
						}
					});
		}
	}

	/**
	 * On a tab click (true), it moves the pager. onPageSelected then calls here again with
	 * currentIndex already equal, so nothing repeats. On a swipe (false), the pager has already
	 * moved, so only the button is checked.
	 */
	private void selectTab(int id, boolean changePagerCurrentItem) { // 切换分类id

		if (currentIndex != id) {
			currentIndex = id;
			RelativeLayout rl = (RelativeLayout) tabRadioGroup
					.findViewById(currentIndex);
			if (changePagerCurrentItem) {
				viewPager.setCurrentItem(currentIndex);
			} else {
				RadioButton rb = (RadioButton) rl
						.findViewById(R.id.tab_hot_radio);
				rb.setChecked(true);
			}
			int scrollX = tabScrollView.getScrollX();
			int left = rl.getLeft();// 获取左面的距离
			int tLeftReal = left - scrollX;

			int px = (int) getResources().getDimension(R.dimen.tab_radio_width);// 获取子控件的宽度
			System.out.println("scrollX----->" + scrollX + ", left: " + left
					+ ", tLeftReal: " + tLeftReal);
			// Scrolls so the selected tab sits one tab width from the visible left edge. With left
			// 600, scrollX 200 and width 150, it scrolls by 250, which puts the tab at 150 on
			// screen.
			tabScrollView.smoothScrollBy(tLeftReal - px, 0);

		}
	}

	/**
	 * UNKNOWN_STATE and LOAD_FAILED show the same notice with a retry button. NOT_FOUND_MOVIE
	 * shows the filter notice without retry or bottom text. LOAD_SUCCESS hides the overlay.
	 */
	private void showEmptyStatus(EmptyStatus status) {
		switch (status) {
		case UNKNOWN_STATE:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showEmptyNotice();
			emptyView.showRefreshButton();
			emptyView
					.setTopText(R.string.common_top_empty_notice);
			emptyView
					.setBottomText(R.string.common_bottom_empty_notice);
			break;
		case LOADING:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showLoadingIndicator();
			break;
		case LOAD_FAILED:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showEmptyNotice();
			emptyView.showRefreshButton();
			emptyView
					.setTopText(R.string.common_top_empty_notice);
			emptyView
					.setBottomText(R.string.common_bottom_empty_notice);
			break;
		case LOAD_SUCCESS:
			emptyView.resetViews();
			emptyView.setVisibility(View.GONE);
			break;
		case NOT_FOUND_MOVIE:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showEmptyNotice();
			emptyView.setTopText(R.string.channel_filter_top_empty_notice);
			emptyView.setBottomText(null);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The filter item is added for every channel except add_custom. A fragment without
		// arguments counts as vip.
		if (getArguments() == null) {
			addFilterMenu(menu);
		} else {
			if (getArguments().getString("channel_tab_info").equals(
					"add_custom")) {// 这里是用户添加的自定义列表
			} else {
				addFilterMenu(menu);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
		// 105 is the id that addFilterMenu gives the filter item.
		case 105:
			return openFilter();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void addFilterMenu(Menu menu) {
		menu.add(0, 105, 1, "筛选")
				.setIcon(R.drawable.action_bar_filter)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	/**
	 * Always reports the item as handled.
	 */
	private boolean openFilter() {
		final ChannelFilterPopup popup = createFilterDialog();
		if (popup != null) {
			popup.show(getView());
		}
		return true;

	}

	/**
	 * On confirm, the filter result screen opens with a base URL. It is the current page's filter
	 * key when that page is a BaseChannelMovieInfoFragment. Otherwise it is the channel's list
	 * URL: when no pages exist, the index is out of range, the page is null, or it is another
	 * fragment type.
	 */
	private ChannelFilterPopup createFilterDialog() {
		final ChannelFilterPopup filterPopup = new ChannelFilterPopup(
				getActivity().getApplicationContext());
		filterPopup
				.setOnConfirmListener(new ChannelFilterPopup.OnConfirmListener() { // 筛选 传递
																					// 地址

					@Override
					public void onConfirm(ChannelFilterPopup popup,
							Category category) {
						filterPopup.dismiss();
						String channelUrl = null;
						if (fragments == null) {
							channelUrl = DataProxy
									.getCategoryMovieListUrl(channelTab);
							ChannelFilterResultFragment.startFilterResult(
									getActivity(), channelTab, channelUrl,
									category);
							return;
						}

						if (currentIndex >= fragments.size()
								|| fragments.get(currentIndex) == null) {
							channelUrl = DataProxy
									.getCategoryMovieListUrl(channelTab);
							ChannelFilterResultFragment.startFilterResult(
									getActivity(), channelTab, channelUrl,
									category);
							return;
						} else if (fragments.get(currentIndex) instanceof BaseChannelMovieInfoFragment) {

							BaseChannelMovieInfoFragment fragment = (BaseChannelMovieInfoFragment) fragments
									.get(currentIndex);
							channelUrl = fragment.getFilterKey();

							ChannelFilterResultFragment.startFilterResult(
									getActivity(), channelTab, channelUrl,
									category);
							return;
						} else {
							channelUrl = DataProxy
									.getCategoryMovieListUrl(channelTab);
							ChannelFilterResultFragment.startFilterResult(
									getActivity(), channelTab, channelUrl,
									category);
						}

					}
				});
		filterPopup.setCategory(channelTab, ChannelDataManager.getInstance()
				.getCurrentCategory());
		return filterPopup;
	}

	/**
	 * Uses fragment views directly as pager pages. instantiateItem adds the fragment to the
	 * activity's fragment manager without a container and runs the transaction at once so its view
	 * exists. It returns that view as the page key, which isViewFromObject compares by identity.
	 * destroyItem only pauses the fragment and removes its view, and the fragment stays added.
	 * Returning to the page therefore calls onResume and reuses the same view.
	 */
	private class TabPagerAdapter extends PagerAdapter {
		private FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		private List<Fragment> fragments;

		public TabPagerAdapter() {

		}

		public void setFragments(List<Fragment> fragments) {
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			fragments.get(position).onPause();
			container.removeView(fragments.get(position).getView());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = fragments.get(position);
			if (!fragment.isAdded()) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(fragment, fragment.getClass().getSimpleName());
				ft.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();
			} else {
				fragment.onResume();
			}
			// A view that already has a parent is not added again, since a view can belong to only
			// one parent.
			if (fragment.getView().getParent() == null) {
				container.addView(fragment.getView());
			}
			return fragment.getView();
		}
	}

	/**
	 * Handles a pick in the top channel popup. Types 0 and 1 pass the item's arguments on, and
	 * picking the vip channel also sets the vip mark in AppPrefs. Type 2 opens the ranking
	 * fragment. Any other type starts FragmentActivity with no extras. The current activity is
	 * finished in every case.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		tabHelper.dismiss();
		ChannelItem item = (ChannelItem) parent.getItemAtPosition(position);
		Bundle bundle = item.getArguments();
		Intent intent = new Intent(getActivity(), FragmentActivity.class);
		switch (item.type) {
		case 0:
		case 1:

			if (item.channelType != null && item.channelType.equals("vip")) {
				AppPrefs.getInstance().setMarkChannelVip(true);
			}

			intent.putExtras(bundle);
			break;
		case 2: // 排行榜

			intent.putExtra("intent_fragment_name",
					RankingRecommendFragment.class.getName());
			break;
		default:
			break;
		}
		getActivity().startActivity(intent);
		getActivity().finish();
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageSelected(int index) {
			selectTab(index, false);
			updateTabChecked(currentIndex);
			// Loads the newly selected page if needed, then preloads the following page 100 ms
			// later when one exists.
			if (fragments.get(index) instanceof BaseChannelMovieInfoFragment) {
				((BaseChannelMovieInfoFragment) fragments.get(index))
						.loadIfNeeded();
			}

			if (index + 1 < fragments.size()) {
				preloadPage(index + 1);
			}
		}

		public void onPageScrollStateChanged(int arg0) {

		}

	}

	public static enum EmptyStatus {
		UNKNOWN_STATE, LOADING, LOAD_FAILED, LOAD_SUCCESS, NOT_FOUND_MOVIE;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reopens the filter popup only when both the request code and the result code are 10001.
		// super runs for every result.
		if (requestCode == 10001) {
			if (resultCode == 10001) {
				openFilter();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
