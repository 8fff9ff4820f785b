/*
 * Runs the download screen for one EpisodeList: the user picks episodes, a quality profile and a
 * target, then downloads go to local storage or become tasks on a remote device. Setup in
 * onActivityCreated reads the EpisodeList argument, builds the profile buttons and episode list,
 * and can load remote devices in the background. Choosing a remote target then loads that device's
 * existing tasks so the list can mark them. deviceIndex is shared state read by most paths: 0
 * means this device and n means devices.get(n - 1). Worker threads and a two-second Timer report
 * back through messageHandler or View.post, and the select-all button stays disabled from a tap
 * until msgTaskDone or a cancel path re-enables it.
 */
package com.alnolia.phone.tab.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.logging.Log2;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.config.FeatureSwitch;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.remote.Device;
import com.alnolia.phone.data.remote.DevicesListResponse;
import com.alnolia.phone.data.remote.RemainSpaceResponse;
import com.alnolia.phone.data.remote.Task;
import com.alnolia.phone.data.remote.TasksListResponse;
import com.alnolia.phone.download.CustomSpinner;
import com.alnolia.phone.download.DownloadHelper;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.player.UrlProfileSelector;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.settings.StoragePaths;
import com.quavelio.kankan.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles clicks for the select-all and delete layouts inside the download control bar.
 */
public class DownloadFragment extends CustomActionBarFragment implements View.OnClickListener {

    private CustomSpinner deviceSpinner;
    private ListView episodeListView;
    private DownloadEpisodeAdapter episodeAdapter;

    /**
     * Selected download target: 0 is this device and any n > 0 is devices.get(n - 1); with two
     * remote devices, 2 selects devices.get(1).
     */
    private int deviceIndex = 0;
    private RadioGroup profileChoiceGroup;
    /**
     * Position of the checked profile button, which is also the URL index in urlProvider because
     * the buttons fill the first children of the group.
     */
    private int profileIndex;
    /**
     * Profile id passed to every download; it starts from the saved preference, and
     * initProfileSelector falls back when that preference can't be used.
     */
    private int profileId;
    private UrlProfileSelector urlProvider;

    private TextView selectAllButton;
    private View selectAllLayout;
    private View deleteLayout;
    private EpisodeList episodeList;
    private View downloadControlLayout;
    private TextView storageUsageView;
    /**
     * Created in startRefresh and cancelled in stopRefresh; null while the fragment is paused.
     */
    private Timer refreshTimer;

    /**
     * Last non-empty selection reported by the adapter; an emptied selection hides the control bar
     * but leaves this list as it was.
     */
    private List<Episode> selectedEpisodes;
    private ProgressDialog progressDialog;
    /**
     * Remote devices that have both a pid and a path_list; stays null when the device list request
     * returns nothing.
     */
    private List<Device> devices;
    private DeviceListLoader deviceListLoader;
    private TextView localVideoNumView;// 本地视频数
    /**
     * What codes for messageHandler; 0, 1, 3, 4 and 4444 are handled too but have no named
     * constant.
     */
    protected final int msgUpdateCount= 77;
    protected final int msgTaskDone =88;
    protected final int msgRemoteError = 99;
    /**
     * Bound to the looper of the thread that constructs the fragment, so worker threads send UI
     * updates here instead of touching views themselves.
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            Context activity = getActivity();
            switch (msg.what) {
                case 0:
                    if (activity != null) {
                        Toast.makeText(activity, activity.getString(R.string.tips_add_to_my_video), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    // Besides the toast, this code drops the current selection.
                    episodeAdapter.clearSelection();
                    Toast.makeText(activity, "未检测到SDCard" , Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(activity, "任务已存在" , Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(activity, "空间不足" , Toast.LENGTH_SHORT).show();
                    break;
                case msgUpdateCount:
                    int count = msg.arg1;
                    if(localVideoNumView != null){
                        // The badge caps at 99: a count of 7 shows "7" on the small background, 42
                        // shows "42" on the big one, and 150 shows "99+".
                        if(count <= 99){
                            localVideoNumView.setText(""+count);
                        }else{
                            localVideoNumView.setText("99+");
                        }
                        if (count < 10) {
                            localVideoNumView.setBackgroundResource(R.drawable.result_list_btn_download_list_pop_small);

                        } else {
                            localVideoNumView.setBackgroundResource(R.drawable.result_list_btn_download_list_pop_big);
                        }
                    }
                    break;
                case msgTaskDone:
                    // Only the local count is re-read from the service here; for a remote target
                    // the worker thread has already posted that device's task count.
                    if(deviceIndex ==0){
                        refreshVideoCount();
                    }
                    // Resets the screen after any download attempt: selection, control bar,
                    // progress dialog and the button disabled in onClick.
                    episodeAdapter.clearSelection();
                    downloadControlLayout.setVisibility(View.GONE);
                    dismissProgressDialog();
                    selectAllLayout.setEnabled(true);
                    break;
                case msgRemoteError:
                    Toast.makeText(getActivity(), "下载失败，远程设备获取出错", Toast.LENGTH_SHORT).show();
                    break;
                case 4444:
                    Toast.makeText(activity, "未知错误：" + msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
    private final DownloadEpisodeAdapter.EpisodeSelectListener episodeSelectionListener =
        new DownloadEpisodeAdapter.EpisodeSelectListener() {
            @Override
            public void onSelectionChanged(List<Episode> selected, final int position) {
                // Any non-empty selection shows the control bar with its count in the label.
                if (selected != null && selected.size() > 0) {
                    selectedEpisodes = selected;
                    downloadControlLayout.setVisibility(View.VISIBLE);
                    updateSelectAllText(selected.size());
                } else {
                    downloadControlLayout.setVisibility(View.GONE);
                }
                
                // When the last row is toggled, the list is re-anchored on it after the next
                // layout pass, at the top offset of getChildAt(position) or 0 if no such view
                // exists, so the row keeps its place when the bar's visibility change relays the
                // list out.
                if(position == episodeAdapter.getCount()-1){
                	episodeListView.post(new Runnable() {
						
						@Override
						public void run() {
							View v = episodeListView.getChildAt(position) ;
			                int offset = v == null ? 0 : v.getTop() ;
			                episodeListView.setSelectionFromTop(position, offset) ;						
						}
					});
                }
                
            }

			@Override
			public void onEpisodeClick(Episode episode) {
			}
        };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_detail_download, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before initViews, which reads episodeList for the adapter, the profile choices
        // and the start index.
        loadEpisodeArguments();

        initViews();
        // Remote devices are fetched only when feature switch 8 is on; without them the spinner is
        // never filled and deviceIndex stays 0.
        if (FeatureSwitch.isEnabled(8)) {
            deviceListLoader = new DeviceListLoader();
            // From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool
            // executor lets this load run alongside other tasks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                deviceListLoader.execute(new Void[0]);
            } else {
                deviceListLoader
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }
    }

    @Override
	public void onResume() {
		super.onResume();
		
		if(episodeList!=null)
			setTitle(true, episodeList.title, null, null);
		
		// Paired with stopRefresh in onPause so the timer runs only while the fragment is resumed.
		startRefresh() ;
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setupMenu(menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    
    private void startRefresh(){
    	// Fires at once and then every 2000 ms on the Timer's own thread, so refreshStorageUsage
    	// can make a blocking network call for a remote device.
    	refreshTimer = new Timer() ;
		refreshTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				refreshStorageUsage() ;
			}
		}, 0, 2000) ;
    }
    
    private void stopRefresh(){
    	if(refreshTimer!=null){
    		refreshTimer.cancel() ;
    		refreshTimer  = null ;
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefresh();
    }

    /**
     * Written on the timer thread and read inside the runnable posted to the view.
     */
    private String usageText ;
    private void refreshStorageUsage(){
    	if(deviceIndex==0){
    		usageText = formatStorageUsageString(  StoragePaths.getStoragePath()  ) ;
    	}
    	else {
    		
    		// deviceIndex - 1 maps the spinner position to the devices list, and only the first
    		// ';'-separated path is queried; a path_list of "a;b" queries "a".
    		String pid = devices.get(deviceIndex - 1).pid ;
    		String path_list[] = devices.get(deviceIndex - 1).path_list.split(";") ;
    		String path = path_list[0] ;
    		
    		RemainSpaceResponse response = DataProxy.getInstance().queryDevicesSpace(pid, path) ;
    		
    		// Reads only the first entry of the space array; a null response or an empty array
    		// shows a fixed message instead.
    		if (response != null && response.space != null && response.space.length > 0) {
    			long remain = response.space[0].remain ;
    			usageText = String.format(getActivity().getString(R.string.storage_usage), formatSize(  remain  )) ;
            } else {
                usageText = "无法获取剩余空间" ;
            }
    		
    	}
    	
    	// Posted because this method runs on the Timer thread and views may only be changed on the
    	// UI thread; the catch keeps a failing setText inside the runnable.
    	storageUsageView.post( new Runnable() {
			
			@Override
			public void run() {
				try
				{
					storageUsageView.setText(usageText);
				} catch(Exception e)
				{
					e.printStackTrace();
				}
				
			}
		});
    }
    
    private void setupMenu(Menu menu) {
        // Cleared first so that repeated calls replace the item instead of adding another one.
        menu.clear();

        View customView = LayoutInflater.from(getActivity()).inflate(
            R.layout.download_local_video_menu_view, null);

        // Item id and order 99, with a custom action view that holds the video count badge.
        menu.add(Menu.NONE, 99, 99, "本地视频").setActionView(customView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Kept so msgUpdateCount can update the badge; the handler skips counts while this view is
        // null.
        localVideoNumView = (TextView) customView.findViewById(R.id.local_video_num);

        // Cached for refreshVideoCount; when the service is null the badge is left unset here.
        mService = KankanService.getInstance();

        if (mService != null) {
            int count = mService.getTaskList().length;
            sendVideoCountMessage(count);
        }

        customView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("fragment", "local_fragment");
                // Tells the opened screen whether to show the remote or the local list, based on
                // the target chosen in the spinner.
                if (deviceIndex != 0) {
                    intent.putExtra("remote", true);
                } else {
                    intent.putExtra("local", true);
                }
                getActivity().startActivity(intent);
            }
        });

    }

    private void sendVideoCountMessage(int count) {
        Message msg = new Message();
        msg.what = msgUpdateCount;
        msg.arg1 = count;
        messageHandler.sendMessage(msg);
    }

    private void initViews() {
    	
    	storageUsageView = (TextView) getView().findViewById(R.id.storage_usage);
    	// Seeds the label with local free space before the timer's first tick replaces it.
    	storageUsageView.setText(String.format(getActivity().getString(R.string.storage_usage), getAvailableSize(StoragePaths.getStoragePath())));
        
        // choose downloader - devices
        deviceSpinner = (CustomSpinner) getView().findViewById(R.id.downloader_choose);

        // choose profile
        profileChoiceGroup = (RadioGroup) getView().findViewById(R.id.profile_choice_group);
        // The buttons must exist before the listener is attached.
        setupProfileChoices();
        profileChoiceGroup
            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Walks the children to find the checked button's position; since the buttons
                    // fill the first children, that position is also the URL index. A new position
                    // stores its profile id and saves it as the download profile preference.
                    for (int i = 0; i < group.getChildCount(); i++) {
                        if (group.getChildAt(i).getId() != checkedId)
                            continue;
                        if (i != profileIndex) {
                            profileIndex = i;
                            Episode.Part.URL url = urlProvider.getUrlAt(profileIndex);
                            profileId = url.profile;
                            AppPrefs.getInstance().setDownloadProfile(profileId);
                        }
                    }
                }
            });

        // episode list
        episodeListView = (ListView) getView().findViewById(R.id.list);
        episodeAdapter = new DownloadEpisodeAdapter(episodeList.type, episodeList);
        episodeAdapter.setListener(episodeSelectionListener);
        episodeListView.setAdapter(episodeAdapter);
        // Highlights the episode to start from, taken from the play record.
        episodeAdapter.setCurrentIndex(getStartEpisodeIndex());

        // download select control layout
        downloadControlLayout = getView().findViewById(R.id.download_control_layout);
        selectAllButton = (TextView) downloadControlLayout.findViewById(R.id.select_all_btn);
        selectAllLayout = downloadControlLayout.findViewById(R.id.select_all_btn_layout);
        // Both layouts route to onClick, which switches on the view id.
        selectAllLayout.setOnClickListener(this);
        deleteLayout = downloadControlLayout.findViewById(R.id.delete_btn_layout);
        deleteLayout.setOnClickListener(this);
    }

    private int getStartEpisodeIndex() {
        PlayRecordDao dao = new PlayRecordDao();
        // Uses the first record for this list id; an unplayed list yields a new record, which
        // selects the first episode's own index.
        PlayRecord record = (PlayRecord) dao.getPlayRecord(episodeList.id).get(0);
        if (!record.isNewRecord()) {
            // A stored index inside the episode array is used as is; otherwise an online record is
            // matched by CloudRecordUtils, and any other case falls through to 0. With 10
            // episodes, index 3 returns 3, while index 12 with isOnline 0 returns 0.
            if (record.index < episodeList.episodes.length) {
                return record.index;
            } else if (record.isOnline == 1) {
                return CloudRecordUtils.matchEpisodeIndex(episodeList, record).index;
            }
        } else {
            return episodeList.episodes[0].index;
        }
        return 0;
    }

    private void setupDeviceSpinner(String[] names) {
        deviceSpinner.setItems(names, new CustomSpinner.OnItemChooseListener() {
            @Override
            public void onItemChosen(View view, int position) {
                // Picking the position that is already selected does nothing.
                if (deviceIndex != position) {
                    deviceIndex = position;
                    if (deviceIndex == 0) {
                        episodeAdapter.setMarkHidden(false);
                        // update local video number count
                        refreshVideoCount();
                    } else {
                        // Marks are hidden for a remote target until DeviceTasksLoader has marked
                        // that device's tasks.
                        episodeAdapter.setMarkHidden(true);
                        // load the tasks already on the remote device
                        DeviceTasksLoader deviceTasksLoader = new DeviceTasksLoader();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            // Passes the chosen device's pid; position 1 maps to devices.get(0).
                            deviceTasksLoader.execute(devices
                                .get(position - 1).pid);
                        } else {
                            deviceTasksLoader
                                .executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, devices
                                        .get(position - 1).pid);
                        }
                    }
                    // Switching target drops the selection and restarts the timer so the storage
                    // label is updated at once for the new target.
                    downloadControlLayout.setVisibility(View.GONE);
                    episodeAdapter.clearSelection();
                    stopRefresh() ;
                    startRefresh() ;
                }
            }
        });
    }

    private void setupProfileChoices() {
        // Sets profileId and urlProvider, which the loop below relies on.
        initProfileSelector();

        String[] profiles = urlProvider.getProfileNames();

        profileIndex = urlProvider.findIndexByProfile(profileId);
        
        LayoutInflater inflater = LayoutInflater.from(getActivity()) ;

        for (int i = 0; i < profiles.length; i++) {
            // Each button is inserted at index i while dividers are appended, so the buttons keep
            // the first children: with three profiles the order ends b0, b1, b2, divider, divider.
            // The checked-change listener relies on this to map a child position to a URL index.
            RadioButton button = (RadioButton) inflater.inflate(
                R.layout.download_profile_choice_item, null);
            String name = profiles[i];
            // A non-empty name is cut to its first two characters; an empty or null name gets a
            // placeholder label.
            button.setText(TextUtils.isEmpty(name) ? "未知" : name.substring(0, 2));
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            profileChoiceGroup.addView(button, i, params);

            // divider
            if (i < profiles.length - 1) {
                View divider = new View(getActivity());
                divider.setBackgroundResource(R.drawable.vertical_separater);
                LinearLayout.LayoutParams dparams = new LinearLayout.LayoutParams(
                		(int)getResources().getDimension(R.dimen.channel_grid_list_spacing), 
                		(int)getResources().getDimension(R.dimen.download_folder_title_layout_height)    ); 
                
                profileChoiceGroup.addView(divider, dparams);
            }

            // Checks the button for the resolved profile index.
            if (i == profileIndex) {
                profileChoiceGroup.check(button.getId());
            }
            
        }
    }

    private void initProfileSelector() {
        // Saved preference first; 0 means none was saved.
        profileId = AppPrefs.getInstance().getDownloadProfile();
        // Profiles come from the URLs of the first part of the first episode, so the choices
        // reflect only that part.
        Episode.Part firstPart = episodeList.episodes[0].getPartByIndex(0);
        List<Episode.Part.URL> urls = firstPart.getURLS();
        urlProvider = new UrlProfileSelector(getActivity(), urls);
        
        // fall back to the default profile
        if (profileId == 0 || !urlProvider.hasProfile(profileId)) {
            profileId = urlProvider.getHighestUrl().profile;
        }
    }

    private void updateSelectAllText(int num) {
        selectAllButton.setText("下载" + num + "个");
    }

    public void refreshVideoCount() {
        int count = 0;
        // The count is 0 when the service or its task list is unavailable.
        if (mService != null && mService.getTaskList() != null) {
            count = mService.getTaskList().length;
        }
        sendVideoCountMessage(count);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open selection bar; only a later press reaches the default
        // handling.
        if (isDownloadControlVisible()) {
            downloadControlLayout.setVisibility(View.GONE);
            episodeAdapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }
    
    

	private void loadEpisodeArguments() {
        // An episodeList that is already set is kept; the argument is read only when the field is
        // null.
        if (episodeList == null) {
            episodeList = (EpisodeList) getArguments().getSerializable("episode_detail");
        }

    }

    public boolean isDownloadControlVisible() {
        return downloadControlLayout.getVisibility() == View.VISIBLE;
    }

    class DeviceListLoader extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            onDevicesLoaded(result);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadDevices(params);
        }

        /**
         * Runs on the worker thread and keeps only devices with both a path_list and a pid, since
         * the space query and task creation use both.
         */
        protected Void loadDevices(Void... params) {
            DevicesListResponse response = DataProxy.getInstance().getUserDevicesList();

            if (response != null && response.peerList != null && response.peerList.length > 0) {
                devices = new ArrayList<Device>();
                for (Device device : response.peerList) {
                    String hasStorage = device.path_list;
                    String uid = device.pid;
                    if (!TextUtils.isEmpty(hasStorage) && !TextUtils.isEmpty(uid)) {
                        devices.add(device);
                    }
                }
            }

            return null;
        }

        protected void onDevicesLoaded(Void result) {
            // Runs on the UI thread and does nothing if the fragment has detached or no usable
            // device came back.
            if (getActivity() != null && devices != null && devices.size() > 0) {
                deviceSpinner.setVisibility(View.VISIBLE);
                // Moves the storage label to the left to make room for the spinner that is now
                // shown.
                storageUsageView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                storageUsageView.setPadding(
                		getActivity().getResources().getDimensionPixelOffset(R.dimen.remote_storage_usage_pading_left), 
                		0, 
                		0, 
                		0);
                LinearLayout.LayoutParams lp =(LinearLayout.LayoutParams) storageUsageView.getLayoutParams() ;
                
                lp.leftMargin = getActivity().getResources().getDimensionPixelOffset(R.dimen.remote_storage_usage_margin_left);
                
                setupDeviceSpinner(buildDeviceNames(devices));
            }
        }

        private String[] buildDeviceNames(List<Device> devices) {
            // Index 0 is the label for this device, so names line up with deviceIndex: names[i +
            // 1] is devices.get(i).name.
            String[] names = new String[devices.size() + 1];
            names[0] = "本机";
            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);
                names[i + 1] = device.name;
            }
            return names;
        }

    }

    class DeviceTasksLoader extends AsyncTask<String, Void, TasksListResponse> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The non-cancelable dialog blocks input while tasks load; onTasksLoaded dismisses it
            // on both outcomes.
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(TasksListResponse result) {
            super.onPostExecute(result);
            onTasksLoaded(result);
        }

        @Override
        protected TasksListResponse doInBackground(String... params) {
            return loadDeviceTasks(params);
        }

        protected TasksListResponse loadDeviceTasks(String... params) {
            // Runs on the worker thread: it collects the non-empty URLs of the device's tasks and
            // hands them to the adapter to mark episodes, and the list is redrawn later in
            // onTasksLoaded.
            TasksListResponse response = DataProxy.getInstance().getDeviceTasksList(params[0],
                4);
            Set<String> set = new HashSet<String>();
            if (response != null && response.tasks != null) {
                for (Task task : response.tasks) {
                    if (!TextUtils.isEmpty(task.url)) {
                        set.add(task.url);
                    }
                }
                episodeAdapter.markRemoteDownloaded(set);
            }
            return response;
        }

        protected void onTasksLoaded(TasksListResponse response) {
            // A missing response or a non-zero rtn resets the spinner to position 0 and reports a
            // network error.
            if (response == null || response.rtn != 0) {
                deviceSpinner.setSelection(0);
                Toast.makeText(getActivity(), "网络错误", Toast.LENGTH_SHORT).show();
            } else {
                // Redraws the rows with the marks set in the background, then shows the remote
                // task count on the badge.
                episodeAdapter.notifyDataSetChanged();

                // refresh count
                int count = 0;
                if (response != null && response.tasks != null) {
                    count = response.tasks.length;
                }

                sendVideoCountMessage(count);
            }
            dismissProgressDialog();
        }

    }

    private void showProgressDialog() {
        if (getActivity() != null) {
            // Created once and reused; it is non-cancelable, so it stays up until
            // dismissProgressDialog.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getActivity().getString(R.string.waiting));
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(
                    R.anim.progress_drawable_animation));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (getActivity() != null && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_all_btn_layout:
                // Stays disabled until a later path re-enables it: msgTaskDone, either of the last
                // two runnables, or the dialog's negative button.
                selectAllLayout.setEnabled(false);
                NetworkStateManager nm = NetworkStateManager.getInstance();
                // Passes three runnables: the first starts the download, the second drops the
                // selection, and the third only re-enables the button.
                nm.checkNetworkWithFailure(getActivity(), 1,
                    new Runnable() {
                        @Override
                        public void run() {
                            // A local download with no primary storage first asks, through a
                            // dialog, whether to create a download folder.
                            if (deviceIndex == 0 && StoragePaths.isPrimaryStorageMissing()) {
                                showSetDownloadPathDialog();
                            } else {
                                showProgressDialog();
                                // The download work runs off the UI thread and reports back
                                // through messageHandler.
                                new Thread() {
                                    public void run() {
                                        if (deviceIndex == 0) {
                                            DownloadHelper.downloadEpisodes(episodeList, selectedEpisodes,
                                                profileId, getActivity(), messageHandler);
                                        } else {
                                            // size() >= deviceIndex keeps deviceIndex - 1 in
                                            // range; with 2 devices, deviceIndex 2 reads
                                            // devices.get(1), while 3 fails the check and sends
                                            // msgRemoteError.
                                            boolean hasDevice = devices != null
                                                && devices.size() >= deviceIndex
                                                && !TextUtils.isEmpty(devices.get(deviceIndex - 1).pid);
                                            if (hasDevice) {
                                                String uid = devices.get(deviceIndex - 1).pid;
                                                String path_list[] = devices.get(deviceIndex - 1).path_list.split(";");
                                                String path = path_list[0];

                                                // Uses the device's first ';'-separated path, as
                                                // refreshStorageUsage does.
                                                DownloadHelper.createRemoteTasks(episodeList,
                                                    selectedEpisodes, profileId,
                                                    uid, path, getActivity(),
                                                    messageHandler);
                                                // Re-reads the device's tasks after creating them so
                                                // the badge shows the new remote count; a failed
                                                // read leaves the badge unchanged.
                                                TasksListResponse response = DataProxy
                                                    .getInstance()
                                                    .getDeviceTasksList(
                                                        uid,
                                                        4);
                                                if (response != null
                                                    && response.rtn == 0) {
                                                    int count = 0;
                                                    if (response != null && response.tasks != null) {
                                                        count = response.tasks.length;
                                                    }
                                                    sendVideoCountMessage(count);
                                                }
                                            } else {
                                                messageHandler.sendEmptyMessage(msgRemoteError);
                                            }
                                        }
                                        // Sent on every path, remote errors included, so the
                                        // screen resets and the button is enabled again.
                                        messageHandler.sendEmptyMessage(msgTaskDone);
                                    }
                                }.start();
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            downloadControlLayout.setVisibility(View.GONE);
                            episodeAdapter.clearSelection();
                            selectAllLayout.setEnabled(true);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            selectAllLayout.setEnabled(true);
                        }
                    });

                break;

            case R.id.delete_btn_layout:
                // Cancels the selection without downloading anything.
                downloadControlLayout.setVisibility(View.GONE);
                episodeAdapter.clearSelection();
                break;

            default:
                break;
        }
    }
    private void showSetDownloadPathDialog()
    {
        SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());

        builder.setTitle("注意");
        builder.setMessage(getActivity().getString(R.string.local_no_sd_download_tip));
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The folder sits under primary storage; mkdirs() returns false when it already
                // exists, so isDirectory() lets an existing folder pass.
                String dirPath = StoragePaths.getPrimaryStoragePath() + PhoneKankanApplication.downloadPath;

                File dir = new File(dirPath);

                if ((dir != null) && (dir.mkdirs() || dir.isDirectory()))
                {
                    // Continues only when the engine returns 0; it then saves the path preference
                    // and starts a local download as onClick does.
                    int ret = DownloadEngine.setDownloadPath(dirPath);

                    if (ret == 0)
                    {
                        showProgressDialog(); 
                        AppPrefs.getInstance().setDownloadPath(47);
                        new Thread()
                        {
                            public void run()
                            {
                                DownloadHelper.downloadEpisodes(episodeList, selectedEpisodes, profileId, getActivity(), messageHandler);
                                // Ends with msgTaskDone so the dialog, selection and button reset
                                // as they do after onClick.
                                messageHandler.sendEmptyMessage(msgTaskDone);
                            };
                        }.start();          
                    } else {
						  // On this failure, and on the folder failure below, only a toast and a
						  // log line are produced.
						  Toast.makeText(getActivity(), "设置失败", Toast.LENGTH_SHORT).show();
						  Log2.info("pop", "set download path fail");
					    }
                } else {
					Toast.makeText(getActivity(), "设置失败", Toast.LENGTH_SHORT).show();
					 Log2.info("pop", "set download path fail");
				    }

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Declining drops the selection and re-enables the button without starting a
                // download.
                downloadControlLayout.setVisibility(View.GONE);
                episodeAdapter.clearSelection();
                selectAllLayout.setEnabled(true);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
