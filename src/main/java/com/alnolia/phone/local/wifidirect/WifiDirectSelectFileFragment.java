/*
 * Lets the sending side pick local videos after a Wi-Fi Direct group has formed, then passes them
 * on. onCreate builds the data access objects and an empty adapter and subscribes to the
 * "add_external_video" event. Views are bound in onActivityCreated, and each onResume or matching
 * event reloads the list. Tapping items in selection mode toggles them and updates the count on
 * the confirm button. Confirming hands the selected videos, the peer connection info and the
 * Sender role to WifiDirectListFragment. Back, the home button and the all button all open a quit
 * dialog that disconnects the peer and finishes the activity.
 */
package com.alnolia.phone.local.wifidirect;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.LocalVideo;
import com.alnolia.data.local.LocalVideoDao;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class WifiDirectSelectFileFragment extends CustomActionBarFragment
		implements View.OnClickListener, AdapterView.OnItemClickListener, EventListener {
	private GridView fileGrid;
	private CommonEmptyView emptyView;
	private View bottomLayout;
	private View selectAllButton;
	private View confirmButton;
	private TextView confirmText;
	private LocalVideoDao videoDao;
	private LocalPlayRecordDao playRecordDao;
	private LocalVideoAdapter adapter;
	
	/**
	 * Read from the arguments the discovery fragment set; both stay null without arguments, and
	 * disconnectDevice then does nothing.
	 */
	private WifiP2pInfo peerInfo;
	private WifiP2pDevice peerDevice;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoDao = new LocalVideoDao();
		playRecordDao = new LocalPlayRecordDao();
		adapter = new LocalVideoAdapter(getActivity(), new ArrayList<LocalVideo>(),playRecordDao);
		// Subscription lasts for the fragment's whole life and is removed in onDestroy.
		EventBus.getInstance().register(this, "add_external_video");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_wifi_direct_selecte_file,container,false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.select_video_2_transfer_fragment_title,true);
		// Arguments are read and views bound here; onResume runs later and needs these views.
		loadArguments();
		initViews(getView());
		
	}
	
	
	private void loadArguments(){
		if(getArguments()!= null)
		{
			peerInfo = getArguments().getParcelable("intent_key_wifi_direct_info");
			peerDevice = getArguments().getParcelable("intent_key_wifi_direct_device");
		}
	}

	private void initViews(View view) {
		emptyView = (CommonEmptyView) view.findViewById(R.id.wifi_direct_select_file_empty_view);
		// Starts with the empty notice and a hidden bottom bar until refreshVideoList decides what
		// to show.
		emptyView.showEmptyNotice();
		fileGrid = (GridView) view	.findViewById(R.id.wifi_direct_select_file_gridview);
		fileGrid.setOnItemClickListener(this);
		fileGrid.setAdapter(adapter);
		
		adapter.notifyDataSetChanged();
		
		bottomLayout = view.findViewById(R.id.wifi_direct_select_file_bottom_layout);
		bottomLayout.setVisibility(View.GONE);
		selectAllButton = view.findViewById(R.id.wifi_direct_select_file_all);
		confirmButton = view.findViewById(R.id.wifi_direct_select_file_confirm);
		confirmText = (TextView) view.findViewById(R.id.wifi_direct_select_file_confirm_tv);
		
		selectAllButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshVideoList();
	}

	private void refreshVideoList() {
		// The list is read only when mService exists and is not scanning; otherwise a loading page
		// is shown, and the next resume or add_external_video event tries again.
		if (mService != null && !mService.isScanning()) {
			emptyView.showEmptyNotice();
			// A fresh DAO is made on each refresh, and selection and grid checks are cleared
			// before the new list is set, so the count restarts at zero.
			videoDao = new LocalVideoDao();
			List<LocalVideo> videoList = videoDao.find();
			
			adapter.clearVideos();
			adapter.clearSelection();
			fileGrid.clearChoices();
			adapter.setVideos(videoList);
			adapter.notifyDataSetChanged();
			
			// Exactly one of the bottom bar and the empty view is shown: 3 videos give a visible
			// bar and a hidden empty view.
			bottomLayout.setVisibility(videoList.size() > 0 ? View.VISIBLE : View.GONE);
			emptyView.setVisibility(videoList.size() > 0 ? View.GONE : View.VISIBLE);
			updateConfirmButton(0);
		} else {
			bottomLayout.setVisibility(View.GONE);
			emptyView.showLoadingPage();
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getInstance().unregister(this, "add_external_video");
	}

	@Override
	public void onEvent(Object object, String tag) {
		// Events that arrive after detaching are skipped, since the refresh needs resources and
		// views.
		if(getActivity() == null)
		{
			return;
		}
		if("add_external_video".equals(tag))
		{
			refreshVideoList();
		}
		
	}
	@Override
	public void onBackPressed() {
		showQuitDialog();
	}

	@TargetApi(14)
	private void showQuitDialog()
	{
		AlertDialog.Builder quitDialog = new AlertDialog.Builder(getActivity());
		quitDialog.setMessage(R.string.quit_wifi_direct);
		quitDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	   // Drops the link to the peer from the arguments, then closes the activity; the
            	   // cancel button only dismisses the dialog.
            	   WifiDirectUtils.disconnectDevice(getActivity(), peerDevice);
            	   getActivity().finish();
            }

        });
		quitDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }

        });

        quitDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wifi_direct_select_file_all:
			// The all button leads to the same quit dialog as back.
			goBack();
			break;
		case R.id.wifi_direct_select_file_confirm:
			sendSelectedFiles();
			break;
		default:
			break;
		}
		
	}
	@TargetApi(14)
	private void sendSelectedFiles()
	{
		// get the selected files;
		ArrayList<LocalVideo> videos = adapter.getSelectedVideos();
		// WifiDirectListFragment gets the list as a Serializable with CONNECTED status and the
		// Sender role; peerDevice is not passed on.
		Bundle bundle = new Bundle();
		bundle.putSerializable("intent_key_send_file_list", videos);
		bundle.putInt("intent_key_wifi_direct_status", WifiP2pDevice.CONNECTED);
		bundle.putParcelable("intent_key_wifi_direct_info", peerInfo);
		bundle.putString("intent_key_wifi_direct_from", "Sender");
        // and jump to peer list
		replaceFragment(WifiDirectListFragment.class, bundle);
	}
	private void goBack(){
		onBackPressed();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// selection mode
		if (adapter.getMode() == 2) {
			// With two items checked, the label shows "2" and the confirm button becomes usable.
			adapter.toggleSelection(position);
			updateConfirmButton(adapter.getCheckedCount());
			adapter.notifyDataSetChanged();
		}
		
	}
	
	protected void updateConfirmButton(int count) {
		// The count is formatted as a string into the send label; zero disables the text and makes
		// the button unclickable, so nothing can be sent empty.
		confirmText.setText(String.format(getString(R.string.transfer_file_btn_send_text), count + ""));

		if (count > 0) {
			confirmText.setEnabled(true);
			confirmButton.setClickable(true);
		} else {
			confirmText.setEnabled(false);
			confirmButton.setClickable(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
