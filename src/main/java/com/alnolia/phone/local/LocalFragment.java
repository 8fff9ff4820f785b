/*
 * Hosts four child screens (downloaded items, local videos, remote devices and random videos)
 * behind a row of radio-button tabs. The code swaps them inside one container with child fragment
 * transactions. chooseCurrentFragment picks the starting tab in onCreate, either from the launch
 * arguments or from the tab index saved in AppPrefs. The views are wired in onActivityCreated, and
 * every tab switch writes its index back (1 downloaded, 2 local video, 3 remote device, 4 random).
 * The device tab is shown or hidden only after DeviceListLoader answers asynchronously. Menu,
 * smart-bar and option events are forwarded to whichever child currentFragment holds, and static
 * helpers start KankanPlayerActivity.
 */
package com.alnolia.phone.local;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.config.FeatureSwitch;
import com.alnolia.phone.data.remote.Device;
import com.alnolia.phone.local.random.LocalRandomVideoFragment;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.SettingDialog;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.KankanPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class LocalFragment extends CustomActionBarFragment {

    /**
     * Children are created once in onCreate and compared by identity, with == and instanceof, all
     * through the class. All four are nulled in onDestroy.
     */
    private LocalDownloadedFragment downloadedFragment;
    private LocalVideoFragment localVideoFragment;
    private RemoteDeviceFragment remoteDeviceFragment;
    private LocalRandomVideoFragment randomVideoFragment;

    /**
     * Found in initTabViews, so they are null before onActivityCreated.
     */
    private RadioButton downloadedButton;
    private RadioButton localVideoButton;
    private RadioButton remoteDeviceButton;
    private RadioButton randomVideoButton;

    /**
     * Shown and hidden together with remoteDeviceButton by the device-list callback.
     */
    private ImageView separator;

    /**
     * Set only on the smart-bar path of onCreateOptionsMenu, then passed to the child's
     * onPrepareTopMenuShow.
     */
    private View editButton;

    /**
     * The tab on screen. showFragment uses it to choose what to hide, and the remote-device
     * callback reads it when the device list arrives.
     */
    private Fragment currentFragment;
    private boolean localEnabled = true;
    private boolean remoteEnabled = false;
    private AppPrefs settings;

    private String title;

    private SettingDialog tipDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decides whether remoteDeviceFragment exists at all. When it is off, that field stays
        // null and every path that would select it must fall back.
        remoteEnabled = FeatureSwitch.isEnabled(8);
        settings = AppPrefs.getInstance();
        localVideoFragment = new LocalVideoFragment();
        if (remoteEnabled) {
            remoteDeviceFragment = new RemoteDeviceFragment();
        }
        if (localEnabled) {
            downloadedFragment = new LocalDownloadedFragment();
            randomVideoFragment = new LocalRandomVideoFragment();
        }
        // Must run after the children exist, because it assigns one of them to currentFragment.
        chooseCurrentFragment();
    }
    
    public boolean isLocalEnabled() {
        return localEnabled;
    }

    public void chooseCurrentFragment() {
        // Mirrors the index persisted in AppPrefs, and each branch that picks a tab writes it back
        // at once.
        int pagesFlag = 0;
        if (getArguments() != null) {
            title = getArguments().getString("title");
            // The ifs run in order and later matches overwrite earlier ones. For example,
            // arguments with "task" and "remote" both set end on the device tab with index 3.
            if (getArguments().containsKey("task") && localEnabled) {
                // The task is copied into a fresh Bundle so the downloaded child receives only
                // that key.
                TaskInfo info = (TaskInfo) getArguments().getParcelable("task");
                Bundle arg = new Bundle();
                arg.putParcelable("task", info);
                currentFragment = downloadedFragment;
                currentFragment.setArguments(arg);
                pagesFlag = 1;
                settings.setLocalFragmentCurrentIndex(pagesFlag);
            }
            if (getArguments().getBoolean("local") && localEnabled) {
                currentFragment = downloadedFragment;
                // Cleared after use, so a later call to this method no longer forces the
                // downloaded tab.
                getArguments().remove("local");
                pagesFlag = 1;
                settings.setLocalFragmentCurrentIndex(pagesFlag);
            }
            if (!localEnabled) {
              currentFragment = localVideoFragment;
              pagesFlag = 2;
              settings.setLocalFragmentCurrentIndex(pagesFlag);
            }
            // With remote disabled, remoteDeviceFragment is null, so currentFragment becomes null
            // here and is repaired by the fallback below.
            if (getArguments().getBoolean("remote")) {
                currentFragment = remoteDeviceFragment;
                getArguments().remove("remote");
                pagesFlag = 3;
                settings.setLocalFragmentCurrentIndex(pagesFlag);
            }
            // Arguments that select no existing tab fall back to the first visible tab.
            if (currentFragment == null) {
                // For example, arguments that carry only "title" match none of the ifs, so the
                // downloaded tab is chosen while local tabs are enabled.
                currentFragment = localEnabled ? downloadedFragment : localVideoFragment;
            }
        } else  {
            // With no arguments, the last tab the user chose is restored. Values outside 1 to 4,
            // such as a never-written 0, reach the default branch.
            int index = settings.getLocalFragmentCurrentIndex();
            int showIndex = index;
            // The device tab falls back to the first tab when remote devices are disabled
            if (!remoteEnabled && index == 3) {
                showIndex = 1;
            }
            switch (showIndex) {
            case 1:
                if (localEnabled) {
                  currentFragment = downloadedFragment;
                } else {
                  currentFragment = localVideoFragment;
                }
                break;
            case 2:
                currentFragment = localVideoFragment;
                break;
            case 3:
                currentFragment = remoteDeviceFragment;
                break;
            case 4:
                // If local tabs are off, this case leaves currentFragment as it was.
                if (localEnabled) {
                  currentFragment = randomVideoFragment;
                } 
                break;
            default:
                if (localEnabled) {
                  currentFragment = downloadedFragment;
                } else {
                  currentFragment = localVideoFragment;
                }
                break;
            }
        }
    }
    
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTabViews();
        if (remoteEnabled) {
            refreshRemoteDevices();
        }
        // The device tab is not attached here. refreshRemoteDevices shows it only after the loader
        // reports at least one device.
        if (currentFragment != remoteDeviceFragment) {
            showFragment(currentFragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the radio group with currentFragment, since the tab may have been chosen from
        // arguments or prefs rather than by a click.
        if (currentFragment instanceof LocalDownloadedFragment) {
            downloadedButton.setChecked(true);
        } else if (currentFragment instanceof LocalVideoFragment) {
            localVideoButton.setChecked(true);
        } else if (currentFragment instanceof RemoteDeviceFragment) {
            remoteDeviceButton.setChecked(true);
        } else if (currentFragment instanceof LocalRandomVideoFragment) {
            randomVideoButton.setChecked(true);
        }

        // Runs on every resume, so the device tab's visibility follows the latest list.
        refreshRemoteDevices();
    }

    public void refreshRemoteDevices() {
        DeviceListLoader.getInstance().loadDevices(new DeviceListLoader.OnDevicesLoadedListener() {

            @Override
            public void onDevicesLoaded(List<Device> deviceList) {
                // A null list is treated the same as an empty one.
                if (deviceList != null && deviceList.size() > 0) {
                    remoteDeviceButton.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                    if (currentFragment == remoteDeviceFragment) {
                        // Stay at device fragment
                        showFragment(remoteDeviceFragment);
                        settings.setLocalFragmentCurrentIndex(3);
                    }

                } else {
                    remoteDeviceButton.setVisibility(View.GONE);
                    separator.setVisibility(View.GONE);
                    // Leaving the device tab when the list is empty moves the radio check, the
                    // visible child and the saved index together, so a restart does not restore a
                    // tab that is gone.
                    if (currentFragment == remoteDeviceFragment) {
                        // If there is no device and currently at device fragment, switch to another tab.
                        if (localEnabled) {
                          downloadedButton.setChecked(true);
                          showDownloaded();
                          settings.setLocalFragmentCurrentIndex(1);
                        } else {
                          localVideoButton.setChecked(true);
                          showLocalVideo();
                          settings.setLocalFragmentCurrentIndex(2);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Restores the title passed in the arguments. Null or empty titles leave the bar as it is.
        if (title != null && !title.equals("")) {
            setTitle(false, title, null, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentFragment = null;
        downloadedFragment = null;
        localVideoFragment = null;
        remoteDeviceFragment = null;
        randomVideoFragment = null;
    }

    public void refreshCurrentFragment() {
        // Only three children are handled here. When LocalVideoFragment is current, this method
        // does nothing.
        if (currentFragment instanceof LocalDownloadedFragment) {
            downloadedFragment.onFragmentShown();
        } else if (currentFragment instanceof RemoteDeviceFragment) {
            remoteDeviceFragment.onFragmentShown();
        } else if (currentFragment instanceof LocalRandomVideoFragment) {
            randomVideoFragment.onFragmentShown();
        }
    }

    /**
     * Calls onFragmentHidden on the current child, using the same three-way dispatch as
     * refreshCurrentFragment.
     */
    public void reloadCurrentFragment() {
        if (currentFragment instanceof LocalDownloadedFragment) {
            downloadedFragment.onFragmentHidden();
        } else if (currentFragment instanceof RemoteDeviceFragment) {
            remoteDeviceFragment.onFragmentHidden();
        } else if (currentFragment instanceof LocalRandomVideoFragment) {
            randomVideoFragment.onFragmentHidden();
        }
    }

    /**
     * Children that implement this are told when showFragment swaps them in or out.
     */
    public interface FragmentVisibility {
        void onFragmentHidden();

        void onFragmentShown();
    }

    private void initTabViews() {
        downloadedButton = (RadioButton) getView().findViewById(R.id.downloaded_video);
        downloadedButton.setOnClickListener(tabClickListener);
        // The downloaded tab is hidden when local tabs are off. The remote tab's visibility is
        // left to the device-list callback.
        if (!localEnabled) {
            downloadedButton.setVisibility(View.GONE);
        }
        localVideoButton = (RadioButton) getView().findViewById(R.id.local_video);
        localVideoButton.setOnClickListener(tabClickListener);
        remoteDeviceButton = (RadioButton) getView().findViewById(R.id.remote_device);
        remoteDeviceButton.setOnClickListener(tabClickListener);
        separator = (ImageView) getView().findViewById(R.id.vertical_separater2);
        randomVideoButton = (RadioButton)getView().findViewById(R.id.local_random_video);
        randomVideoButton.setOnClickListener(tabClickListener);
    }
    /**
     * performClick goes through tabClickListener, so the switch and the saved index follow the
     * same path as a user tap. It does nothing before the views exist or while the tab is hidden.
     */
    public void clickDownloadedTab() {
        if (downloadedButton != null && downloadedButton.getVisibility() == View.VISIBLE) {
            downloadedButton.performClick();
        }

    }
    
    /**
     * The caller passes the target, and currentFragment still holds the outgoing child until the
     * end of the method. commitAllowingStateLoss lets a switch happen even after the activity has
     * saved its state.
     */
    private void showFragment(Fragment f) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (currentFragment != f) {
            
            // A child added for the first time gets no onFragmentShown from this method. Only
            // re-showing an already added child triggers it.
            if (!f.isAdded()) {
                transaction.hide(currentFragment)
                .add(R.id.local_fragment_content, f)
                .show(f)
                .commitAllowingStateLoss();
                
            } else {
                transaction.hide(currentFragment)
                        .show(f)
                        .commitAllowingStateLoss();
                if (f instanceof FragmentVisibility) {
                    ((FragmentVisibility)f).onFragmentShown();
                }
            }
            
            // The outgoing child is notified after the transaction is queued, and only then does
            // currentFragment move to f.
            if (currentFragment instanceof FragmentVisibility) {
                ((FragmentVisibility)currentFragment).onFragmentHidden();
            }
            currentFragment = f;
        } else {
            // This path covers the first display of the starting tab and the device tab, where
            // there is nothing to hide.
            if (null != currentFragment && !currentFragment.isAdded()) {
                transaction.add(R.id.local_fragment_content, f)
                        .commitAllowingStateLoss();
                // done at once, so a second device-list answer finds it added
                getChildFragmentManager().executePendingTransactions();
            }
        }
    }
    
    public void removeChildFragments() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Only children that are attached are removed. The downloaded child is not touched here,
        // and everything goes in one transaction.
        if (localVideoFragment.isAdded()) {
          transaction.remove(localVideoFragment);
        }
        if (remoteDeviceFragment != null && remoteDeviceFragment.isAdded()) {
          transaction.remove(remoteDeviceFragment);
        }
        if (randomVideoFragment != null && randomVideoFragment.isAdded()) {
          transaction.remove(randomVideoFragment);
        }
        transaction.commitAllowingStateLoss();
        
    }

    private void showLocalVideo() {
        // Re-selecting the tab that is already showing does nothing.
        if (!(currentFragment instanceof LocalVideoFragment)) {
            if (downloadedFragment != null) {
                // Leaves edit mode on the downloaded list before switching, then lets the local
                // video child react to selection before it is shown.
                downloadedFragment.setEditMode(false);
            }
            localVideoFragment.onTabSelected();
            showFragment(localVideoFragment);
            currentFragment = localVideoFragment;
        }
    }

    private void showDownloaded() {
        if (!(currentFragment instanceof LocalDownloadedFragment)) {
            if (localVideoFragment != null) {
                // The mirror of showLocalVideo: the local video child is told it lost the tab
                // before the downloaded list is shown.
                localVideoFragment.onTabUnselected();
            }
            showFragment(downloadedFragment);
            currentFragment = downloadedFragment;
        }
    }

    private void showRemoteDevice() {
        // The null check keeps this a no-op when remote devices are disabled.
        if (!(currentFragment instanceof RemoteDeviceFragment) && remoteDeviceFragment != null) {
            remoteDeviceFragment.setEditMode(false);
            showFragment(remoteDeviceFragment);
            currentFragment = remoteDeviceFragment;
        }

    }

    private void showRandomVideo() {
        // Turns off edit mode on the random list before showing it, and skips the switch when
        // randomVideoFragment is null.
        if (!(currentFragment instanceof LocalRandomVideoFragment) && randomVideoFragment != null) {
            randomVideoFragment.setEditMode(false);
            showFragment(randomVideoFragment);
            currentFragment = randomVideoFragment;
        }
    }

    private final View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each case switches the child and saves the tab number that chooseCurrentFragment
            // maps back to the same tab.
            switch (v.getId()) {
            case R.id.downloaded_video:
                showDownloaded();
                settings.setLocalFragmentCurrentIndex(1);
                break;
            case R.id.local_video:
                showLocalVideo();
                settings.setLocalFragmentCurrentIndex(2);
                // Records that the local video tab has been visited at least once.
                if (!settings.isTipLocalVideoScan()) {
                    settings.setTipLocalVideoScan(true);
                }
                break;
            case R.id.remote_device:
                showRemoteDevice();
                settings.setLocalFragmentCurrentIndex(3);
                break;
            case R.id.local_random_video:
                showRandomVideo();
                settings.setLocalFragmentCurrentIndex(4);
                break;
            }
        }
    };

    @Override
    public void onSmartTopMenuItemClick(View item, int menuId) {
        // Routed by identity to the visible child. If currentFragment is null, the event is
        // dropped.
        if (currentFragment == downloadedFragment) {
            downloadedFragment.onSmartTopMenuItemClick(item, menuId);
        } else if (currentFragment == localVideoFragment){
            localVideoFragment.onSmartTopMenuItemClick(item, menuId);
        } else if (currentFragment == remoteDeviceFragment) {
            remoteDeviceFragment.onSmartTopMenuItemClick(item, menuId);
        } else if (currentFragment == randomVideoFragment) {
            randomVideoFragment.onSmartTopMenuItemClick(item, menuId);
        }
    }

    /**
     * On smart-bar devices, children update the single top edit view. Otherwise items 102 and 104
     * are removed first, so the child that prepares the menu decides whether they come back. A
     * child not added yet (the device tab waits for the device list) is not asked.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (currentFragment != null && !currentFragment.isAdded()) {
            return;
        }
        if(AppUtils.isSmartBar()) {
            if (downloadedFragment != null && currentFragment == downloadedFragment) {
                downloadedFragment.onPrepareTopMenuShow(editButton);
            } else if (remoteDeviceFragment != null && currentFragment == remoteDeviceFragment) {
                remoteDeviceFragment.onPrepareTopMenuShow(editButton);
            } else if (localVideoFragment != null && currentFragment == localVideoFragment) {
                localVideoFragment.onPrepareTopMenuShow(editButton);
            } else if (randomVideoFragment != null && currentFragment == randomVideoFragment) {
                randomVideoFragment.onPrepareTopMenuShow(editButton);
            }
        } else {
            menu.removeItem(102);
            menu.removeItem(104);
            if (downloadedFragment != null && currentFragment == downloadedFragment) {
                downloadedFragment.onPrepareOptionsMenu(menu);
            } else if (remoteDeviceFragment != null && currentFragment == remoteDeviceFragment) {
                remoteDeviceFragment.onPrepareOptionsMenu(menu);
            } else if (localVideoFragment != null && currentFragment == localVideoFragment) {
                localVideoFragment.onPrepareOptionsMenu(menu);
            } else if (randomVideoFragment != null && currentFragment == randomVideoFragment) {
                randomVideoFragment.onPrepareOptionsMenu(menu);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // On smart-bar devices, the overflow menu and bar are rebuilt with a top edit view, and
        // its reference is kept for onPrepareOptionsMenu.
        if (AppUtils.isSmartBar()) {
            clearOverFlowMenu(menu);
            clearSmartBarView();
            resetActionBar(false, true, "下载");
            editButton = addSmartBarViewTop(4,"编辑");
            invalidateSmartBarArea();
        } else {
            // Otherwise the menu is rebuilt from empty each time. Every known child gets the same
            // cancel/delete items, which onPrepareOptionsMenu then lets the child adjust.
            menu.clear();
            if (currentFragment == downloadedFragment) {
                addCancelDeleteMenu(menu);
            } else if (currentFragment == localVideoFragment) {
                addCancelDeleteMenu(menu);
            } else if (currentFragment == remoteDeviceFragment) {
                addCancelDeleteMenu(menu);
            } else if (currentFragment == randomVideoFragment) {
                addCancelDeleteMenu(menu);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The child's return value is ignored. The result always comes from the superclass.
        if (currentFragment == downloadedFragment) {
            downloadedFragment.onOptionsItemSelected(item);
        } else if (currentFragment == localVideoFragment) {
            localVideoFragment.onOptionsItemSelected(item);
        } else if (currentFragment == remoteDeviceFragment) {
            remoteDeviceFragment.onOptionsItemSelected(item);
        } else if (currentFragment == randomVideoFragment) {
            randomVideoFragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps one title and URL into one-element arrays and starts at index 0 with movie id 0 and no
     * part or type lists.
     */
    public static void playVideo(Context context, String title, String url, String referer) {
        String[] title_list = new String[] { title };
        String[] url_list = new String[] { url };
        startPlayer(context, title_list, url_list, 0, null, null, referer, 0);
    }

    /**
     * The arrays are passed as they are. Both optional lists are added only when non-null, so the
     * player sees the key missing rather than holding null.
     */
    public static void startPlayer(Context context, String[] titles, String[] urls, int movie_id,
            ArrayList<Integer> mp_id, ArrayList<Integer> movie_type, String referer, int index) {
        Intent intent = new Intent(context, KankanPlayerActivity.class);
        intent.putExtra("PLAY_MODE", 1);
        intent.putExtra("TITLE", titles);
        intent.putExtra("URL", urls);
        intent.putExtra("index", index);
        intent.putExtra("MOVIE_ID", movie_id);
        if (mp_id != null)
            intent.putIntegerArrayListExtra("movie_part_id", mp_id);
        if (movie_type != null)
            intent.putIntegerArrayListExtra("movie_type", movie_type);
        intent.putExtra("referer", referer);
        intent.putExtra("inner_launch_player", true);
        context.startActivity(intent);
    }

    public void showScanTipDialog() {
        // A fresh dialog is built on each call and stored in tipDialog. The button's listener does
        // nothing itself.
        tipDialog = new SettingDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessageResource(R.string.local_no_scan_video_tip4)
                .setPositiveButton(R.string.imei_success_btn_success,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
        // Back presses and outside touches cannot dismiss it, so the positive button is the only
        // way out.
        tipDialog.setCancelable(false);
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.show();

    }
}
