/*
 * Adds three extras to ListView: a pull-down refresh header, a collapsible filter header above the
 * rows, and a load-more footer. onTouchEvent turns vertical drags into growth of the filter header
 * first, then the refresh header, or the footer's bottom margin. On release it decides whether to
 * refresh or load more and animates back through a Scroller, whose values computeScroll writes to
 * the target that scrollTarget names. The view registers itself as the real scroll listener and
 * forwards events to the caller's listener. Callers must call refreshComplete or loadComplete
 * after onRefresh or onLoadMore, because until then the refreshing and loading flags block new
 * triggers.
 */
package com.alnolia.phone.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.quavelio.kankan.R;

/**
 * 支持下拉刷新、上拉加载更多以及筛选头部的 ListView
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * -1 means no previous touch Y is known; the next event seeds it.
	 */
	private float lastY = -1;
	private Scroller scroller;
	private OnScrollListener scrollListener;
	private XListViewListener listener;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled = false;
	private boolean filterViewEnabled = true;
	private boolean loading;
	private boolean refreshing = false;
	private boolean footerAdded = false;
	private boolean autoLoadEnabled = false;
	private XListViewHeader headerView;
	private RelativeLayout headerContent;
	private TextView headerTime;
	/**
	 * Visible header height that must be exceeded to trigger a refresh; it stays 0 until the first
	 * layout measures it.
	 */
	private int headerHeight;
	private XListViewHeaderFilter filterHeaderView;
	private LinearLayout filterLayout;
	/**
	 * Full height of the filter layout, measured once; the filter counts as open only when its
	 * visible height reaches this value.
	 */
	private int filterHeight;
	private XListViewFooter footerView;
	/**
	 * Copied from onScroll and includes header and footer rows, so the last visible position is
	 * compared against the footer row.
	 */
	private int totalItemCount;
	/**
	 * 0 sends Scroller values to the header height, 1 sends them to the footer margin.
	 */
	private int scrollTarget;

	public XListView(Context context) {
		super(context);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		scroller = new Scroller(context, new DecelerateInterpolator());
		// XListView need the scroll event, and it will dispatch the event to
		// user's listener (as a proxy).
		super.setOnScrollListener(this);

		// init header view
		headerView = new XListViewHeader(context);
		headerContent = (RelativeLayout) headerView
				.findViewById(R.id.xlistview_header_content);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		addHeaderView(headerView);

		// init filter header view
		filterHeaderView = new XListViewHeaderFilter(context);
		filterLayout = (LinearLayout) filterHeaderView
				.findViewById(R.id.xlistview_header_filter_layout);
		addHeaderView(filterHeaderView);

		// init footer view
		footerView = new XListViewFooter(context);

		// init header height
		headerView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						headerHeight = headerContent.getHeight();
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
		// init filter height
		filterHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						filterHeight = filterLayout.getHeight();
						getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
	}

	/**
	 * Removal errors are ignored so this can be called when the headers are already gone.
	 */
	public void removeHeaders() {
		try {
			removeHeaderView(headerView);
			removeHeaderView(filterHeaderView);
		} catch (Exception e) {
		}
	}

	public void removeFooter() {
		try {
			removeFooterView(footerView);
		} catch (Exception e) {
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added before super.setAdapter because older platforms throw if
		// addFooterView comes after an adapter is set.
		initFooter();
		super.setAdapter(adapter);
	}

	/**
	 * Adds the load-more footer once; setAdapter does this too.
	 */
	public void initFooter() {
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView);
		}
	}

	/**
	 * While pull-load is enabled, loads more by itself as soon as the last row scrolls into view,
	 * without pulling the footer.
	 */
	public void setAutoLoadEnable() {
		autoLoadEnabled = true;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnabled = enable;
		if (!pullRefreshEnabled) {
			headerContent.setVisibility(INVISIBLE);
		} else {
			headerContent.setVisibility(VISIBLE);
		}
	}

	public void setmFilterViewEnable(boolean enable) {
		filterViewEnabled = enable;
		if (!filterViewEnabled) {
			filterHeaderView.setVisibility(View.GONE);
		} else {
			filterHeaderView.setVisibility(View.VISIBLE);
		}
	}

	public void setFilterViewClickListener(View.OnClickListener listener) {
		filterHeaderView.setOnClickListener(listener);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		// Disabling shrinks the footer content to zero height instead of removing the row, and
		// drops its click handler.
		if (!pullLoadEnabled) {
			footerView.hideContent();
			footerView.setOnClickListener(null);
			this.setFooterDividersEnabled(false);
		} else {
			// Enabling clears loading, so a load still running when this is called is no longer
			// tracked.
			loading = false;
			footerView.showContent();
			// normal state
			footerView.setState(0);
			this.setFooterDividersEnabled(true);
			footerView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!loading) {
						startLoadMore();
					}
				}
			});
		}
	}

	public void refreshComplete() {
		// Does nothing unless a refresh is in progress; otherwise collapses both the header and
		// the filter.
		if (refreshing) {
			refreshing = false;
			resetHeader();
			resetFilter();
		}
	}

	public void loadComplete() {
		if (loading) {
			loading = false;
			footerView.setState(0);
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	private void notifyScroll() {
		if (scrollListener instanceof XListViewScrollListener) {
			((XListViewScrollListener) scrollListener).onScrolling(this);
		}
	}

	/**
	 * Moves the refresh header only once the filter header is fully open or hidden, so the filter
	 * opens first. setSelection(0) keeps the list pinned to the top while pulling.
	 */
	private void updateHeader(float delta) {
		if (getHeaderViewsCount() == 0) {
			return;
		} else if (filterHeaderView.getVisibility() == View.VISIBLE
				&& filterHeight > filterHeaderView.getVisiableHeight()) {
			return;
		}
		headerView.setVisiableHeight((int) delta + headerView.getVisiableHeight());
		if (pullRefreshEnabled && !refreshing) {
			// 1: ready to refresh, 0: normal
			if (headerView.getVisiableHeight() > headerHeight) {
				headerView.setState(1);
			} else {
				headerView.setState(0);
			}
		}
		setSelection(0);
	}

	/**
	 * Animates the header to 0, or down to headerHeight while refreshing if it was pulled past
	 * that. Example: headerHeight 60, pulled to 150 while refreshing, scrolls from 150 by -90 over
	 * 400ms. While refreshing at or below headerHeight it stays where it is.
	 */
	private void resetHeader() {
		int height = headerView.getVisiableHeight();
		if (height == 0) {
			return;
		} else if (refreshing && height <= headerHeight) {
			return;
		}
		int toheight = 0;
		if (refreshing && height > headerHeight) {
			toheight = headerHeight;
		}
		scrollTarget = 0;
		scroller.startScroll(0, height, 0, toheight - height, 400);
		invalidate();
	}

	private void updateFilter(float delta) {
		// Clamped above at filterHeight; no lower clamp is applied here.
		int height = (int) (filterHeaderView.getVisiableHeight() + delta);
		if (height > filterHeight) {
			height = filterHeight;
		}
		filterHeaderView.setVisiableHeight((int) height);
	}

	private void resetFilter() {
		filterHeaderView.setVisiableHeight(0);
	}

	public int getFilterHeight() {
		return filterHeaderView.getVisiableHeight();
	}

	private void updateFooter(float delta) {
		if (getFooterViewsCount() == 0) {
			return;
		}
		// setBottomMargin ignores negative values, so pushing back past zero leaves the margin
		// unchanged.
		int bottomMargin = footerView.getBottomMargin() + (int) delta;
		if (pullLoadEnabled && !loading) {
			// 1: ready to load more, 0: normal
			if (bottomMargin > 50) {
				footerView.setState(1);
			} else {
				footerView.setState(0);
			}
		}
		footerView.setBottomMargin(bottomMargin);
	}

	private void resetFooter() {
		int bottomMargin = footerView.getBottomMargin();
		if (bottomMargin > 0) {
			scrollTarget = 1;
			scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
			invalidate();
		}
	}

	private void startLoadMore() {
		// loading is set before the callback, so touches, scrolls or clicks during the load cannot
		// start another one.
		loading = true;
		// loading state
		footerView.setState(2);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a gesture whose ACTION_DOWN was never seen, so the first move does not jump from
		// -1.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0
					&& (headerView.getVisiableHeight() > 0 || deltaY > 0)) {
				// first item is showing, header has shown or pull down.
				if (filterHeight > filterHeaderView.getVisiableHeight()
						&& filterViewEnabled) {
					updateFilter(deltaY);
				} else {
					// Header growth is damped: a 90px finger drag grows it by 50px.
					updateHeader(deltaY / 1.8f);
				}
				notifyScroll();
			} else if (getLastVisiblePosition() == totalItemCount - 1
					&& (footerView.getBottomMargin() > 0 || deltaY < 0)) {
				// last item, already pulled up or want to pull up.
				updateFooter(-deltaY / 1.8f);
			}

			// Direction hints per move event: down by more than 10px sends true, up by more than
			// 5px sends false, and anything in between sends nothing.
			if (deltaY > 10) {
				if (listener != null) {
					listener.onFilterScroll(true);
				}
			} else if (deltaY < -5) {
				if (listener != null) {
					listener.onFilterScroll(false);
				}
			}

			break;
		// Up, cancel and every other action end the gesture here.
		default:
			lastY = -1; // reset
			if (getFirstVisiblePosition() == 0) {
				// invoke refresh
				if (pullRefreshEnabled
						&& headerView.getVisiableHeight() > headerHeight) {
					refreshing = true;
					// refreshing state
					headerView.setState(2);
					if (listener != null) {
						listener.onRefresh();
					}
				}
				resetHeader();
				// A partly opened filter snaps shut on release; a fully opened one stays.
				if (filterViewEnabled && filterHeaderView.getVisiableHeight() > 0
						&& filterHeaderView.getVisiableHeight() < filterHeight) {
					filterHeaderView.setVisiableHeight(0);
					this.setSelection(0);
				}

			} else if (getLastVisiblePosition() == totalItemCount - 1) {
				// invoke load more.
				if (pullLoadEnabled && footerView.getBottomMargin() > 50
						&& !loading) {
					startLoadMore();
				}
				resetFooter();
			}
			break;
		}
		// super always runs, so ordinary list scrolling continues alongside the header and footer
		// handling.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// Runs during drawing; postInvalidate requests more frames until the Scroller finishes,
		// and each step notifies the scrolling listener.
		if (scroller.computeScrollOffset()) {
			if (scrollTarget == 0) {
				headerView.setVisiableHeight(scroller.getCurrY());
			} else {
				footerView.setBottomMargin(scroller.getCurrY());
			}
			postInvalidate();
			notifyScroll();
		}
		super.computeScroll();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Only stores the caller's listener; the real listener stays this view, as set through
		// super in initView.
		scrollListener = l;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.totalItemCount = totalItemCount;
		// Auto-load fires when the last row, the footer included, comes into view: first 10,
		// visible 6, total 16 gives 16 ≥ 16.
		if (autoLoadEnabled && pullLoadEnabled && !loading && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	public void setXListViewListener(XListViewListener l) {
		listener = l;
	}

	/**
	 * onFilterScroll gets true for downward drags and false for upward ones.
	 */
	public interface XListViewListener {
		public void onRefresh();

		public void onFilterScroll(boolean enable);

		public void onLoadMore();
	}

	/**
	 * onScrolling is called during header drags and each step of the Scroller animation.
	 */
	public interface XListViewScrollListener extends OnScrollListener {
		public void onScrolling(View view);
	}
}
