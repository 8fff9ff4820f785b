/*
 * Builds and manages a custom action bar for the app's fragments. Each instance inflates one
 * header layout, keeps references to its back button, logo, title views, page title and a
 * container for extra top items, and installs that layout as the host activity's custom action bar
 * view. onCreate picks a layout variant from the concrete subclass type: search bar, centered page
 * title with back button, or plain logo. The setTitle variants, setTitleHasTab and the top-item
 * helpers then change those same views and re-apply the view to the action bar. The resetActionBar
 * methods inflate a fresh layout and replace every view reference, so items and listeners set
 * earlier are dropped.
 */
package com.alnolia.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.DensityUtil;
import com.alnolia.phone.local.LocalDownloadedFragment;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.local.LocalVideoFragment;
import com.alnolia.phone.local.RemoteDeviceFragment;
import com.alnolia.phone.local.random.LocalRandomVideoFragment;
import com.alnolia.phone.tab.channel.ChannelGridFragment;
import com.alnolia.phone.tab.channel.content.ChannelMixFragment;
import com.alnolia.phone.tab.channel.content.ChannelVipFragment;
import com.alnolia.phone.tab.channel.ranking.RankingRecommendFragment;
import com.alnolia.phone.tab.hot.HotTabFragment;
import com.alnolia.phone.tab.hot.HotVideoFragment;
import com.alnolia.phone.tab.my.MyCenterFragment;
import com.alnolia.phone.tab.my.playrecord.PlayRecordFragment;
import com.alnolia.phone.tab.recommend.RecommendChannelFragment;
import com.alnolia.phone.tab.recommend.RecommendFragment;
import com.alnolia.phone.tab.recommend.RecommendHomeFragment;
import com.quavelio.kankan.R;

import java.util.List;

/**
 * The protected helpers read the view fields that onCreate fills, so subclasses call them only
 * after onCreate has run. Home and logo taps cast the host to KankanActivity, so the host activity
 * must be one.
 */
public class CustomActionBarFragment extends BaseMenuFragment implements SmartTopMenuItem.OnSmartTopMenuItemClickListener {
    public ActionBar actionBar;

    /**
     * Static, so one value is shared by every instance. If it is non-null when a search-bar
     * instance is created, it becomes the displayed hot word.
     */
    public static String currSearchWord = null;

    protected View mActionBarView;

    private ImageView mActionBarLogo;

    private ImageView mActionBarBack;

    private ViewGroup mActionBarSmartArea;

    protected TextView mActionBarTitle;

    private TextView mActionbaTitleMore;

    private TextView mPageTitleView;

    /**
     * Screen width in pixels, read from the default display the first time a page title is
     * centered. A value of 0 means it has not been read yet; after that it is cached for this
     * instance.
     */
    private int screenWidth = 0;

    @Override
    public void onCreate(Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);
        // custom acitonbar
        mActionBarView = View.inflate(getActivity(), R.layout.home_action_bar_layout, null);
        mActionBarBack = (ImageView)mActionBarView.findViewById(R.id.action_bar_back);
        mActionBarLogo = (ImageView)mActionBarView.findViewById(R.id.action_bar_logo);
        mActionBarTitle = (TextView)mActionBarView.findViewById(R.id.action_bar_title);
        mActionBarSmartArea = (ViewGroup)mActionBarView.findViewById(R.id.action_bar_smart_area);
        
        mActionbaTitleMore = (TextView) mActionBarView.findViewById(R.id.action_bar_title_more);
        
        mPageTitleView = (TextView)mActionBarView.findViewById(R.id.page_title);
        // The concrete subclass type selects the layout variant. Types in this list get the search
        // bar, the next list gets a centered page title with a back button, and any other subclass
        // only has its logo area wired as a home button.
        if(this instanceof RecommendFragment 
        	|| this instanceof RecommendHomeFragment
        	|| this instanceof RankingRecommendFragment
        	|| this instanceof RecommendChannelFragment
        	|| this instanceof ChannelMixFragment
        	|| this instanceof ChannelGridFragment
        	|| this instanceof ChannelVipFragment
        	|| this instanceof HotTabFragment
        	|| this instanceof MyCenterFragment
        	|| this instanceof HotVideoFragment
        	|| this instanceof LocalDownloadedFragment
        	|| this instanceof LocalFragment
        	|| this instanceof LocalDownloadedFragment
        	){
        	if(currSearchWord != null){
        		((TextView)mActionBarView.findViewById(R.id.hot_search_word)).setText(currSearchWord);
        	}
        	// The search bar stays hidden in the layout until this branch shows it.
        	View searchBtn = mActionBarView.findViewById(R.id.search_bar_layout);
        	searchBtn.setVisibility(View.VISIBLE);
        	searchBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Reads the text at click time, so the activity gets whatever word is
					// currently displayed, not necessarily currSearchWord.
					String hotWord = ((TextView)mActionBarView.findViewById(R.id.hot_search_word)).getText().toString();
		        	Bundle extras = new Bundle();
		        	extras.putString("hotWord", hotWord);
					openActivity(SearchActivity.class ,  extras);
				}
        		
        	});
        }else if(this instanceof LocalVideoFragment 
        	|| this instanceof RemoteDeviceFragment
        	|| this instanceof LocalRandomVideoFragment
        	){
        	mPageTitleView.setVisibility(View.VISIBLE);
        	// Fixed page title text for these local and remote pages.
        	mPageTitleView.setText("下载");
        	
        	// The cast assumes the page title's parent is a RelativeLayout; a null result skips
        	// the centering.
        	RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams)mPageTitleView.getLayoutParams());
        	if(layoutParams != null){
        		if(screenWidth == 0){
        			WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            		Display display = windowManager.getDefaultDisplay();
            		screenWidth = display.getWidth();
        		}
        		// Half of the space left beside a 100dp block becomes the left margin. For
        		// example, with a width of 1080 and a dip2px result of 300, the margin is (1080 -
        		// 300) / 2 = 390. A zero or negative result leaves the layout margins unchanged.
        		int marginLeft= (screenWidth - DensityUtil.dip2px(getActivity(), 100f)) / 2;
        		if(marginLeft > 0){
        			layoutParams.setMargins(marginLeft, 0, 0, 0);
        		}
        	}
        	
        	mActionBarBack.setVisibility(View.VISIBLE);
        	mActionBarLogo.setVisibility(View.GONE);
        	
        	mActionBarBack.setOnClickListener(new View.OnClickListener(){
        		// The item is built once, when the listener is created. Its id is
        		// android.R.id.home, so the activity handles the tap as if the action bar's home
        		// item were pressed.
        		MenuItem item = new ActionMenuItem(getActivity(), 0, android.R.id.home, 0, 0, "");
				@Override
				public void onClick(View v) {
					// Skips the tap while the fragment is detached, because the cast needs a live
					// activity.
					if(getActivity() != null){
						((KankanActivity)getActivity()).onOptionsItemSelected(item);
					}
				}
        		
        	});
        }else{
        	mActionBarView.findViewById(R.id.action_bar_logo_layout_cover).setOnClickListener(new View.OnClickListener(){
        		MenuItem item = new ActionMenuItem(getActivity(), 0, android.R.id.home, 0, 0, "");
				@Override
				public void onClick(View v) {
					if(getActivity() != null){
						((KankanActivity)getActivity()).onOptionsItemSelected(item);
					}
				}
        	});
        }
        // Gives the title the logo drawable by default; setTitle with a null background later
        // replaces it with transparent.
        mActionBarTitle.setBackgroundResource(R.drawable.action_bar_title_logo);
        actionBar = getSherlockActivity().getSupportActionBar();
        actionBar.setCustomView(mActionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        // setDisplayOptions replaces every display flag at once, so only the custom view flag
        // stays set after this line.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Appends an icon item to the top area, tagged with id for onSmartTopMenuItemClick. It returns
     * null, and adds nothing, when the layout has no smart area. Items accumulate in call order,
     * so callers clear the area first to avoid duplicates.
     */
    protected View addSmartBarViewTop(int id, int idRes)
    {
        View view = null;
        if (mActionBarSmartArea!= null)
        {
            view = new SmartTopMenuItem(getActivity());
            ((SmartTopMenuItem)view).setListener(this, id);
            ((SmartTopMenuItem)view).setIconResource(idRes);
            mActionBarSmartArea.addView(view);
        }
        return view;
    }

    /**
     * Same as the icon variant, but shows the title in the normal text color at size 15.
     */
    @SuppressLint("ResourceAsColor")
    protected View addSmartBarViewTop(int id, CharSequence title)
    {
        View view = null;

        if (mActionBarSmartArea != null) {
            view = new SmartTopMenuItem(getActivity());
            ((SmartTopMenuItem)view).setListener(this, id);
            ((SmartTopMenuItem)view).setTextAndColor(title, getResources().getColor(R.color.text_normal));
            ((SmartTopMenuItem)view).setTextSize(15f);
            mActionBarSmartArea.addView(view);
        }

        return view;
    }

    @Override
    public void onSmartTopMenuItemClick(View view, int id)
    {
        // Only ids 0 and 1 have actions here; any other id is ignored unless a subclass overrides
        // this. Id 0 opens search with no hot word. Id 1 starts FragmentActivity, telling it by
        // class name to host PlayRecordFragment.
        switch (id)
        {
            case 0:
                openActivity(SearchActivity.class, null);
                break;
            case 1:
                Intent intent = new Intent(getActivity(), FragmentActivity.class);
                intent.putExtra("intent_fragment_name", PlayRecordFragment.class.getName());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    public void onPrepareTopMenuShow(View view)
    {
    }

    /**
     * Re-sets the same view as the custom view so the action bar picks up changes made to the top
     * area.
     */
    protected void invalidateSmartBarArea()
    {
        if (mActionBarView != null)
        {
            mActionBarView.invalidate();
            getSherlockActivity().getSupportActionBar().setCustomView(mActionBarView);
        }
    }

    /**
     * Removes overflow entries by fixed item ids, so it only affects items that were added under
     * exactly these ids.
     */
    protected void clearOverFlowMenu(Menu menu)
    {
        if (menu != null)
        {
            menu.removeItem(98);
            menu.removeItem(100);
            menu.removeItem(101);
        }
    }

    /**
     * Also makes the area visible again, undoing the GONE set by resetActionBar with a page title
     * or search bar.
     */
    protected void clearSmartBarView()
    {
        if (mActionBarSmartArea != null)
        {
        	mActionBarSmartArea.setVisibility(View.VISIBLE);
            mActionBarSmartArea.removeAllViews();
        }
    }

    /**
     * Shows the main title, switches between back button and logo, and sets the title text and
     * background. Each call replaces the home listener. That listener first forwards a home item
     * to the activity, then runs onClickListener, and does both only while the fragment is
     * attached.
     */
    public void setTitle(boolean isShowToplog, String title, Drawable background, View.OnClickListener titleViewListener, final View.OnClickListener onClickListener)
    {
        showTitle();
        switchTopLog(isShowToplog);

        mActionBarTitle.setText(title);

        // A null background clears the default logo drawable to transparent instead of keeping it.
        if (background != null)
        {
            mActionBarTitle.setBackground(background);
        }
        else
        {
            mActionBarTitle.setBackgroundResource(android.R.color.transparent);
        }

        // A null listener leaves any earlier title listener in place rather than removing it.
        if (titleViewListener != null) {
            mActionBarTitle.setOnClickListener(titleViewListener);
        }

        View home = mActionBarView.findViewById(R.id.action_bar_logo_layout_cover);
       
            // Capturing onClickListener as final lets the anonymous listener call it later.
            home.setOnClickListener(new View.OnClickListener(){
                MenuItem item = new ActionMenuItem(getActivity(), 0, android.R.id.home, 0, 0, "");

                @Override
                public void onClick(View v) {
                    if(getActivity() != null){
                        ((KankanActivity)getActivity()).onOptionsItemSelected(item);
                        if (onClickListener != null)
                        {
                            onClickListener.onClick(v);
                        }
                    }
                }
            });
 
        mActionBarView.invalidate();
        getSherlockActivity().getSupportActionBar().setCustomView(mActionBarView);
    }

    /**
     * Same as the five-argument form, but leaves the existing home listener unchanged.
     */
    public void setTitle(boolean isShowToplog, String title, Drawable background, View.OnClickListener titleViewListener)
    {
        showTitle();
        switchTopLog(isShowToplog);

        mActionBarTitle.setText(title);

        if (background != null)
        {
            mActionBarTitle.setBackground(background);
        }
        else
        {
            mActionBarTitle.setBackgroundResource(android.R.color.transparent);
        }

        if (titleViewListener != null) {
            mActionBarTitle.setOnClickListener(titleViewListener);
        }
        mActionBarView.invalidate();
        getSherlockActivity().getSupportActionBar().setCustomView(mActionBarView);
    }
    
    /**
     * Shows exactly one of the two title views: the secondary title when showTabTitle is true,
     * otherwise the main title. tabListener is attached to whichever one is visible; null keeps
     * that view's earlier listener.
     */
    public void setTitleHasTab(boolean isShowToplog, String tabTitle ,boolean showTabTitle, View.OnClickListener tabListener)
    {
        switchTopLog(isShowToplog);
        if(showTabTitle){
        	
        	mActionBarTitle.setVisibility(View.GONE);
        	mActionbaTitleMore.setText(tabTitle);
        	mActionbaTitleMore.setVisibility(View.VISIBLE);
        	if (tabListener != null) {
        		mActionbaTitleMore.setOnClickListener(tabListener);
            }
        }else{
        	mActionbaTitleMore.setVisibility(View.GONE);
        	mActionBarTitle.setText(tabTitle);
        	mActionBarTitle.setVisibility(View.VISIBLE);
        	if (tabListener != null) {
        		mActionBarTitle.setOnClickListener(tabListener);
            }
        }
        mActionBarView.invalidate();
        
        getSherlockActivity().getSupportActionBar().setCustomView(mActionBarView);
    }
    
    /**
     * True shows the back button and hides the logo; false does the reverse. Both views never show
     * at once.
     */
    private void switchTopLog(boolean isShowToplog)
    {
        if (isShowToplog)
        {
            mActionBarBack.setVisibility(View.VISIBLE);
            mActionBarLogo.setVisibility(View.GONE);
        }
        else
        {
            mActionBarBack.setVisibility(View.GONE);
            mActionBarLogo.setVisibility(View.VISIBLE);
        }
    }

    protected void setTitle(String title, boolean isShowToplog)
    {
        showTitle();
        setTitle(isShowToplog, title, null, null);
    }

    protected void setTitle(int resid, boolean isShowToplog)
    {
        showTitle();
        // The delegate takes only a String, so it is given an empty title first and the resource
        // text is set afterwards.
        setTitle(isShowToplog, "", null, null);
        mActionBarTitle.setText(resid);
    }
    
    private void showTitle(){
        mActionBarTitle.setVisibility(View.VISIBLE);
        mActionbaTitleMore.setVisibility(View.GONE);
    }

    public void setActionBarBack(boolean isShowToplog)
    {
        switchTopLog(isShowToplog);
    }

    /**
     * Rebuilds the header from scratch, only while the fragment is added and attached and
     * AppUtils.isSmartBar() is false. Top items, titles and listeners set before are lost. The
     * search bar and page title keep their layout defaults.
     */
    public void resetActionBar()
    {
        if (isAdded() && getActivity() != null && !AppUtils.isSmartBar())
        {
            // custom acitonbar
            mActionBarView = View.inflate(getActivity(), R.layout.home_action_bar_layout, null);
            mActionBarBack = (ImageView)mActionBarView.findViewById(R.id.action_bar_back);
            mActionBarLogo = (ImageView)mActionBarView.findViewById(R.id.action_bar_logo);
            mActionBarTitle = (TextView)mActionBarView.findViewById(R.id.action_bar_title);
            mActionBarSmartArea = (ViewGroup)mActionBarView.findViewById(R.id.action_bar_smart_area);
            mActionbaTitleMore = (TextView)mActionBarView.findViewById(R.id.action_bar_title_more);
            mPageTitleView = (TextView)mActionBarView.findViewById(R.id.page_title);
            
            mActionBarView.findViewById(R.id.action_bar_logo_layout_cover).setOnClickListener(new View.OnClickListener(){
                MenuItem item = new ActionMenuItem(getActivity(), 0, android.R.id.home, 0, 0, "");
                @Override
                public void onClick(View v) {
                    if(getActivity() != null){
                        ((KankanActivity)getActivity()).onOptionsItemSelected(item);
                    }
                }
            });

            // Uses a local variable, so the public actionBar field keeps its earlier value.
            ActionBar actionBar = getSherlockActivity().getSupportActionBar();
            actionBar.setCustomView(mActionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }
    
    /**
     * Rebuilds the header in one of three modes: search bar, page title with back button, or page
     * title alone. It does nothing when no activity can be found.
     */
    public void resetActionBar(final boolean isSearch,final boolean isShowPageTitle, final String pageTitle)
    {
    	Activity activity = null;
    	if (getActivity() != null) {
    		activity = getActivity();
    	}else{
    		// Falls back to MainActivity.instance when the fragment is detached. That activity is
    		// then used for inflation, screen width and home taps.
    		activity = MainActivity.instance;
    	}
    	if(activity != null){
        // custom acitonbar
        mActionBarView = View.inflate(activity, R.layout.home_action_bar_layout, null);
        mActionBarBack = (ImageView)mActionBarView.findViewById(R.id.action_bar_back);
        mActionBarLogo = (ImageView)mActionBarView.findViewById(R.id.action_bar_logo);
        mActionBarTitle = (TextView)mActionBarView.findViewById(R.id.action_bar_title);
        mActionBarSmartArea = (ViewGroup)mActionBarView.findViewById(R.id.action_bar_smart_area);

        mActionbaTitleMore = (TextView)mActionBarView.findViewById(R.id.action_bar_title_more);
        
        mPageTitleView = (TextView)mActionBarView.findViewById(R.id.page_title);
        
        // Unlike onCreate, this path does not fill in currSearchWord, so the hot word shows the
        // layout default.
        if(isSearch){
        	mActionBarSmartArea.setVisibility(View.GONE);
        	mPageTitleView.setVisibility(View.GONE);
        	final View searchBtn = mActionBarView.findViewById(R.id.search_bar_layout);
        	searchBtn.setVisibility(View.VISIBLE);
        	searchBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					String hotWord = ((TextView)mActionBarView.findViewById(R.id.hot_search_word)).getText().toString();
		        	Bundle extras = new Bundle();
		        	extras.putString("hotWord", hotWord);
					openActivity(SearchActivity.class ,  extras);
				}
        		
        	});
        }else{
        	// The page title mode keeps the top area visible and shows the back button in place of
        	// the logo.
        	if(isShowPageTitle){
	        	mActionBarSmartArea.setVisibility(View.VISIBLE);
	        	mPageTitleView.setVisibility(View.VISIBLE);
	        	mPageTitleView.setText(pageTitle);
	        	
	        	RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams)mPageTitleView.getLayoutParams());
	        	if(layoutParams != null){
	        		if(screenWidth == 0){
	        			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	            		Display display = windowManager.getDefaultDisplay();
	            		screenWidth = display.getWidth();
	        		}
	        		int marginLeft= (screenWidth - DensityUtil.dip2px(activity, 100f)) / 2;
	        		if(marginLeft > 0){
	        			layoutParams.setMargins(marginLeft, 0, 0, 0);
	        		}
	        	}
	        	
	        	mActionBarBack.setVisibility(View.VISIBLE);
	        	mActionBarLogo.setVisibility(View.GONE);
	        	
	        	// Home taps go to the captured activity with no attachment check, so they still
	        	// work after the fragment is detached.
	        	final Activity homeActivity = activity;
	            mActionBarView.findViewById(R.id.action_bar_logo_layout_cover).setOnClickListener(new View.OnClickListener(){
	        		MenuItem item = new ActionMenuItem(homeActivity, 0, android.R.id.home, 0, 0, "");
					@Override
					public void onClick(View v) {
						((KankanActivity)homeActivity).onOptionsItemSelected(item);
					}
	        		
	        	});
        	}else{
        		
        		// The title-only mode hides the top area and the logo; the back button keeps its
        		// layout visibility.
        		mActionBarSmartArea.setVisibility(View.GONE);
        		mActionBarLogo.setVisibility(View.GONE);
        		mPageTitleView.setVisibility(View.VISIBLE);
	        	mPageTitleView.setText(pageTitle);
	        	
	        	RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams)mPageTitleView.getLayoutParams());
	        	if(layoutParams != null){
	        		if(screenWidth == 0){
	        			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
	            		Display display = windowManager.getDefaultDisplay();
	            		screenWidth = display.getWidth();
	        		}
	        		int marginLeft= (screenWidth - DensityUtil.dip2px(activity, 100f)) / 2;
	        		if(marginLeft > 0){
	        			layoutParams.setMargins(marginLeft, 0, 0, 0);
	        		}
	        	}
	        	
	        	final Activity homeActivity = activity;
        		mActionBarView.findViewById(R.id.action_bar_logo_layout_cover).setOnClickListener(new View.OnClickListener(){
	        		MenuItem item = new ActionMenuItem(homeActivity, 0, android.R.id.home, 0, 0, "");
					@Override
					public void onClick(View v) {
						((KankanActivity)homeActivity).onOptionsItemSelected(item);
					}
	        	});
	        

        	}
        }
        mActionBarTitle.setBackgroundResource(R.drawable.action_bar_title_logo);
        // The action bar comes from the fragment's host if present, else from
        // MainActivity.instance; otherwise the actionBar field keeps its earlier value. Exceptions
        // thrown while applying the view are caught and ignored.
        try {
            if (getSherlockActivity() != null) {
                actionBar = getSherlockActivity().getSupportActionBar();
            }else if (MainActivity.instance != null) {
                actionBar = MainActivity.instance.getSupportActionBar();
            }

            actionBar.setCustomView(mActionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        } catch (Exception e) {

        }
    	}
    }

    /**
     * Removes the pager's page fragments, which were added to the activity's FragmentManager, as
     * the view they belong to goes. A manager that is already being destroyed removes them itself
     * and takes no transaction.
     */
    protected void removePageFragments(List<Fragment> fragments) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (fragments == null || fm.isDestroyed()) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fragments) {
            // Fragments not currently added are skipped, so the transaction only holds removals.
            if (fragment.isAdded()) {
                ft.remove(fragment);
            }
        }
        // Unlike commit, this does not throw if the activity state has already been saved; in that
        // case the removal may be lost when the state is restored.
        ft.commitAllowingStateLoss();
    }
}
