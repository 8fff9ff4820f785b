/*
 * Shows the items of one topic in a grid. It reads three strings from its arguments: the
 * action-bar title, a list title that is forwarded as the plate name when a detail page opens, and
 * the topic id to fetch. initView wires the adapter, the click listener and an image-pause scroll
 * listener, then either starts TopicContentLoader or, with no network, shows the unknown-state
 * notice. The loader callbacks move the screen between a spinner, the grid and a not-found notice
 * through showEmptyStatus.
 */
package com.alnolia.phone.tab.topic.content;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.TopicContentBean;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.tab.topic.TopicFragment;
import com.alnolia.phone.widget.CommonEmptyView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.quavelio.kankan.R;

public class TopicContentFragment extends CustomActionBarFragment {

    private TopicContentAdapter adapter;
    private GridView topicListView;
    private CommonEmptyView emptyView;
    private LinearLayout contentLayout;
    private String listTitle;
    /**
     * Opens DetailActivity for the tapped item. productId is fixed at 0, referer is empty, the
     * play source is HOME, and listTitle is sent under the plate-name key.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // The grid position maps straight onto the adapter's item index.
            TopicContentBean.TopicContent content = adapter.getContent(position);
            Bundle bundle = new Bundle();
            bundle.putInt("id", Integer.valueOf(content.id));
            bundle.putInt("type", Integer.valueOf(content.type));
            bundle.putString("title", content.title);
            bundle.putInt("productId", 0);
            bundle.putString("referer", "");
            bundle.putSerializable(UMengEventUtil.playFromKey, UMengEventUtil.PlayFrom.HOME);
            bundle.putString(UMengEventUtil.plateNameKey, listTitle);
            openActivity(DetailActivity.class, bundle);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_content, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
    	// getArguments() must be non-null; a missing key yields a null title or topic id.
    	String titleString = getArguments().getString("intent_key_topic_title");
    	listTitle = getArguments().getString("intent_key_topic_list_title");
        setTitle(titleString, true);
        emptyView = (CommonEmptyView) view.findViewById(R.id.empty_view);
        topicListView = (GridView) view.findViewById(R.id.gv_topic_list);
        contentLayout = (LinearLayout) view.findViewById(R.id.topic_content);
        adapter = new TopicContentAdapter(getActivity());
        topicListView.setAdapter(adapter);
        topicListView.setOnItemClickListener(itemClickListener);
        // In PauseOnScrollListener the two flags are pauseOnScroll and pauseOnFling, so image
        // loading pauses while the user drags the grid but continues during a fling.
        topicListView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(), true,
                false));
        // Network availability is checked only once, when the view is created.
        if (NetworkStateManager.getInstance().isNetworkAvailable()) {
            loadTopicContent();
        } else {
            showEmptyStatus(TopicFragment.EmptyStatus.UNKNOWN_STATE);
        }
    }

    private void loadTopicContent() {
    	String topicId = getArguments().getString("intent_key_topicId");
        new TopicContentLoader(getActivity(), new TopicContentLoader.Callback() {
            @Override
            public void onStart() {
                // onStart is called from onPreExecute, so the spinner appears on the UI thread
                // before the background fetch begins.
                showEmptyStatus(TopicFragment.EmptyStatus.LOADING);
            }

            @Override
            public void onResult(TopicContentBean result) {
                // A null result, null data and an empty list all lead to NOT_FOUND_MOVIE, so a
                // fetch that returns null looks the same as a topic with no items.
                if (result != null && result.data != null && result.data.size() > 0) {
                    adapter.setItems(result.data);
                    // setItems only replaces the list, so the grid redraws only after this call.
                    adapter.notifyDataSetChanged();
                    showEmptyStatus(TopicFragment.EmptyStatus.LOAD_SUCCESS);
                } else {
                    showEmptyStatus(TopicFragment.EmptyStatus.NOT_FOUND_MOVIE);
                }
            }
        }).load(topicId);
    }

    /**
     * Each case sets the visibility of both the content area and the empty view. LOADING leaves
     * contentLayout at whatever visibility it already has.
     */
    private void showEmptyStatus(TopicFragment.EmptyStatus status) {
        switch (status) {
            case LOADING:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.showEmptyView();
                // showEmptyView makes the inner notice visible and showLoadingPage then hides it
                // again, so the net result is the spinner alone. Swapping the two calls would show
                // both.
                emptyView.showLoadingPage();
                break;
            case LOAD_SUCCESS:
                contentLayout.setVisibility(View.VISIBLE);
                // The spinner is not hidden here, but it disappears along with the whole empty
                // view on the next line.
                emptyView.hideEmptyNotice();
                emptyView.setVisibility(View.GONE);
                break;
            case LOAD_FAILED:
                contentLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.showEmptyView();
                // showEmptyNotice also hides the spinner that the LOADING state may have left
                // showing.
                emptyView.showEmptyNotice();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
                break;
            case NOT_FOUND_MOVIE:
                contentLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.showEmptyView();
                emptyView.showEmptyNotice();
                emptyView.setTopText(R.string.channel_filter_top_empty_notice);
                // Passing null clears the second line of text.
                emptyView.setBottomText(null);
                break;
            // Shows the same notice texts and refresh button as LOAD_FAILED.
            case UNKNOWN_STATE:
                contentLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.showEmptyView();
                emptyView.showEmptyNotice();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
                break;
        }
    }

}
