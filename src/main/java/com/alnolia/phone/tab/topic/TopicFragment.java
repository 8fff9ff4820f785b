/*
 * Shows the list of topics under a title taken from the fragment arguments. On creation it wires
 * the adapter, the click handler and an image-loader scroll listener. It then loads through
 * TopicLoader only when the network is up; otherwise it shows the empty notice with a refresh
 * button, which also starts a load. Loader callbacks switch between the loading page, the list and
 * the not-found notice via showStatus. Tapping a row opens FragmentActivity hosting
 * TopicContentFragment with the topic's id and title.
 */
package com.alnolia.phone.tab.topic;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.data.TopicBean;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.tab.topic.content.TopicContentFragment;
import com.alnolia.phone.widget.CommonEmptyView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.quavelio.kankan.R;

/**
 * 专题列表界面
 * 
 */
public class TopicFragment extends CustomActionBarFragment {
    /* 数据列表 */
    private ListView listView;

    /* 空页面 */
    private CommonEmptyView emptyView;

    /* 适配器 */
    private TopicAdapter adapter;

    /* 专题列表界面状态 */
    public enum EmptyStatus {
        UNKNOWN_STATE, LOADING, LOAD_FAILED, LOAD_SUCCESS, NOT_FOUND_MOVIE
    }

    /* 页面状态 */
    protected EmptyStatus status = EmptyStatus.LOADING;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_topic, container, false);
        // 初始化控件
        initViews(contentView);
        return contentView;
    }

    /**
     * 初始化控件
     */
    private void initViews(View contentView) {
        // Arguments must be set before the view is created; a missing title key just yields null.
        Bundle data = getArguments();
        // 取出标题
        String title = data.getString("intent_key_topic_list_title");
        // 设置标题
        setTitle(title, true);

        listView = (ListView) contentView.findViewById(R.id.lv_topic);
        emptyView = (CommonEmptyView) contentView.findViewById(R.id.empty_view);
        emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTopics();
            }
        });

        // 设置适配器
        adapter = new TopicAdapter(getActivity());
        // 设置点击监听
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        // Pauses image loading while the user scrolls by touch but not during a fling; the two
        // flags are pauseOnScroll and pauseOnFling.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(), true, false));

        NetworkStateManager networkState = NetworkStateManager.getInstance();
        if (networkState.isNetworkAvailable()) {
            loadTopics();
        } else {
            showStatus(EmptyStatus.UNKNOWN_STATE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // initViews adds no header views, so the click position indexes the adapter's topics
            // directly.
            TopicBean.Topic topic = adapter.getTopic(position);

            Intent intent = new Intent(getActivity(), FragmentActivity.class);
            intent.putExtra("intent_key_topicId", topic.id);
            intent.putExtra("intent_key_topic_title", topic.title);
            intent.putExtra("intent_fragment_name", TopicContentFragment.class.getName());

            getActivity().startActivity(intent);
        }
    };

    /**
     * 加载专题列表
     */
    private void loadTopics() {
        // onLoadStarted runs on the calling thread before the fetch, and onLoadFinished runs on
        // the UI thread after it.
        new TopicLoader(getActivity(), new TopicLoader.Callback() {
            @Override
            public void onLoadStarted() {
                // 显示加载提示
                showStatus(EmptyStatus.LOADING);
            }

            @Override
            public void onLoadFinished(TopicBean topic) {
                // A null bean, a null data list or an empty list all count as no results.
                if (topic == null || topic.data == null || topic.data.size() <= 0) {
                    // 没发现数据
                    showStatus(EmptyStatus.NOT_FOUND_MOVIE);
                } else {
                    // The adapter keeps the returned list itself and is then told to redraw.
                    adapter.setTopics(topic.data);
                    adapter.notifyDataSetChanged();
                    // 显示列表页面
                    showStatus(EmptyStatus.LOAD_SUCCESS);
                }
            }
        }).execute();
    }

    /**
     * 页面状态切换
     * 
     * @param status
     *            状态
     */
    private void showStatus(EmptyStatus status) {
        // UNKNOWN_STATE and LOAD_FAILED show the same notice with a refresh button.
        // NOT_FOUND_MOVIE shows a different top text, no bottom text and no refresh button.
        // LOADING leaves the list's visibility as it was, so on a reload after results the list
        // stays visible along with the loading page.
        switch (status) {
        case UNKNOWN_STATE:
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.resetViews();
            emptyView.showEmptyNotice();
            emptyView.showRefreshButton();
            emptyView.setTopText(R.string.common_top_empty_notice);
            emptyView.setBottomText(R.string.common_bottom_empty_notice);
            break;
        case LOADING:
            emptyView.setVisibility(View.VISIBLE);
            emptyView.resetViews();
            emptyView.showLoadingPage();
            break;
        case LOAD_FAILED:
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.resetViews();
            emptyView.showEmptyNotice();
            emptyView.showRefreshButton();
            emptyView.setTopText(R.string.common_top_empty_notice);
            emptyView.setBottomText(R.string.common_bottom_empty_notice);
            break;
        case LOAD_SUCCESS:
            listView.setVisibility(View.VISIBLE);
            emptyView.resetViews();
            emptyView.setVisibility(View.GONE);
            break;
        case NOT_FOUND_MOVIE:
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.resetViews();
            emptyView.showEmptyNotice();
            emptyView.setTopText(R.string.channel_filter_top_empty_notice);
            emptyView.setBottomText(null);
            break;
        default:
            break;
        }
    }
}
