/*
 * Lets the user pick subscribed channels from a grid. When the activity is created, a background
 * task fetches the channel list through DataProxy. It hands the list to the adapter, then shows
 * either the operate bar or the empty view. Tapping a channel flips its check, and unchecking
 * deletes its stored row at once. OK replaces every stored row with the checked channels and
 * closes on success, while cancel just closes.
 */
package com.alnolia.phone.tab.channel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.alnolia.data.local.DefineChannelDao;
import com.alnolia.data.local.DefineChannelInfo;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.ChannelDefine;
import com.alnolia.phone.data.ChannelDefineList;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * the controller class of user-defined channel activity
 * 
 *
 */
public class ChannelManageFragment extends CustomActionBarFragment{
	private GridView gridView;
	private View operateView;
	private CommonEmptyView emptyView;
	private View okView,cancelView;
	private ChannelManageAdapter adapter;
	/**
	 * Replaced by each loadChannels call and set to null when cancelled.
	 */
	private ChannelLoadTask loadTask;
	/**
	 * Set in onActivityCreated and used for the toasts in saveChannels.
	 */
	private Context context;
	/**
	 * Callback interface of item clicking for grid view
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ChannelDefine channel = adapter.getChannel(position);
			// Checking only flips the flag; rows are written on OK, but an uncheck deletes the row
			// straight away.
			channel.isCheck = !channel.isCheck;
			adapter.notifyDataSetChanged();
			deleteIfUnchecked(channel);
		}
	};
	/**
	 * Callback interface of button clicking
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.text_ok:
				saveChannels();
				break;
			case R.id.text_cancel:
				getActivity().finish();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.channel_manage, container, false);
		initViews(v);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    // Loading starts here, so the grid fills once the activity exists.
	    context = getActivity();
		loadChannels();
		super.onActivityCreated(savedInstanceState);
	}

	private void initViews(View view) {
		operateView = view.findViewById(R.id.view_operate);
		cancelView = view.findViewById(R.id.text_cancel);
		okView = view.findViewById(R.id.text_ok);
		gridView = (GridView) view.findViewById(R.id.channel_manage_gridview);
		adapter = new ChannelManageAdapter(getActivity());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		okView.setOnClickListener(clickListener);
		cancelView.setOnClickListener(clickListener);
		emptyView = (CommonEmptyView) view.findViewById(R.id.empty_view);
		// Retry reruns the load, which first cancels any running task.
		emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadChannels();
			}
		});
	}

	@TargetApi(11)
	private void loadChannels() {
		cancelLoadTask();
		loadTask = new ChannelLoadTask();
		// From API 11, plain execute runs tasks one at a time on one thread, so the thread pool is
		// chosen there.
		if (Build.VERSION.SDK_INT < 11) {
			loadTask.execute();
		} else {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	/**
	 * Cancels the channel loading task
	 */
	private void cancelLoadTask() {
		// cancel(true) may interrupt the background thread; showChannels also checks isCancelled,
		// so a stale result is dropped.
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.channel_order, true);
    }

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no result reaches
		// the views after destroy.
		cancelLoadTask();
	}

	/**
	 * Write the information of selected channels into database
	 */
	protected void saveChannels() {
		// Any saved row with a negative id sets this to false, and later successes do not reset
		// it.
		boolean ok = true;
		List<ChannelDefine> checkedChannles = adapter.getCheckedChannels();
		if (checkedChannles.size() > 0) {
			DefineChannelDao dao = new DefineChannelDao();
			// Every row with _id above 0 is removed first, so the stored set is replaced rather
			// than appended to.
			dao.delete("_id > 0", null);
			for (ChannelDefine channel: checkedChannles) {
				DefineChannelInfo info = toChannelInfo(channel);
				DefineChannelInfo saved = dao.saveChannel(info);
				ok = saved.id < 0 ? false : ok;
			}
			
			// Only a full success closes the screen; otherwise the user stays and can press OK
			// again.
			if (ok) {
				Toast.makeText(context, "订阅成功", Toast.LENGTH_SHORT).show();
				getActivity().finish();
			} else {
				Toast.makeText(context, "订阅失败，请重试", Toast.LENGTH_SHORT).show();
			}
		} else {
			// With nothing checked, the stored rows are left as they are.
			Toast.makeText(context, "请选择订阅频道", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Synchronized on the fragment; rows are matched by the channel's index, not by a database id.
	 */
	protected synchronized void deleteIfUnchecked(ChannelDefine channel) {
		if(!channel.isCheck) {
			new DefineChannelDao().deleteByIndex(channel.index);
		}
	}

	/**
	 * Only index, icon, title and url are stored; the isCheck flag is not copied.
	 */
	private DefineChannelInfo toChannelInfo(ChannelDefine channel) {
		DefineChannelInfo c = new DefineChannelInfo();
		c.index = channel.index;
		c.icon = channel.icon;
		c.title = channel.title;
		c.url = channel.url;
		return c;
	}
	/**
	 * Asynchronous task to load channels
	 */
	private class ChannelLoadTask extends AsyncTask<Void, Integer, ChannelDefineList> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the fetch, so the loading page shows while the proxy
			// call runs.
			emptyView.showLoadingPage();
		}
		
		@Override
		protected ChannelDefineList doInBackground(Void... params) {
			return fetchChannels(params);
		}
		
		@Override
		protected void onPostExecute(ChannelDefineList result) {
			showChannels(result);
		}
		/**
		 * Loads the channel list through the data proxy
		 * @return the channel list
		 */
		protected ChannelDefineList fetchChannels(Void ...params) {
			// Called from doInBackground, so this proxy call runs off the main thread.
			return DataProxy.getInstance().getDefineChannel();
		}
		/**
		 * Show channels in grid view
		 * @param result the channel list to be shown 
		 */
		protected void showChannels(ChannelDefineList result) {
			if (!isCancelled()) {
				// A null result hides the operate bar and shows the empty notice with its retry
				// button.
				if (result != null) {
					operateView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					List<ChannelDefine> channles = new ArrayList<ChannelDefine>();
					for (ChannelDefine channle: result.data){
						channles.add(channle);
					}
					// The adapter gets a new list, not result.data itself.
					adapter.markCheckedChannels(channles);
					adapter.notifyDataSetChanged();
				} else {
					operateView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyView.showEmptyNotice();
				}
				// The loading indicator is hidden on success and on failure alike.
				emptyView.hideLoadingIndicator();
			}
		}
	}

}
