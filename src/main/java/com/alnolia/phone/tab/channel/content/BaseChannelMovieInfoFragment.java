/*
 * Shows one channel category's movies in a paged grid, loading pages through a MovieListLoader
 * that fills the shared adapter and reports back on the handler. The host calls setChannel to set
 * the channel, filter and category, then calls loadIfNeeded, which reloads from page 1. Scrolling
 * to the last item asks for the next page until loader.getTotalPages() is reached. The empty view
 * serves as loading spinner, empty notice or error page with a refresh button, as chosen by
 * showState. page, lastPosition and loadFinished are shared between the handler and the scroll
 * listener.
 */
package com.alnolia.phone.tab.channel.content;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alnolia.common.ToastUtil;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.filter.ChannelFilters;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.channel.MovieListAdapter;
import com.alnolia.phone.tab.channel.MoviePlayLauncher;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;

/**
 * 显示频道一个分类的影片列表
 * 
 */
public class BaseChannelMovieInfoFragment extends Fragment implements View.OnClickListener {

    private GridView gridView;

    private CommonEmptyView emptyView;

    //列表加载更多时的loading动画
    private View loadingMoreLayout;
    /**
     * Created with the application context at field initialisation, before any view exists, and
     * handed to the loader, which fills it with movies.
     */
    private MovieListAdapter adapter = new MovieListAdapter(
            PhoneKankanApplication.appContext.getApplicationContext(),
            new ArrayList<Movie>());

    /**
     * Receives the loader's results. A what of 0 means a page arrived and the list is shown; a
     * what of 1 carries a code in arg1. In both cases loadFinished is set, which lets the scroll
     * listener ask for more.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            setLoadingMoreVisible(false);
            if (msg.what == 0) {
                loader.notifyAdapter(channelType);
                showState(STATE_LIST_SHOWN);
            } else if (1 == msg.what) {
                // When arg1 is 102 and rows are already shown, the list stays and only a toast
                // appears. page is stepped back, so after page 3 fails it returns to 2 and the
                // next scroll to the bottom asks for 3 again. Setting lastPosition to 0 lets that
                // same bottom position trigger the new request.
                if (102 == msg.arg1) {
                    if (adapter.getCount() > 1) {
                        ToastUtil
                                .showTextWithGravity(
                                        getActivity(),
                                        getResources().getString(
                                                R.string.channel_failed_to_get_movies),
                                        0);
                        if (page > 1) {
                            page--;
                        }
                        lastPosition = 0;

                    } else {
                        // With no rows to keep, the error page and its refresh button replace the
                        // grid.
                        showState(STATE_EXCEPTION);
                    }
                } else if (101 == msg.arg1) {
                    showState(STATE_NO_MOVIES);
                }
            }
            loadFinished = true;
        };
    };
    private AlertDialog filterDialog;
    private int state;
    protected String channelType;

    /**
     * Built with the same adapter and handler, so results land in the grid and messages come back
     * to this fragment.
     */
    private MovieListLoader loader = new MovieListLoader(adapter, handler);
    private int page;
    /**
     * Records the last visible position at the end of a scroll. The next page is requested only
     * when this position changes, so repeated scrolls that stop on the same last row do not load
     * twice.
     */
    private int lastPosition = 0;

    private boolean needReload = false;
    private boolean initialized = false;
    protected Category category;
    private boolean loadFinished;
    private boolean refreshFlag = false;


    private String filterKey;
    private static final int STATE_LOADING = 1;
    private static final int STATE_EXCEPTION = 2;
    private static final int STATE_LIST_SHOWN = 3;
    private static final int STATE_NO_MOVIES = 4;
    private static final int STATE_EMPTY_VIEW_GONE = 0;
    private String referer;

    protected void startActivityWithBundle(Class<? extends KankanActivity> tagetActivity, Bundle bundle) {
        Intent intent = new Intent(getActivity(), tagetActivity);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tab_chanel_content, container, false);
                bindViews(v);
                setupList();
		return v;
	}


	@Override
    public void onDestroy() {
        super.onDestroy();
        loader.release();
        // 取消电影播放读取
        MoviePlayLauncher.cancelPlay();

        // Removing pending messages and clearing the handler keeps late loader results from
        // touching views after the fragment is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;


    }


    private void bindViews(View view) {
        gridView = (GridView) view.findViewById(R.id.gv_channel_list);
        emptyView = (CommonEmptyView) view.findViewById(R.id.empty_view);
        emptyView.showLoadingPage();
        emptyView.setRefreshBtnOnClickListener(this);
        loadingMoreLayout = view.findViewById(R.id.channel_loading_more_layout);
    }



    /**
	 * 初始化内容,是否需要刷新
	 *
	 * @param channelType
	 * @param filterKey
	 * @param category
	 * @param refreshFlag
	 */
    public void setChannel(String channelType, String filterKey,
            Category category,boolean refreshFlag) {
        this.channelType = channelType;
        this.filterKey = filterKey;
        this.category = category;
        // The referer is derived once per channel and passed to DetailActivity with each tapped
        // movie.
        this.referer = ChannelFilters.FilterKeyResolver.getReferer(this.channelType);
        loader.setChannelType(this.channelType);
        // Setting a channel always restarts at page 1 and marks needReload, so the next
        // loadIfNeeded fetches fresh data instead of keeping the old list.
        page = 1;
        state = STATE_EMPTY_VIEW_GONE;
        needReload = true;
        this.refreshFlag = refreshFlag;

        // The grid may already exist at this point, so the two-column layout for video and mtv is
        // applied now; setupList applies it when the view is created later.
        if ("video".equals(this.channelType) || "mtv".equals(this.channelType)) {
            if (gridView != null && adapter != null) {
                gridView.setNumColumns(2);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 必要的话刷新列表
     */
    public void loadIfNeeded() {
        // needReload takes priority: after setChannel the list reloads with the caller's
        // refreshFlag. Only when setChannel has not run does the first call go through reload,
        // which passes refreshFlag false.
        if (!initialized || needReload) {
            if (needReload) {
                resetScrollPosition();
                loadMovies(true,refreshFlag);
            } else if (!initialized) {
                reload();
            }
            initialized = true;
            needReload = false;
        }
    }

    /**
     * 配置列表中一般固定属性，只设置一次
     */
    private void setupList() {
        getResources();
        if ("video".equals(channelType) || "mtv".equals(channelType)) {
            gridView.setNumColumns(2);
        }
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnScrollListener(scrollListener);
    }

    /**
     * 刷新列表
     */
    private void reload() {
        resetScrollPosition();
        showState(STATE_LOADING);
        // 从第一页开始抓取
        loadMovies(true,false);
    }

    private void loadMoviesWithEmptyCheck(boolean forceReloadFlag, boolean refreshFlag,
            boolean clearEmptyFlag) {
        // A forced reload or a tap on refresh covers the grid with the loading page; a next-page
        // request keeps the grid and relies on the loading-more bar instead.
        if (forceReloadFlag || clearEmptyFlag) {
            showState(STATE_LOADING);
        }
        loader.setPageIndex(page);
        // The add_custom channel always uses a new empty Category, so a load is made even if
        // setChannel gave none.
        if (channelType.equals("add_custom")) {
            category = new Category();
        }
        if (this.category != null) {
            loader.setPageIndex(page);
            loader.loadMovies(filterKey, category, 0,
                    forceReloadFlag, refreshFlag, clearEmptyFlag);
        } else {
            // With no category there is nothing to load, so the error view is shown instead.
            showState(STATE_EXCEPTION);
        }
    }

    private void loadMovies(boolean forceReloadFlag, boolean refreshflag) {
        loadMoviesWithEmptyCheck(forceReloadFlag, refreshflag, false);
    }

    /**
     * 显示转菊花、电影列表、无电影、异常等状态画面
     *
     * @param state
     */
    private void showState(int state) {
        // The loading-more bar is hidden on every state change. state is stored before the switch
        // because setLoadingMoreVisible shows the bar only in STATE_LIST_SHOWN.
        setLoadingMoreVisible(false);
        this.state = state;
        switch (state) {
        case STATE_NO_MOVIES:
            if (gridView != null) {
                gridView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.setTopText(R.string.channel_filter_top_empty_notice);
                emptyView.setBottomText(null);
            }
            break;
        case STATE_LOADING:
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showLoadingPage();
            }
            break;
        case STATE_LIST_SHOWN:
            if (gridView != null) {
                gridView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.hideLoadingIndicator();
                emptyView.setVisibility(View.GONE);
            }
            break;
        case STATE_EXCEPTION:
            if (gridView != null) {
                gridView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
            }

            break;
        // setChannel sets this state; it shows the same notice and refresh button as the error
        // state.
        case STATE_EMPTY_VIEW_GONE:
            if (gridView != null) {
                gridView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
            }
            break;
        default:
            break;
        }
    }

    private void setLoadingMoreVisible(boolean visible) {
        if (loadingMoreLayout != null) {
            // The bar is never shown over the loading or error page, so a scroll can reveal it
            // only while the list is displayed.
            if (visible && state == STATE_LIST_SHOWN) {
                loadingMoreLayout.setVisibility(View.VISIBLE);
            } else {
                loadingMoreLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 恢复初始位置
     */
    private void resetScrollPosition() {
        // Nothing is done when the first visible item is already at position 0.
        if (gridView != null
                && gridView.getFirstVisiblePosition() != 0) {
            /*
             * 先setStackFromBottom(true)，再setStackFromBottom(false)，
             * 使列表回到顶部
             */
            if (!gridView.isStackFromBottom()) {
                gridView.setStackFromBottom(true);
            }
            gridView.setStackFromBottom(false);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                int position, long id) {
            Movie list = null;
            // The index is checked against the adapter's count before reading; a position beyond
            // it leaves the movie null and the click is ignored.
            if (position < adapter.getCount()) {
                list = adapter.getMovie(position);
            }
            if (list != null) {
                // A movie priced above zero brings up the pay tip only when
                // AppUtils.hasNeonSupport() is false; every other movie opens DetailActivity.
                if (list.price > 0.0 && !AppUtils.hasNeonSupport()) {
                    showPayTip();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", list.id);
                    bundle.putInt("type", list.type);
                    bundle.putString("title", list.title);
                    bundle.putInt("productId",list.productId);
                    bundle.putString("referer", referer);
                    bundle.putSerializable(UMengEventUtil.playFromKey,
                            UMengEventUtil.PlayFrom.CHANNEL);
                    bundle.putString(UMengEventUtil.plateNameKey,
                            ChannelType.getName(channelType));
                    startActivityWithBundle(DetailActivity.class, bundle);
                }
            }
        }

    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Scroll events are ignored while a page load is outstanding, so only one next-page
            // request runs at a time.
            if (loadFinished) {
                int totalPages = loader.getTotalPages();
                // atBottom comes from onScroll; the bar appears only when the current page is not
                // the last one.
                if (atBottom && page != totalPages) {
                    setLoadingMoreVisible(true);
                } else {
                    setLoadingMoreVisible(false);
                }
                int lastVisiblePosition = view.getLastVisiblePosition();

                // Reaching the last item at a new last position advances page. With 5 total pages,
                // page 4 becomes 5 and is loaded. At page 5 it becomes 6, is set back to 5, and
                // the end-of-list toast shows unless the channel has a single page.
                if (view.getCount() - 1 == lastVisiblePosition
                        && lastPosition != lastVisiblePosition) {
                    page++;
                    if (page <= totalPages) {
                        loadFinished = false;
                        loadMovies(false,refreshFlag);
                    } else {
                        page = totalPages;
                        if (page != 1) {
                            ToastUtil
                                    .showTextWithGravity(
                                            getActivity(),
                                            getResources()
                                                    .getString(
                                                            R.string.channel_has_reached_end),
                                            0);
                        }
                    }

                }
                lastPosition = lastVisiblePosition;
            }

        }

        private boolean atBottom = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // True when the last adapter item is at least partly on screen.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                atBottom = true;
            } else {
                atBottom = false;
            }

        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The error page's refresh button reloads the current page and shows the loading page
        // while it runs.
        case R.id.common_empty_view_bottom_refresh_btn:
            loadMoviesWithEmptyCheck(true,refreshFlag,true);
            break;
        default:
            break;
        }

    }

    private void showPayTip() {
        // The dialog is built once and kept; its title and message are set again each time it is
        // shown.
        if (filterDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });
            filterDialog = builder.create();
        }
        filterDialog.setTitle(R.string.tip);
        filterDialog.setMessage(getResources().getString(
                R.string.tips_unsurport_for_pay));
        filterDialog.show();

    }


    /**
	 * @return the filterKey
	 */
	public String getFilterKey() {
		return filterKey;
	}

}
