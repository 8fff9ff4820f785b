/*
 * Lists the signed-in user's remote devices, lets the user pick the current one (stored in
 * AppPrefs by pid), opens the QR scan screen to add one, and unbinds the current one in an edit
 * mode switched by the menu item with id 6. Loading runs through a network check and then
 * LoadDevicesTask, whose background step replaces the shared devices list and whose main-thread
 * step hands it to the adapter and ticks the stored device. UnbindDeviceTask sends the current pid
 * and, on success, leaves edit mode and loads the list again. Both tasks treat return code 1004 by
 * asking for a new login and closing the activity.
 */
package com.alnolia.phone.tab.my.devicesmanage;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.event.EventBus;
import com.alnolia.event.EventListener;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.remote.Device;
import com.alnolia.phone.data.remote.DevicesListResponse;
import com.alnolia.phone.data.remote.RemoteResponse;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.orc.QuickResposeCodeActivity;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DevicesManageFragment extends CustomActionBarFragment implements View.OnClickListener, EventListener {

    private ListView deviceListView;
    private DeviceListAdapter deviceAdapter;
    /**
     * Shared by both threads: fetchDevices replaces it on a background thread, and the adapter is
     * given this same list reference afterwards.
     */
    private List<Device> devices = new ArrayList<Device>();
    private LoadDevicesTask loadDevicesTask;
    private CommonEmptyView emptyView;
    private View addFooterView;
    private View deviceTipView;
    private View unbindView;
    private Button addButton;
    private View unbindButton;
    /**
     * Drives the unbind panel, the footer's visibility, the adapter's checkboxes and the menu
     * item's title.
     */
    private boolean editMode;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.devices_manage_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // initViews must run first, because the loading callback touches addFooterView and
        // emptyView.
        loadDevices();
        // A device bound by QR scan brings the user back here: the list is loaded again.
        EventBus.getInstance().register(this, "forward_to_deviceManage");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this, "forward_to_deviceManage");
    }

    @Override
    public void onEvent(Object source, String event) {
        loadDevices();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(true, "远程设备管理", null, null);
    }

    private void loadDevices() {
        if (NetworkStateManager.getInstance() != null) {
            // The loading steps are inside the Runnable handed to checkNetwork, so whether and
            // when they run is up to that call.
            NetworkStateManager.getInstance().checkNetwork(getActivity(), 2, new Runnable() {
                @Override
                public void run() {
                    // While loading, the add footer is hidden and the empty view shown;
                    // handleDevicesResponse reverses both.
                    addFooterView.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    loadDevicesTask = new LoadDevicesTask();
                    // executeOnExecutor exists only from API level 11; the thread pool lets this
                    // task run alongside other AsyncTasks instead of waiting on the default serial
                    // executor.
                    if (Build.VERSION.SDK_INT < 11) {
                        loadDevicesTask.execute();
                    } else {
                        loadDevicesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    }

    private void initViews() {
        emptyView = (CommonEmptyView) getView().findViewById(R.id.play_record_empty_view);
        emptyView.showEmptyNotice();
        deviceTipView = getView().findViewById(R.id.view_device_tip);
        // Inflated without a parent because addFooterView attaches it to the list below.
        addFooterView = LayoutInflater.from(getActivity()).inflate(R.layout.devices_manage_add, null);
        addButton = (Button) addFooterView.findViewById(R.id.button_add);
        addButton.setOnClickListener(this);

        unbindView = getView().findViewById(R.id.view_unbind_device);

        unbindButton = getView().findViewById(R.id.unbind_device);
        unbindButton.setOnClickListener(this);

        deviceListView = (ListView) getView().findViewById(R.id.list);

        // 设置设备列表的空视图
        deviceListView.setEmptyView(emptyView);
        // The footer is added before setAdapter, which older Android versions require for footers.
        deviceListView.addFooterView(addFooterView);
        deviceListView.setOnItemClickListener(itemClickListener);
        // The adapter gets the ListView so its getCount can read the footer count.
        deviceAdapter = new DeviceListAdapter(getActivity(), deviceListView);
        deviceListView.setAdapter(deviceAdapter);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            // Positions past the device list, such as the footer row, are ignored.
            if (position >= devices.size()) {
                return;
            }
            ViewGroup viewGroup = (ViewGroup) view;
            // Child index 1 is taken as the row's checkbox, which follows the order in the row
            // layout. Tapping the already-ticked row does nothing; tapping another, say position 2
            // while 0 is ticked, moves the tick to 2 and stores the pid of devices.get(2) as
            // current.
            if (!((CheckBox) viewGroup.getChildAt(1)).isChecked()) {
                deviceAdapter.setCheckedPosition(position);
                AppPrefs.getInstance().setDeviceCurrentSet(devices.get(position).pid);
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first leaves only the item added by addUnBindMenu plus whatever the superclass
        // adds.
        menu.clear();
        addUnBindMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(6);
        if (item != null) {
            // The cancel/unbind item is shown only when there is at least one device, and its
            // title reads "cancel" in edit mode and "unbind" otherwise.
            item.setVisible(devices.size() > 0);
            if (editMode) {
                menu.findItem(6).setTitle("取消");
            } else {
                menu.findItem(6).setTitle("解绑");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean isHandle = false;
        switch (item.getItemId()) {
        case 6:
            setEditMode(!editMode);
            isHandle = true;
            break;
        default:
            isHandle = super.onOptionsItemSelected(item);
            break;
        }
        return isHandle;
    }

    /**
     * Edit mode swaps the add footer for the unbind panel; the adapter is told the mode and
     * redrawn so checkboxes appear, and the menu is refreshed so its title follows editMode.
     */
    private void setEditMode(boolean isEditMode) {
        editMode = isEditMode;
        if (editMode) {
            addFooterView.setVisibility(View.INVISIBLE);
            unbindView.setVisibility(View.VISIBLE);
        } else {
            unbindView.setVisibility(View.GONE);
            addFooterView.setVisibility(View.VISIBLE);
        }
        deviceAdapter.setEditMode(editMode);
        deviceAdapter.notifyDataSetChanged();
        refreshActionbarMenu();
    }

    class LoadDevicesTask extends AsyncTask<Void, Void, DevicesListResponse> {

        @Override
        protected DevicesListResponse doInBackground(Void... params) {
            return fetchDevices(params);
        }

        @Override
        protected void onPostExecute(DevicesListResponse result) {
            handleDevicesResponse(result);
        }

        protected DevicesListResponse fetchDevices(Void... params) {
            DevicesListResponse result = DataProxy.getInstance().getUserDevicesList();
            // Only a response with a non-null peerList replaces devices; a null response or list
            // keeps the previous devices. Arrays.asList gives a fixed-size list backed by that
            // array.
            if (null != result && null != result.peerList && result.peerList.length >= 0) {
                devices = Arrays.asList(result.peerList);
            }
            return result;
        }

        protected void handleDevicesResponse(DevicesListResponse response) {
            // The empty view and tip are hidden and the footer shown whatever the outcome, ending
            // the loading state set in loadDevices.
            emptyView.setVisibility(View.GONE);
            deviceTipView.setVisibility(View.GONE);
            addFooterView.setVisibility(View.VISIBLE);
            if (!isCancelled() && response != null) {
                if (response.rtn == 1004) {
                    Toast.makeText(getActivity(), "请重新登录", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else {
                    // The tip view is shown only when the server returned an empty device list.
                    if (devices.size() == 0) {
                        deviceTipView.setVisibility(View.VISIBLE);
                    }
                    deviceAdapter.setDevices(devices);
                    // setCheckedPosition also calls notifyDataSetChanged, which is what redraws
                    // the list after setDevices.
                    deviceAdapter.setCheckedPosition(findCurrentDeviceIndex());
                    refreshActionbarMenu();
                }
            }
            super.onPostExecute(response);
        }
    }

    /**
     * Returns the index of the device whose pid matches the stored current pid, or 0 when there is
     * no match, no stored pid, or no list. With stored "B" and pids [A, B, C] the result is 1;
     * with stored "Z" it is 0.
     */
    private int findCurrentDeviceIndex() {
        String currentPid = AppPrefs.getInstance().getDeviceCurrentSet();
        int result = 0;
        if (devices != null && !TextUtils.isEmpty(currentPid)) {
            for (int i = 0; i < devices.size(); i++) {
                if (currentPid.equals(devices.get(i).pid)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void onClick(final View v) {
        if (v == addButton) {
            openActivity(QuickResposeCodeActivity.class, null);
        } else if (v == unbindButton) {
            NetworkStateManager.getInstance().checkNetwork(getActivity(), 2, new Runnable() {
                @Override
                public void run() {
                    // Because tapping a row stores its pid, this index is the ticked row; with no
                    // stored match it falls back to the first device.
                    String currentPid = deviceAdapter.getDevice(findCurrentDeviceIndex()).pid;
                    unbindTask = new UnbindDeviceTask();
                    if (Build.VERSION.SDK_INT < 11) {
                        unbindTask.execute(currentPid);
                    } else {
                        unbindTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPid);
                    }
                }
            });
        }
    }

    /**
     * Holds the latest unbind task; each tap on the unbind button replaces it.
     */
    private UnbindDeviceTask unbindTask;

    private class UnbindDeviceTask extends AsyncTask<String, Void, RemoteResponse> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request starts; the dialog stays until
            // onPostExecute or a cancel.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("正在解除绑定设备，请稍候...");
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog leaves the screen through the back action; the
                    // unbind request keeps running but its result is not handled.
                    UnbindDeviceTask.this.cancel(false);
                    getActivity().onBackPressed();
                }
            });
            // Only the back key cancels the dialog, not touches outside it.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
            progressDialog.show();
            super.onPreExecute();
        }

        protected RemoteResponse unbindDevice(String... params) {
            return DataProxy.getInstance().unBindDevice(params[0]);
        }

        @Override
        protected void onPostExecute(RemoteResponse response) {
            // After cancel(false) AsyncTask calls onCancelled instead of onPostExecute, so this
            // runs only for a task that was not cancelled.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            handleUnbindResponse(response);
        }

        @Override
        protected RemoteResponse doInBackground(String... params) {
            return unbindDevice(params);
        }

        protected void handleUnbindResponse(final RemoteResponse response) {

            if (!isCancelled() && response != null) {
                // Return code 0 means success: edit mode is left, the footer comes back, the menu
                // is refreshed and the list is loaded again so the removed device disappears.
                if (response.rtn == 0) {
                    editMode = false;
                    unbindView.setVisibility(View.GONE);
                    addFooterView.setVisibility(View.VISIBLE);
                    refreshActionbarMenu();
                    Toast.makeText(getActivity(), "解除设备成功！", Toast.LENGTH_SHORT).show();
                    loadDevices();
                } else if (response.rtn == 1004) {
                    Toast.makeText(getActivity(), "请重新登录", Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else {
                    // Any other code shows the server's own message and leaves the screen in edit
                    // mode.
                    Toast.makeText(getActivity(), response.msg, Toast.LENGTH_SHORT).show();
                }
            }
            super.onPostExecute(response);
        }
    }
}
