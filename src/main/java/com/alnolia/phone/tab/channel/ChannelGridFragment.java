package com.alnolia.phone.tab.channel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.ChannelGuide;
import com.alnolia.phone.settings.ObjectSpUtil;
import com.alnolia.phone.tab.channel.ranking.RankingRecommendFragment;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment of grid view user gets to select a channel from all channels
 *
 */
@SuppressLint("NewApi")
public class ChannelGridFragment extends CustomActionBarFragment implements AdapterView.OnItemClickListener {

    private ChannelListLoader loader;
    private DragGridView gridView;
    private ChannelAdapter adapter;
    private ChannelSelectListener selectListener;
    private ProgressBar progressBar;
    private IndexPopup guide;
    private ChannelItem recentItem;

	private ChannelListLoader.ChannelListCallback loaderCallback = new ChannelListLoader.ChannelListCallback() {

		@Override
		public void onStart() {
			// Called by the loader before results arrive; the progress bar is already shown by
			// initViews, so this re-shows it on a reload.
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onLoaded(List<ChannelItem> channels) {
	        // The adapter only redraws after notifyDataSetChanged, so both calls are needed before
	        // the spinner is hidden.
	        adapter.setItems(channels);
	        adapter.notifyDataSetChanged();
	        updateRecentItem();
			progressBar.setVisibility(View.GONE);
			if (isAdded() && ChannelGuide.checkFirstLaunch(getActivity())) {
				showGuide();
			}
		}
		
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new ChannelListLoader(getActivity());
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.channel_gridlist, container, false);
		initViews(v);
		return v;
	}
	

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(AppUtils.isSmartBar()){
            clearOverFlowMenu(menu);
            clearSmartBarView();
            resetActionBar(false, false, "频道");
            setActionBarBack(true);
            addSmartBarViewTop(1, R.drawable.action_bar_play_record);
            addSmartBarViewTop(0, R.drawable.action_bar_search);
            invalidateSmartBarArea();
        } else{
            addSearchMenu(menu);
        }   
    }
    
	
	@Override
	public void onResume(){
		super.onResume();
		// The list starts empty on first resume, so the loader runs then; once channels are
		// present, returning to this screen keeps the current, possibly user-reordered order
		// instead of reloading.
		if(adapter.getItems().isEmpty()) {
			loader.loadChannels(loaderCallback);
		} else {
			updateRecentItem();
		}
	}
	
	
	/**
	 * Saves the current channel order so it survives a restart
	 */
	@Override
    public void onPause() {
        super.onPause();
        // An empty list is never saved, so a load that has not finished yet cannot overwrite the
        // stored order with nothing.
        if(adapter != null && adapter.getItems() != null && !adapter.getItems().isEmpty()){
            List<ChannelItem> list = new ArrayList<ChannelItem>(adapter.getItems());
            // the recent item only shows the recent channel; it is no channel of the saved list
            list.remove(recentItem);
        	// The stored object is reused when present so fields other than channel_list, such as
        	// update_time, keep their saved values.
        	ChannelItemList objectlist = (ChannelItemList)ObjectSpUtil.loadObject("ChannelItemList");
            if(null == objectlist){
            	objectlist = new ChannelItemList();
            }		
            // The array is rebuilt from the adapter order on every pause, so the saved order
            // always matches what the grid shows, including drag reorders.
            ChannelItemData[] datas = new ChannelItemData[list.size()];
            objectlist.channel_list = datas;
            for(int i=0;i<list.size();i++){
            	ChannelItem item = list.get(i);
            	ChannelItemData data = new ChannelItemData();
            	data.title = item.title;
            	data.iconId = item.iconId;
            	data.topIconId = item.topIconId;
            	data.iconPath = item.iconPath;
            	// ChannelItem keeps this value as type while the stored form names it
            	// resource_type.
            	data.resource_type = item.type;
            	data.channelType = item.channelType;
            	data.channel_type = item.channel_type;
            	data.list_url = item.list_url;
            	data.recommend_url = item.recommend_url;
            	datas[i] = data;
            }
            ObjectSpUtil.saveObject("ChannelItemList", objectlist);
        }
    }
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        int itemId = item.getItemId();
	        // Item 102 is consumed here without action, so it never reaches the base class
	        // handling.
	        if (itemId == 102) {
	           return true;
	       } else{
	           return super.onOptionsItemSelected(item);
	       }
	    }
	
	
	private void initViews(View view) {
        gridView = (DragGridView)view.findViewById(R.id.channel_gridview);
        adapter = new ChannelAdapter(getActivity());
        gridView.setAdapter(adapter);
        // setChoiceMode on GridView exists only from API 11, which is why the class suppresses
        // NewApi lint.
        if(Build.VERSION.SDK_INT >= 11) {
        	gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        }
        gridView.setOnItemClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.common_empty_view_loading_pb);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
		progressBar.setVisibility(View.VISIBLE);
	}

	
	/**
	 * Opens the selected channel item
	 * @param parent the adapter view
	 * @param view the clicked view 
	 * @param position the index of selected item
	 * @param id unused
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		 ChannelItem channel = adapter.getChannelItem(position);
		 channel.getArguments();
		 // These five types and ranking are handled here and return early; every other channel
		 // goes to the select listener.
		 if(channel.channel_type.equals("joke") || channel.channel_type.equals("yule") || channel.channel_type.equals("beauty") || channel.channel_type.equals("video") || channel.channel_type.equals("life")){
			 ((MainActivity)getActivity()).switchToChannel(channel.channel_type);
			 return;
		 }else if(channel.channel_type.equals("ranking")){
				Intent intent = new Intent(getActivity(), FragmentActivity.class);
				intent.putExtra("intent_fragment_name", RankingRecommendFragment.class.getName());
				getActivity().startActivity(intent);
				
			 return;
		 }
		 if (selectListener != null) {
			 selectListener.onChannelSelected(channel);
		 }
	}
	
    /**
     * Sets the listener notified when a channel is selected
     */
    public void setSelectListener(ChannelSelectListener listener) {
        selectListener = listener;
    }
       
    /**
     * Listener to process the event of selecting a channel item
     *
     */
    public interface ChannelSelectListener {
        /**
         * Callback to process the selected channel
         *
         * @param channel the selected channel
         */
        void onChannelSelected(ChannelItem channel);
    }

    /**
     * Puts the loader's recently watched channel in the recent slot (index 5)
     */
    public void updateRecentItem() {
        ChannelItem channelItem = loader.onStart();
        if(null != channelItem && adapter != null && adapter.getCount() > 5){
			// Items are compared by iconId, so a recent channel with the same icon as the current
			// slot leaves it untouched. The recent item goes before the sixth channel, in place of an
			// older recent item, so no channel of the list leaves the grid.
			if(adapter.getChannelItem(5).iconId != channelItem.iconId){
				adapter.getItems().remove(recentItem);
				recentItem = channelItem;
		        adapter.addItem(channelItem, 5);
			}
        }
    }

	public void showGuide(){
	    if(getActivity() != null){
			// The popup is built on the application context; show() anchors it to this fragment's
			// root view.
			guide = new IndexPopup(getActivity().getApplicationContext());
			if (guide != null) {
				guide.showAt(getView());
			}
	    }
	}
	
}
