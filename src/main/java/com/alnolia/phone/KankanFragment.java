/*
 * Base fragment for screens hosted in KankanActivity. onCreate takes the KankanService instance,
 * makes a MovieSearch helper and resets the action bar to a plain title with an options menu, and
 * onDestroy releases both. Subclasses use its helpers to move between fragments in the content
 * frame, add standard action-bar items, format free storage as text and show a forced re-login
 * dialog.
 */
package com.alnolia.phone;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.MovieSearchView;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.search.MovieSearch;
import com.alnolia.phone.search.SearchResultFragment;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.user.UserManager;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Fragment基类：保证所有Fragment都有title，并支持ActionBar
 */
public abstract class KankanFragment extends SherlockFragment {

	private static final String TAG = "KankanFragment";

	/**
	 * Holds the fragment only weakly, so the menu item does not keep a destroyed fragment
	 * reachable.
	 */
	private static final class SearchExpandListener implements
			MenuItem.OnActionExpandListener {

		private WeakReference<KankanFragment> fragmentRef;

		public SearchExpandListener(KankanFragment fragment) {
			fragmentRef = new WeakReference<KankanFragment>(fragment);
		}

		@Override
		public boolean onMenuItemActionExpand(MenuItem item) {
			return true;
		}

		@Override
		public boolean onMenuItemActionCollapse(MenuItem item) {
			KankanFragment fragment = fragmentRef.get();
			if (fragment != null) {
				// Collapsing the search view on exactly SearchResultFragment (not a subclass)
				// finishes the whole host activity. If the fragment has already been collected,
				// the method returns false and the collapse is refused.
				if (fragment.getClass() == SearchResultFragment.class) {
					fragment.getActivity().finish();
				}
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Menu item ids, also used as the item order in the add helpers below. The ids 102, 107 and
	 * 108 used by other helpers lie outside this range.
	 */
	public final static int MENU_PLAY_RECORD = 1;
	public final static int MENU_SEARCH = 2;
	public final static int MENU_SCAN_ID = 3;
	public final static int MENU_CANCEL_DELETE_ID = 4;
	public final static int MENU_CANCEL_DELETE_FOLDER_ID = 5;
	public final static int MENU_UNBIND_DEVICE = 6;
	public final static int MENU_DOWNLOAD = 7;

	protected MovieSearch mMovieSearch;
	public KankanService mService;

	/**
	 * Returns the activity's title, not the action bar title that setTitle changes.
	 */
	public CharSequence getTitle() {
		return getSherlockActivity().getTitle();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mService is cleared in onDestroy, so subclasses must not use it after destruction.
		mService = KankanService.getInstance();
		mMovieSearch = new MovieSearch(getActivity());
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		// Each fragment starts with the plain title shown and any custom action bar view hidden,
		// undoing what an earlier fragment set.
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMovieSearch.setSubmit(false);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mService = null;
		// mMovieSearch is created in onCreate, so it is non-null here.
		mMovieSearch.closeAdapterCursor();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void refreshActionbarMenu() {
		try {
			if (getActivity() != null) {
				// API 11 and up use the platform call and older releases use the support-library
				// one. Any exception is swallowed and the menu stays as it is.
				if (Build.VERSION.SDK_INT >= 11)
					getActivity().invalidateOptionsMenu();
				else
					getActivity().supportInvalidateOptionsMenu();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superCall = false;
		switch (item.getItemId()) {
		// The search item opens SearchActivity and is reported as handled; every other id goes to
		// the superclass.
		case MENU_SEARCH:
			openActivity(SearchActivity.class, null);
			break;
		default:
			superCall = true;
			break;
		}

		if (superCall) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}
	
	public void onBackPressed() {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	protected void setTitle(CharSequence title) {
		getSherlockActivity().getSupportActionBar().setTitle(title);
	}

	protected void setTitle(int title) {
		getSherlockActivity().getSupportActionBar().setTitle(title);
	}

	/**
	 * Uses this fragment's own FragmentManager and adds no back-stack entry, so Back does not
	 * return here.
	 */
	protected void replaceFragment(Class<?> fragmentClass, Bundle bundle) {
		Fragment fragment = Fragment.instantiate(getActivity(),
				fragmentClass.getName(), bundle);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, fragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * curFragment stays alive but hidden under the new one. Popping the back stack shows it again
	 * with its views and state unchanged. The four animations are enter, exit, pop enter and pop
	 * exit.
	 */
	protected void openFragment(Fragment curFragment, Class<?> fragmentClass,
			Bundle bundle) {
		Fragment fragment = Fragment.instantiate(getActivity(),
				fragmentClass.getName(), bundle);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.right_in, R.anim.left_out,
				R.anim.left_in, R.anim.right_out);
		ft.hide(curFragment);
		ft.add(R.id.content_frame, fragment);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Unlike the two-argument version, this replaces into any container resID through the
	 * activity's support FragmentManager and records a back-stack entry, so Back restores the
	 * previous fragment there.
	 */
	protected void replaceFragment(Fragment fragment,
			Class<?> fragmentClass, int resID, Bundle bundle) {
		Fragment newFragment = Fragment.instantiate(getActivity(),
				fragmentClass.getName(), bundle);
		android.support.v4.app.FragmentManager fm = getActivity()
				.getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction ft = fm
				.beginTransaction();
		ft.setCustomAnimations(R.anim.right_in, R.anim.left_out,
				R.anim.left_in, R.anim.right_out);
		ft.replace(resID, newFragment);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Same hide-and-add pattern as the other openFragment, but into container resID through the
	 * activity's FragmentManager.
	 */
	protected void openFragment(Fragment curFragment, Class<?> fragmentClass,
			int resID, Bundle bundle) {
		Fragment fragment = Fragment.instantiate(getActivity(),
				fragmentClass.getName(), bundle);
		android.support.v4.app.FragmentManager fm = getActivity()
				.getSupportFragmentManager();
		android.support.v4.app.FragmentTransaction ft = fm
				.beginTransaction();
		ft.setCustomAnimations(R.anim.right_in, R.anim.left_out,
				R.anim.left_in, R.anim.right_out);
		ft.hide(curFragment);
		ft.add(resID, fragment);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Returns an empty string when detached. With a path, the size from getAvailableSize fills the
	 * storage_usage format. With an empty or null path it returns a fixed message on API 11 and
	 * up, and no_sdcard on older releases.
	 */
	protected String formatStorageUsageString(String path) {
		String string = "";
		if (getActivity() == null) {
			return string;
		} else if (!TextUtils.isEmpty(path)) {
			string = String.format(
					getActivity().getString(R.string.storage_usage),
					getAvailableSize(path));
		} else {
			if (Build.VERSION.SDK_INT >= 11) {
				string = "下载路径不可用";
			} else {
				string = getActivity().getString(R.string.no_sdcard);
			}
		}
		return string;
	}

	protected String formatStorageUsageString(String tip, String path) {
		String string = "";
		if (getActivity() == null) {
			return string;
		} else if (!TextUtils.isEmpty(path)) {
			// tip itself is used as a format string, so any percent sign in it must be written as
			// "%%".
			string = String.format(tip + "%1$s", getAvailableSize(path));
		} else {
			if (Build.VERSION.SDK_INT >= 11) {
				string = "下载路径不可用";
			} else {
				string = getActivity().getString(R.string.no_sdcard);
			}
		}
		return string;
	}

	protected String getAvailableSize(String path) {
		String string;
		if (getActivity() == null) {
			return "";
		}
		if (!TextUtils.isEmpty(path)) {
			StatFs stat;
			try {
				// A missing or unreadable path makes StatFs throw, and the fixed unavailable
				// message is returned instead of a size.
				stat = new StatFs(path);
				@SuppressWarnings("deprecation")
				long size = (long) stat.getBlockSize() * stat.getAvailableBlocks();
				string = formatSize(size);
			} catch (Exception e) {
				e.printStackTrace();
				string = "下载路径不可用";
			}
		} else {
			if (Build.VERSION.SDK_INT >= 11) {
				string = "下载路径不可用";
			} else {
				string = getActivity().getString(R.string.no_sdcard);
			}
		}
		return string;
	}

	/**
	 * Each step divides by 1024 and drops the remainder. 5,000,000 bytes becomes 4882 KB, then 4
	 * MB, giving "4.00MB". From 1000 MB up the value is shown in GB, so 2048 MB gives "2.00GB" and
	 * 1000 MB gives "0.98GB". Below 1024 bytes the result is "0.00KB".
	 */
	protected String formatSize(long size) {
		String suffix = "KB";
		float fSize = 0;
		if (size >= 1024) {
			suffix = "KB";
			size /= 1024;
			fSize = size;
			if (size >= 1024) {
				suffix = "MB";
				size /= 1024;
				fSize = size;
				if (size >= 1000) {
					suffix = "GB";
					fSize = size / 1024f;
				}
			}
		}

		return String.format(Locale.US, "%.2f", fSize) + suffix;
	}

	protected boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Only KankanActivity subclasses can be opened. The start goes through the host's
	 * startActivity, which adds its slide animation.
	 */
	protected void openActivity(Class<? extends KankanActivity> clazz,
			Bundle bundle) {
		Intent intent = new Intent(getActivity(), clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	protected void finish() {
		// Pops one entry from this fragment's manager. It does not finish the activity, and with
		// an empty back stack nothing happens.
		getFragmentManager().popBackStack();
	}

	protected final void addScanMenu(Menu menu) {
		menu.add(0, MENU_SCAN_ID, MENU_SCAN_ID, "扫描")
				.setIcon(R.drawable.local_scan).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	protected final MenuItem addCancelDeleteMenu(Menu menu) {
		MenuItem item = menu.add(0, MENU_CANCEL_DELETE_ID,
				MENU_CANCEL_DELETE_ID, "编辑");
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			item.setIcon(R.drawable.action_bar_edit);
		}
		return item;
	}

	protected final void addCancelDeleteFolderMenu(Menu menu) {
		menu.add(0, MENU_CANCEL_DELETE_FOLDER_ID, MENU_CANCEL_DELETE_FOLDER_ID,
				"编辑").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	protected final void addPlayRecordMenu(Menu menu) {
		menu.add(0, MENU_PLAY_RECORD, MENU_PLAY_RECORD, "播放记录")
				.setIcon(R.drawable.action_bar_play_record)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	protected final void addSearchMenu(Menu menu) {
		menu.add(0, MENU_SEARCH, MENU_SEARCH, "搜索")
				.setIcon(R.drawable.action_bar_search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * 加刷新的menu选项
	 * 
	 * @param menu
	 */
	protected void addRefreshMenu(Menu menu) {
		menu.add(0, 102, 0, R.string.menu_refresh).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);
	}

	protected void addHotAppMenu(Menu menu) {
		menu.add(0, 107, 106, "热门推荐")
				.setIcon(R.drawable.action_bar_hotapp)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	protected void addHotGameMenu(Menu menu) {
		MenuItem item =  menu.add(0, 108, 106,
				R.string.menu_game_recommend);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (AppPrefs.getInstance().isInitialized()) {
			item.setIcon(R.drawable.action_bar_hotgame_normal_after_click);
		} else {
			item.setIcon(R.drawable.action_bar_hotgame_normal);
		}
	}
	
	protected void addDownloadMenu(Menu menu) {
		menu.add(0, MENU_DOWNLOAD, MENU_DOWNLOAD, "下载")
				.setIcon(R.drawable.action_bar_download)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	protected final void addSearchMenuNew(Menu menu) {
		// Search settings come from the searchable declaration of the host activity's component.
		SearchManager searchManager = (SearchManager) PhoneKankanApplication.appContext
				.getSystemService(Context.SEARCH_SERVICE);
		MovieSearchView searchView = new MovieSearchView(
				getSherlockActivity().getSupportActionBar().getThemedContext());
		// 设置搜索信息
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));
		
		MenuItem item = menu
				.add(0, MENU_SEARCH, MENU_SEARCH, "搜索");
		item.setIcon(R.drawable.action_bar_search)
				.setActionView(searchView)
				.setOnActionExpandListener(new SearchExpandListener(this))
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		mMovieSearch.setSearchView(searchView);
		mMovieSearch.setMenuItem(item);
	}

	protected final void addUnBindMenu(Menu menu) {
		menu.add(0, MENU_UNBIND_DEVICE, MENU_UNBIND_DEVICE, "解绑").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	protected void collapseSearchView() {
		mMovieSearch.collapseSearchView();
	}

	@Override
	public void startActivity(Intent intent) {
		// Routes through the host activity so KankanActivity's animated startActivity applies;
		// getActivity must be non-null.
		getActivity().startActivity(intent);
	}

	
	public void showReloadDialog() {
		Log.d(TAG, "需要从新登录");
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setTitleResource(R.string.tip);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserManager.getInstance().logoutToUserActivity(getActivity(), true);
						getActivity().finish();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserManager.getInstance().logoutToUserActivity(getActivity(), false);
						getActivity().finish();
					}
				});
		builder.setMessage("账号异常，是否重新登录？");
		Dialog dialog = builder.create();
		// Back and outside touches cannot dismiss the dialog, so the user must choose. OK logs out
		// through UserManager with true and Cancel with false, and both then finish the host
		// activity.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		MobclickAgent.onEvent(getActivity(), "showReloadDialog");
	}

}
