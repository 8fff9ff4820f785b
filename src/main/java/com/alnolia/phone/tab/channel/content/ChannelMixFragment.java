/*
 * Shows one channel as a strip of tabs above a ViewPager, with one page per tab. loadArguments
 * stores the channel key, list URL, title and hot-word genre, and onCreate reads the key and
 * title, so it should run first. onActivityCreated starts loadData, and a successful load leads to
 * populateTabs. populateTabs builds the tabs and their pages from the channel manager's selected
 * filter values. Tab clicks and page swipes both go through selectTab and updateCheckedTab, which
 * keep currentIndex, the checked button, the strip's scroll and the manager's selected filter in
 * step. Options item 105 opens a filter popup, and confirming it starts a filter result screen.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.cinema.CinemaHomeFragment;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.settings.DisplayUtils;
import com.alnolia.phone.tab.channel.ChannelDataManager;
import com.alnolia.phone.tab.channel.filter.ChannelFilterResultFragment;
import com.alnolia.phone.tab.recommend.info.InfoHotWords;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 频道的主fragment，包含一个 radiogroup 和一个viewpager 控件
 */
public class ChannelMixFragment extends CustomActionBarFragment {

	/**
	 * States passed to showStatus. UNKNOWN_STATE is drawn the same way as LOAD_FAILED.
	 */
	public enum EmptyStatus {
		UNKNOWN_STATE,
		/**
		 * 加载中
		 */
		LOADING,

		/**
		 * 加载失败
		 */
		LOAD_FAILED,
		/**
		 * 加载成功
		 */
		LOAD_SUCCESS,

		/**
		 * 未找到
		 */
		NOT_FOUND_MOVIE
	}

	/**
	 * View Pager对象
	 */
	private ViewPager viewPager;

	/**
	 * 带有 RadioButton 的 TabHost 的视图
	 */
	private LinearLayout radioGroup;

	/**
	 * 我的自定义 Tab 的滚动视图
	 */
	private HorizontalScrollView tabScrollView;

	/**
	 * 保存Fragment 的列表
	 */
	private List<Fragment> fragments;

	/**
	 * 记录每个子页面的标题
	 */
	private List<RadioButton> radioButtons; // 记录每个子页面的标题

	/**
	 * 当前选择的tab的索引值
	 */
	private int currentIndex;

	/**
	 * ViewPager 的适配器
	 */
	private FragmentsAdapter pagerAdapter;

	/**
	 * 需要显示的频道的信息Key
	 */
	private String channelTabInfo;

	/**
	 * 传入的参数
	 */
	private Bundle savedArguments;

	/**
	 * 需要显示的频道的 Url
	 */
	private String url;
	/**
	 * Bundle key under which loadArguments reads the title.
	 */
	public static String channelTitleKey = "channel_title";
	private String title;

	/**
	 * Taken from the hot word's target. In the default channel case, populateTabs uses it to
	 * choose the starting tab.
	 */
	private String genre;

	/**
	 * 用来存放屏幕的宽度
	 */
	private int screenWidth;

	/**
	 * 初始的索引值
	 */
	private int initialIndex;

	private CommonEmptyView emptyView;
	private Map<String, String> params;
	private InfoHotWords hotWords;

	/**
	 * Maps message codes to empty-view states: 0 is loading, 1 is success and rebuilds the tabs, 2
	 * is failure.
	 */
	private Handler statusHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showStatus(EmptyStatus.LOADING);
				break;
			case 1:
				showStatus(EmptyStatus.LOAD_SUCCESS);
				populateTabs();
				break;
			case 2:
				showStatus(EmptyStatus.LOAD_FAILED);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() == null) {
		}
		// With no title from the arguments, the name for the channel key is used.
		if (title == null) {
			title = ChannelType.getName(channelTabInfo);
		}
		setTitle(title);
	}

	public void loadArguments(Bundle bundle) {
		this.savedArguments = bundle;
		// If there is a hot word, its target is parsed, and the genre found there later picks the
		// starting tab.
		hotWords = (InfoHotWords) this.savedArguments.getSerializable("hot_word");
		if (hotWords != null) {
			params = parseParams(hotWords.target);
			if (params != null) {
				genre = params.get("genre");
			}
		}
		channelTabInfo = this.savedArguments.getString("channel_tab_info");
		url = this.savedArguments.getString("URL");
		title = this.savedArguments.getString(channelTitleKey);
	}

	/**
	 * Turns a hot-word target into key/value pairs. After the fixed prefix is removed, each
	 * "/"-separated segment holding "key,value" is read; "genre,comedy/area,us" gives {genre=comedy,
	 * area=us}. Returns null for a null or empty target, so callers must check for null.
	 */
	private Map<String, String> parseParams(String target) {
		if (android.text.TextUtils.isEmpty(target)) {
			return null;
		}
		target = target.replace("http://list.pad.video.example/common_mobile_list/", "");
		String[] spliter = target.split("/");
		Map<String, String> params = new HashMap<String, String>();
		// Split drops trailing empty strings, so a trailing "/" adds no segment. A segment without
		// a comma is skipped.
		for (int i = 0; i < spliter.length; i++) {
			String param = spliter[i];
			String[] split = param.split(",");
			if (split.length < 2) {
				continue;
			}
			String key = split[0];
			String vlaue = split[1];
			// If a key repeats, the last value wins. In a segment such as "a,b,c", only the first
			// two parts count, giving a=b.
			params.put(key, vlaue);
		}
		return params;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_tab_channel_new, container, false);
		// The status-bar background is set only when the host is MainActivity.
		if (getActivity() instanceof MainActivity) {
			root.setBackgroundResource(R.color.status_bar_color);
		}
		initViews(root);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onCreateView. loadData and populateTabs need emptyView, radioGroup and
		// viewPager, which initViews has already set.
		loadData();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// fragments stays null until populateTabs has run once.
		removePageFragments(fragments);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initViews(View root) {
		this.tabScrollView = (HorizontalScrollView) root.findViewById(R.id.channel_tab_hsv);
		this.radioGroup = (LinearLayout) root.findViewById(R.id.channel_tab_raddio_group);
		// The strip stays hidden until populateTabs finds filter values. For "add_custom" it is
		// never shown.
		tabScrollView.setVisibility(View.GONE);
		radioGroup.setVisibility(View.GONE);
		this.emptyView = (CommonEmptyView) root.findViewById(R.id.empty_view);
		this.viewPager = (ViewPager) root.findViewById(R.id.channel_view_pager);
		// The adapter reads the activity's support FragmentManager in its constructor, so it needs
		// an attached activity.
		this.pagerAdapter = new FragmentsAdapter();
		// The refresh button on the failure view runs the whole load again.
		this.emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				loadData();
			}
		});
		this.screenWidth = DisplayUtils.getScreenWidth();
	}

	/**
	 * Rebuilds everything on each call: old tab views are removed, and fresh tab and page lists
	 * are made. Index i in radioButtons, in fragments and as the tab's view id always refers to
	 * the same tab.
	 */
	protected void populateTabs() {
		this.radioGroup.removeAllViews();
		fragments = new ArrayList<Fragment>();
		radioButtons = new ArrayList<RadioButton>(); // 记录tab的数组

		// "add_custom" gets one hidden fixed-size tab. Its page uses the passed URL and an empty
		// Category.
		if ("add_custom".equals(channelTabInfo)) {
			tabScrollView.setVisibility(View.GONE);
			View tab = View.inflate(getActivity(), R.layout.fragment_tab_hot_radiobutton, null);
			RadioButton mRadioButton = (RadioButton) tab.findViewById(R.id.tab_hot_radio);
			int h = (int) getResources().getDimension(R.dimen.tab_radio_height);
			int w = (int) getResources().getDimension(R.dimen.tab_radio_width);
			tab.setLayoutParams(new RelativeLayout.LayoutParams(w, h));
			tab.setId(0);
			radioGroup.addView(tab);
			BaseChannelMovieInfoFragment ccFragment = new BaseChannelMovieInfoFragment();
			ccFragment.setChannel(channelTabInfo, url, new Category(), false);
			radioButtons.add(mRadioButton);
			fragments.add(ccFragment);
		} else if ("vip".equals(channelTabInfo)) {
			Filter.NamedValue[] filterValues = ChannelDataManager.getInstance().getSelectedValues();
			if (filterValues != null) {
				tabScrollView.setVisibility(View.VISIBLE);
				radioGroup.setVisibility(View.VISIBLE);
				// vip puts a "首页" home tab at index 0, so filter value i becomes tab i + 1.
				addTab(0, "", "首页", filterValues.length);
				for (int i = 0; i < filterValues.length; i++) {
					Filter.NamedValue range = filterValues[i];
					addTab(i + 1, range.value, range.label, filterValues.length + 1);
				}
			}
		} else {
			Filter.NamedValue[] filterValues = ChannelDataManager.getInstance().getSelectedValues();

			if (filterValues != null) {
				tabScrollView.setVisibility(View.VISIBLE);
				radioGroup.setVisibility(View.VISIBLE);
				// If several values equal genre, the last one becomes initialIndex.
				for (int i = 0; i < filterValues.length; i++) {
					Filter.NamedValue range = filterValues[i];
					if (!TextUtils.isEmpty(genre)) {
						if (range.value.equals(genre)) {
							initialIndex = i;
						}
					}
					addTab(i, range.value, range.label, filterValues.length);
				}
			}
		}
		// This must come after every tab has been added, because it binds only the children
		// present now.
		bindTabClicks();
		if (initialIndex != 0) {
			currentIndex = initialIndex;
			final int tabWidth = (int) getResources().getDimension(R.dimen.tab_radio_width);
			// The scroll is posted so it runs after layout. It assumes each tab is tab_radio_width
			// wide, so a start at index 3 scrolls to 3 × width.
			tabScrollView.post(new Runnable() {

				@Override
				public void run() {
					tabScrollView.scrollTo(tabWidth * initialIndex, 0);
				}

			});
		}
		else {
			currentIndex = 0;
		}
		pagerAdapter.setFragments(fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		pagerAdapter.notifyDataSetChanged();
		// Keeps up to two pages on each side of the current one alive, so their views are not
		// destroyed by small swipes.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(currentIndex);
		// Checks the starting tab's button and records the index with the manager.
		updateCheckedTab(currentIndex);
		// Data is preloaded for pages 0 and 1 whatever the starting page is.
		if (fragments.size() > 0) {
			preloadFragment(0);
		}
		if (fragments.size() > 1) {
			preloadFragment(1);
		}
	}

	private void addTab(int index, final String genre, final String name, int size) {
		View tab = View.inflate(getActivity(), R.layout.fragment_tab_hot_radiobutton, null);
		RadioButton mRadioButton = (RadioButton) tab.findViewById(R.id.tab_hot_radio);
		int h = (int) getResources().getDimension(R.dimen.tab_radio_height);
		tab.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, h));

		// The tab index doubles as the view id. selectTab and the click listener rely on this to
		// go from a view back to an index.
		tab.setId(index);
		radioGroup.addView(tab);
		int w = screenWidth / 4;
		w = (int) getResources().getDimension(R.dimen.tab_radio_width);

		// Every button gets the fixed tab_radio_width, which matches the scroll maths in
		// populateTabs and selectTab.
		mRadioButton.setLayoutParams(new RelativeLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));

		Fragment ccFragment = null;

		// For vip, tab 0 is a CinemaHomeFragment. The other tabs add the value as a query
		// parameter, so "action" appends "&category=action".
		if ("vip".equals(channelTabInfo)) {
			if (index == 0) {
				ccFragment = new CinemaHomeFragment();
			}
			else {
				String mUrl = "";
				mUrl = DataProxy.getCategoryMovieListUrl(channelTabInfo);
				ccFragment = new BaseChannelMovieInfoFragment();
				mUrl += "&category=" + genre;
				((BaseChannelMovieInfoFragment) ccFragment).setChannel(channelTabInfo, mUrl, ChannelDataManager.getInstance().getCurrentCategory(), false);
			}
		} else {
			String mUrl = "";
			mUrl = DataProxy.getCategoryMovieListUrl(channelTabInfo);
			ccFragment = new BaseChannelMovieInfoFragment();
			// Adds a path segment in the "key,value/" form that parseParams reads: "comedy"
			// appends "genre,comedy/". Channel "1080" also gets "content,comedy/".
			mUrl += "genre," + genre + "/";
			if (channelTabInfo.equals("1080")) {
				mUrl += "content," + genre + "/";
			}
			((BaseChannelMovieInfoFragment) ccFragment).setChannel(channelTabInfo, mUrl, ChannelDataManager.getInstance().getCurrentCategory(), false);
		}
		// The button and page are appended together so the two lists stay the same length and
		// aligned by index.
		radioButtons.add(mRadioButton);
		mRadioButton.setText(name);
		fragments.add(ccFragment);
	}

	/**
	 * Runs 100 ms later against whatever list fragments holds then. Only movie-info pages load, so
	 * the vip home page is skipped.
	 */
	private void preloadFragment(final int position) {
		this.viewPager.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (fragments != null && fragments.get(position) instanceof BaseChannelMovieInfoFragment) {
					((BaseChannelMovieInfoFragment) fragments.get(position)).loadIfNeeded();
				}
			}
		}, 100);

	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The view id is the tab index set in addTab. The tag set in bindTabClicks is not read
			// here.
			selectTab(v.getId(), true);
			viewPager.setCurrentItem(currentIndex);
		}
	};

	private void bindTabClicks() {
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			// Each tab's inflated root is cast to RelativeLayout, so the tab layout must keep that
			// root type.
			RelativeLayout tab = (RelativeLayout) this.radioGroup.getChildAt(i);
			tab.setTag(i);
			tab.setOnClickListener(tabClickListener);
		}
	}

	/**
	 * The buttons sit in separate layouts rather than a RadioGroup, so only one can be checked
	 * only because this loop unchecks all the others.
	 */
	private void updateCheckedTab(int index) {
		for (int i = 0; i < radioButtons.size(); i++) {
			if (i == index) { // 当前选择的更改其图片
				radioButtons.get(i).setChecked(true);
			} else {
				radioButtons.get(i).setChecked(false);
			}
		}
		// Stores the chosen index per channel in the shared ChannelDataManager.
		ChannelDataManager.getInstance().selectFilter(channelTabInfo, index);
	}

	private void loadData() {
		// "add_custom" has no filter data to fetch, so its tab is built straight away.
		if ("add_custom".equals(channelTabInfo)) {
			showStatus(EmptyStatus.LOAD_SUCCESS);
			populateTabs();
		} else {
			ChannelDataManager.getInstance().loadFilterInfo(channelTabInfo, new ChannelDataManager.ChannelDataListener() {

				@Override
				public void onLoadStart() {
					showStatus(EmptyStatus.LOADING);
				}

				@Override
				public void onLoadFinished(Category category) {
					// The callback can arrive after the fragment is detached. That case is shown
					// as a failure so that populateTabs, which needs the activity and resources,
					// is not run.
					if (category == null || !isAdded() || getActivity() == null) {
						showStatus(EmptyStatus.LOAD_FAILED);
					} else {
						showStatus(EmptyStatus.LOAD_SUCCESS);

						populateTabs();
					}
				}

			});
		}

	}

	/**
	 * Does nothing if the index is already current. From a click, needSetVP is true and the pager
	 * is moved, whose page listener then finds the index unchanged. From a swipe, the button is
	 * checked directly instead.
	 */
	private void selectTab(int index, boolean needSetVP) {
		if (currentIndex != index) {

			currentIndex = index;
			RelativeLayout tab = (RelativeLayout) radioGroup.findViewById(currentIndex);
			if (needSetVP) {
				viewPager.setCurrentItem(currentIndex);
			} else {
				RadioButton rb = (RadioButton) tab.findViewById(R.id.tab_hot_radio);
				rb.setChecked(true);
			}
			int scrollX = tabScrollView.getScrollX();
			// 设置顶部滚动条的位置
			int left = tab.getLeft();
			// The tab's left edge relative to the visible part of the strip. Scrolling by that
			// minus one tab width leaves the tab one width from the left: with scrollX 0, left 600
			// and width 150, the strip scrolls 450 and the tab sits at 150.
			int tLeftReal = left - scrollX;
			int dimension = (int) getResources().getDimension(R.dimen.tab_radio_width);
			System.out.println("scrollX----->" + scrollX + ", left: " + left + ", tLeftReal: " + tLeftReal);
			tabScrollView.smoothScrollBy(tLeftReal - dimension, 0);
		}
	}

	/**
	 * Pages are fragments added to the activity's FragmentManager without a container. The adapter
	 * places their views into the pager itself and uses each view as its page key.
	 */
	private class FragmentsAdapter extends PagerAdapter {

		private FragmentManager fragmentManager;

		private List<Fragment> fragments;

		public FragmentsAdapter() {

			this.fragmentManager = getActivity().getSupportFragmentManager();
		}

		/**
		 * Keeps the same list object that populateTabs fills. getCount needs this set first, which
		 * populateTabs does before setAdapter.
		 */
		public void setFragments(List<Fragment> fragments) {
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Page keys are the fragment views themselves, so identity comparison is enough.
			return arg0 == arg1;

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The fragment stays added. Only its view is taken out, and it gets a manual onPause
			// that pairs with the onResume in instantiateItem.
			fragments.get(position).onPause();
			container.removeView(fragments.get(position).getView());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = fragments.get(position);
			if (!fragment.isAdded()) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(fragment, fragment.getClass().getSimpleName());
				// commitAllowingStateLoss lets the add go through even after state is saved.
				// Running the pending transactions at once makes the fragment create its view
				// before getView is used below.
				ft.commitAllowingStateLoss();
				fragmentManager.executePendingTransactions();

			}
			else {
				fragment.onResume();
			}
			// A view that already has a parent cannot be added again, so it is added only when
			// detached.
			if (fragment.getView().getParent() == null) {
				container.addView(fragment.getView());
			}
			return fragment.getView();
		}

	}

	private void showStatus(EmptyStatus state) {
		switch (state) {
		case LOADING:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showLoadingPage();
			break;
		case LOAD_FAILED:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showEmptyNotice();
			emptyView.showRefreshButton();
			emptyView.setTopText(R.string.common_top_empty_notice);
			emptyView.setBottomText(R.string.common_bottom_empty_notice);
			break;
		case LOAD_SUCCESS:
			// Success hides the whole empty view.
			emptyView.hideLoadingIndicator();
			emptyView.setVisibility(View.GONE);
			break;
		case UNKNOWN_STATE:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showEmptyNotice();
			emptyView.showRefreshButton();
			emptyView.setTopText(R.string.common_top_empty_notice);
			emptyView.setBottomText(R.string.common_bottom_empty_notice);
			break;
		// Unlike the failure states, this one shows no refresh button and clears the bottom text.
		case NOT_FOUND_MOVIE:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showEmptyNotice();
			emptyView.setTopText(R.string.channel_filter_top_empty_notice);
			emptyView.setBottomText(null);
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item id 105 opens the filter popup and consumes the event.
		case 105: {
			return openFilterPopup();
		}
		}
		return super.onOptionsItemSelected(item);
	}

	private boolean openFilterPopup() {
		ChannelFilterPopup popup = createFilterPopup();
		if (popup != null) {
			popup.show(getView());
		}
		return true;
	}

	private ChannelFilterPopup createFilterPopup() {
		// The popup is built with the application context rather than the activity.
		final ChannelFilterPopup popup = new ChannelFilterPopup(getActivity().getApplicationContext());
		popup.setOnConfirmListener(new ChannelFilterPopup.OnConfirmListener() {

			@Override
			public void onConfirm(ChannelFilterPopup filterPopup, Category category) {
				popup.dismiss();
				// When there is no page, or the current page is not a movie-info page, such as the
				// vip home tab, the filter uses the channel list URL instead of that page's filter key.
				if (fragments == null || fragments.isEmpty() || fragments.get(currentIndex) == null || !(fragments.get(currentIndex) instanceof BaseChannelMovieInfoFragment)) {
					ChannelFilterResultFragment.startFilterResult(getActivity(), channelTabInfo, DataProxy.getCategoryMovieListUrl(channelTabInfo), category);
				}
				else {
					BaseChannelMovieInfoFragment hotFragment = (BaseChannelMovieInfoFragment) fragments.get(currentIndex);
					ChannelFilterResultFragment.startFilterResult(getActivity(), channelTabInfo, hotFragment.getFilterKey(), category);
				}
			}
		});
		// Starts the popup on this channel with the category the manager currently holds.
		popup.setCategory(channelTabInfo, ChannelDataManager.getInstance().getCurrentCategory());
		return popup;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The popup is reopened only when both the request and the result code are 10001.
		if (requestCode == 10001 && resultCode == 10001) {
			openFilterPopup();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// selectTab checks the button and scrolls the strip. updateCheckedTab then records the
			// index with the manager. After that, this page loads and the next one is preloaded if
			// it exists.
			selectTab(position, false);
			updateCheckedTab(currentIndex);
			if (fragments.get(position) instanceof BaseChannelMovieInfoFragment) {
				((BaseChannelMovieInfoFragment) fragments.get(position)).loadIfNeeded();
			}
			if (position + 1 < fragments.size()) {
				preloadFragment(position + 1);
			}
		}
	}
}
