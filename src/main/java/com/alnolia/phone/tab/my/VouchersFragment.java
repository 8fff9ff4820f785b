/*
 * Shows the current user's vouchers under four status tabs and lets the caller pick one valid
 * voucher as an activity result. onCreate reads the total count from the cached ticket list and
 * builds the adapter. onActivityCreated wires the views and opens the valid tab, which starts a
 * VoucherListTask. The task's LoadListener switches the screen between loading, error, list and
 * empty views. Starting a new load cancels the previous task, so only the newest result is shown.
 */
package com.alnolia.phone.tab.my;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.cache.TicketListCache;
import com.alnolia.phone.data.TicketInfo;
import com.alnolia.phone.data.TicketList;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class VouchersFragment extends CustomActionBarFragment {
	/**
	 * Only one of the four state views is visible at a time, as set by showState.
	 */
	private final static int STATE_LOADING = 1;
	private final static int STATE_ERROR = 2;
	private final static int STATE_SUC = 3;
	private final static int STATE_EMPTY = 4;
	private List<TicketInfo> tickets;
	private VoucherAdapter adapter;
	private VoucherListTask loadTask;

	private View resultEmptyView;
	private ProgressBar loadingProgress;
	private CommonEmptyView networkErrorView;
	private ListView listView;

	private TextView allTab;
	private TextView validTab;
	private TextView usedTab;
	private TextView expiredTab;

	private int ticketType;
	private boolean viewsReady;

	private int tabType;
	private int totalCount;

	/**
	 * Copied into the adapter in initAdapter. When true, normal vouchers show a check box and can
	 * be selected.
	 */
	private boolean showCheckBox = false;
	/**
	 * Mirrors the adapter's selection so that a second tap on the same row can be detected.
	 */
	private int selectedPosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 100 is the fallback page size when the user has no cached ticket list. Otherwise the
		// cached count is used, and a cached count of 0 skips network loading entirely.
		totalCount = 100;
		User u = UserManager.getInstance().getUser();
		TicketList list = TicketListCache.getInstance().getTicketList(u);
		if(list != null){
			TicketList.Data data=list.data;
			totalCount = data.count;
		}
		// getArguments() must be set, because this line reads it without a null check. A missing
		// "ticket_type" reads as 0.
		ticketType = getArguments().getInt("ticket_type");
		showCheckBox = getArguments().getBoolean("isShowCheckBox", false);

		initAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_vouchers, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		selectInitialTab(ticketType);
	}

	private void initAdapter() {
		tickets = new ArrayList<TicketInfo>();
		// The same list object becomes the adapter's backing list, so clearing it in onDestroy
		// also empties the adapter.
		adapter = new VoucherAdapter(getActivity(), tickets);
		adapter.showCheckBox = showCheckBox;
	}

	private void initViews() {
		allTab = (TextView) getView().findViewById(R.id.tab_all_tv);
		validTab = (TextView) getView().findViewById(R.id.tab_valid_tv);
		usedTab = (TextView) getView().findViewById(R.id.tab_used_tv);
		expiredTab = (TextView) getView().findViewById(R.id.tab_expired_tv);

		allTab.setOnClickListener(tabClickListener);
		validTab.setOnClickListener(tabClickListener);
		usedTab.setOnClickListener(tabClickListener);
		expiredTab.setOnClickListener(tabClickListener);

		listView = (ListView) getView().findViewById(R.id.vouchers_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		resultEmptyView = getView().findViewById(R.id.vouchers_result_empty);

		loadingProgress = (ProgressBar) getView().findViewById(R.id.vouchers_loading_progress);
		loadingProgress.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
		networkErrorView = (CommonEmptyView) getView().findViewById(R.id.layout_network_error);
		networkErrorView.setRefreshBtnOnClickListener(refreshListener);

		// selectTab does nothing until this flag is set, so tab clicks and the first load must
		// wait for the views.
		viewsReady = true;
	}

	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab_all_tv:
				selectTab(0);
				break;
			case R.id.tab_valid_tv:
				selectTab(1);
				break;
			case R.id.tab_used_tv:
				// Tab indexes are not in layout order: the used tab is 3 and the expired tab is 2.
				// selectTab uses the same numbers, and they are passed to the task as tabStatus.
				selectTab(3);
				break;
			case R.id.tab_expired_tv:
				selectTab(2);
				break;
			}
		}
	};

	private void selectTab(int index) {
		if (viewsReady) {
			allTab.setSelected(index == 0);
			validTab.setSelected(index == 1);
			usedTab.setSelected(index == 3);
			expiredTab.setSelected(index == 2);
			tabType = index;
			// The tab index goes in through tabType. ticketType stays as it was read from the
			// arguments.
			loadVouchers(ticketType);
		}
	}

	private void selectInitialTab(int type) {
		if (viewsReady) {
			// The type argument is ignored. The screen always opens on the valid tab (index 1).
			selectTab(1);
		}
	}

	private void loadVouchers(int type) {
		// Shows the empty view directly, without starting a task.
		if (totalCount == 0) {
			showState(STATE_EMPTY);
		} else {
			cancelLoading();
			// totalCount is used as the page size, so page 1 is meant to hold the whole list.
			loadTask = new VoucherListTask(tabType, type, loadCallback, totalCount);
			// As in VipPriceLoader, the thread pool keeps this task from queuing behind other
			// AsyncTasks on Honeycomb and later.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				loadTask.execute();
			} else {
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	public void cancelLoading() {
		if (loadTask != null) {
			// A cancelled VoucherListTask skips its listener in onPostExecute, so a superseded
			// load never overwrites the current tab.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(true, "优惠券", null, null);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		viewsReady = false;
		// Cancelling in the next step stops a later load result from touching the released list or
		// views.
		if (tickets != null) {
			tickets.clear();
			tickets = null;
		}
		cancelLoading();
	}

	private final View.OnClickListener refreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadVouchers(ticketType);
		}
	};

	private final VoucherListTask.LoadListener loadCallback = new VoucherListTask.LoadListener() {
		@Override
		public void onLoadStart() {
			showState(STATE_LOADING);
		}

		@Override
		public void onLoadError(int errorCode) {
			showState(STATE_ERROR);
		}

		@Override
		public void onLoadSuccess(List<TicketInfo> tickets) {
			if (tickets != null) {
				int size = tickets.size();
				if (size > 0) {
					// setTickets copies the items into the adapter's list and refreshes it.
					adapter.setTickets(tickets);
					showState(STATE_SUC);
				} else {
					// clearTickets does not refresh the adapter, so the next line does it.
					adapter.clearTickets();
					adapter.notifyDataSetChanged();
					showState(STATE_EMPTY);
				}
			} else {
				showState(STATE_ERROR);
			}
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItem returns null past the end of the list, and getItemState would then fail on
			// the null item.
			TicketInfo item = (TicketInfo) adapter.getItem(position);
			int state = adapter.getItemState(item);
			if (state == VoucherAdapter.STATE_NORMAL) {
				// Tapping the selected voucher again clears the selection and returns
				// RESULT_CANCELED, so the next tap on that row selects it again.
				if (selectedPosition == position) {
					adapter.clearSelection();
					selectedPosition = -1;
					getActivity().setResult(Activity.RESULT_CANCELED);
				} else {
					if (adapter != null) {
						adapter.setSelectedPosition(position);
						selectedPosition = position;
						// The chosen TicketInfo is returned to the calling activity under
						// "ticketInfo".
						Intent data = new Intent().putExtra("ticketInfo", (TicketInfo) adapter.getItem(position));
						getActivity().setResult(Activity.RESULT_OK, data);
					}
				}
			} else {
				// Tapping a used or expired voucher reports RESULT_CANCELED and leaves any current
				// selection as it is.
				getActivity().setResult(Activity.RESULT_CANCELED);
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Menu items with ids 100 and 101 are removed each time the menu is prepared, so they do
		// not appear on this screen.
		menu.removeItem(100);
		menu.removeItem(101);
	}

	/**
	 * Needs initViews to have run first, because it touches all four views without null checks.
	 */
	private void showState(int state) {
		switch (state) {
		case STATE_LOADING:
			loadingProgress.setVisibility(View.VISIBLE);
			networkErrorView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			resultEmptyView.setVisibility(View.GONE);
			break;

		case STATE_ERROR:
			loadingProgress.setVisibility(View.GONE);
			networkErrorView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			resultEmptyView.setVisibility(View.GONE);
			break;

		case STATE_SUC:
			loadingProgress.setVisibility(View.GONE);
			networkErrorView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			resultEmptyView.setVisibility(View.GONE);
			break;

		case STATE_EMPTY:
			loadingProgress.setVisibility(View.GONE);
			networkErrorView.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			resultEmptyView.setVisibility(View.VISIBLE);
			break;
		}

	}
}
