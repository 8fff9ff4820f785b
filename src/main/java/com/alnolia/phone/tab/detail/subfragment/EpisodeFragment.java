/*
 * Shows the episode section of a detail screen: an update-status label, a horizontal episode strip
 * (or a vertical list for short videos), a strip of preview clips, and an optional row of four
 * promoted items. The caller hands in the episode list, movie, type and starting index through
 * setData before the view is created, because initViews and onActivityCreated branch on them. A
 * tap on an episode or preview goes through NetworkStateManager and then tells the PlayerFragment
 * in detail_base_fragment to seek; onEpisodeIndexChanged then refreshes highlights and play
 * records. The full episode and preview pickers open as separate activities and send the chosen
 * episode back through onActivityResult.
 */
package com.alnolia.phone.tab.detail.subfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.MovieType;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.KankanFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.ProductAuthority;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.tab.channelpromotion.ChannelPromoteItem;
import com.alnolia.phone.tab.channelpromotion.ChannelPromoteListItemViewChild;
import com.alnolia.phone.tab.channelpromotion.PromoteConfig;
import com.alnolia.phone.tab.detail.EpisodeGridFragment;
import com.alnolia.phone.tab.detail.EpisodeListAdapter;
import com.alnolia.phone.tab.detail.EpisodeListFragment;
import com.alnolia.phone.tab.detail.EpisodeThumbnailAdapter;
import com.alnolia.phone.tab.detail.PHEpisodeListFragment;
import com.alnolia.phone.tab.detail.PlayerFragment;
import com.alnolia.phone.tab.detail.horlistview.AdapterView;
import com.alnolia.phone.tab.detail.horlistview.HListView;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.alnolia.phone.tab.recommend.view.RecommendListItemViewTitle;
import com.alnolia.util.StringUtils2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EpisodeFragment extends KankanFragment implements View.OnClickListener {
    /**
     * playState values: 0 means a main episode is playing and 1 means a preview clip is. The same
     * numbers are passed to PlayerFragment.setSourceIndex.
     */
    private static int STATE_DEFAULT = 0;
    private static int STATE_EPISODE_SELECTED = 1;
    /**
     * Request codes for the two picker activities, matched in onActivityResult.
     */
    private static int REQUEST_EPISODE_LIST = 1;
    private static int REQUEST_PH_EPISODE_LIST = 2;

    private LinearLayout rootLayout;
    private ListView episodeListView;
    private EpisodeListAdapter episodeAdapter;
    private HListView episodeGridView;
    private HListView phEpisodeGridView;
    private EpisodeThumbnailAdapter phEpisodeAdapter;
    private LinearLayout phLayout;
    //剧情头部布局
    private TextView updateInfoView;
    //剧集数据
    private EpisodeList episodeList;
    //影片数据
    private Movie movie;
    /**
     * Checked with MovieType.isShortVideo to choose the strip or the list layout, and compared
     * with 1 in updateEpisodeInfo.
     */
    private int movieType;

    //应用推荐
    private int promoteItemWidth;
    /**
     * Item size for a four-column row, computed by ImageSizer in setupPromotion and applied to
     * each item in loadPromotion.
     */
    private int promoteItemHeight;

    private LinearLayout promoteTitleLayout;
    private RecommendListItemViewTitle promoteTitleView;
    private LinearLayout promoteChildLayout;
    private ChannelPromoteListItemViewChild promoteItem1;
    private ChannelPromoteListItemViewChild promoteItem2;
    private ChannelPromoteListItemViewChild promoteItem3;
    private ChannelPromoteListItemViewChild promoteItem4;

    /**
     * Set only in setupPromotion, so it stays null when promotion setup is skipped; loadPromotion
     * fetches its items through it.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.episode_list, container, false);
        episodeListView = (ListView) rootLayout.findViewById(R.id.list);
        episodeGridView = (HListView) rootLayout.findViewById(R.id.horlist);
        phEpisodeGridView = (HListView) rootLayout.findViewById(R.id.ph_horlist);
        initViews(rootLayout);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // movie is null when setData was never called, and then the section keeps its inflated
        // defaults.
        if (movie != null) {
            updateEpisodeInfo(updateInfoView);
            if (!MovieType.isShortVideo(movieType)) {
                //是否显示  应用推荐
                loadPromotion();
            }
            // Order matters: setListViewHeight measures whatever adapter setupEpisodeViews
            // attached to the vertical list, and it does nothing when no adapter was attached
            // there.
            setupEpisodeViews();
            setListViewHeight(episodeListView);
        }
    }

    // 文本为空时显示“未知”
    private String displayOrUnknown(String text) {
        return StringUtils2.isBlank(text) ? "未知" : text;
    }

    /**
     * 更新剧情界面信息
     **/
    public void updateEpisodeInfo(TextView updateInfo) {
        // Type 1 only gets the fixed "more" label. Every other type derives the label from
        // versionInfo, the update-finished flag and the episode counts.
        if (movieType == 1) {
            String year = displayOrUnknown(movie.year);
            updateInfo.setVisibility(View.VISIBLE);
            updateInfo.setText("更多");
        } else {
            // With no versionInfo and updates still running, the label gives the latest episode
            // number, and the total is appended when totalEpisodeCount is non-zero; e.g. 12 of 40
            // gives "更新至第12集/共40集".
            if (TextUtils.isEmpty(movie.versionInfo) && !movie.isUpdateFinished()) {
                updateInfo.setVisibility(View.VISIBLE);
                String episodeCount = String.valueOf(movie.episodeCount);
                if (movie.totalEpisodeCount == 0) {
                    updateInfo.setText("更新至第" + episodeCount + "集");
                } else {
                    updateInfo.setText("更新至第" + episodeCount + "集/共"
                            + String.valueOf(movie.totalEpisodeCount) + "集");
                }
            } else if (TextUtils.isEmpty(movie.versionInfo)
                    && movie.isUpdateFinished()) {
                // A finished series shows only the total, e.g. 40 gives "40集全".
                updateInfo.setVisibility(View.VISIBLE);
                updateInfo.setText(String.valueOf(movie.totalEpisodeCount) + "集全");
            } else if (TextUtils.isEmpty(movie.versionInfo)) {
                updateInfo.setVisibility(View.GONE);
            } else {
                // versionInfo is non-empty here. Any value that does not fully match the
                // digit-dash pattern forces displayType2 to 1 on the shared Movie object and so
                // gets the "集" suffix; e.g. "12" becomes "更新至12集". A matching value keeps
                // displayType2 and gets "期" unless it is already 1.
                updateInfo.setVisibility(View.VISIBLE);
                String pattern = "[0-9]{4}-[0-9]{2}-[0-9]{2}";
                if (!Pattern.compile(pattern).matcher(movie.versionInfo).matches()) {
                    movie.displayType2 = 1;
                }
                if (movie.displayType2 == 1) {
                    updateInfo.setText("更新至" + movie.versionInfo + "集");
                } else {
                    updateInfo.setText("更新至" + movie.versionInfo + "期");
                }
            }
        }
    }

    //当前选中的集数
    private int selectedIndex = 0;
    private int playState = STATE_DEFAULT;

    /**
     * Handles taps on main episodes from the strip, the list or a picker result. A repeat tap on
     * the episode already playing in main mode is ignored, but the first tap after a preview plays
     * even with the same index because playState differs.
     */
    private final EpisodeListAdapter.EpisodeClickListener episodeSelectedListener
            = new EpisodeListAdapter.EpisodeClickListener() {
        @Override
        public void onEpisodeClick(final Episode episode) {
            if (playState == STATE_DEFAULT && getSelectedIndex() == episode.index) {
                //当是默认播放并且和当前播放集数相同的时候，不做处理。
                return;
            }
            final PlayerFragment player = (PlayerFragment)getFragmentManager().findFragmentById(R.id.detail_base_fragment);
            // A null list or episode shows a "cannot play" toast and returns before the player is
            // touched.
            if (EpisodeFragment.this.episodeList == null || episode == null) {
                Toast.makeText(getActivity(), "无法播放此视频", Toast.LENGTH_LONG).show();
                return;
            }
            //点击的为正片剧集
            player.setSourceIndex(STATE_DEFAULT);
            playState = STATE_DEFAULT;
            NetworkStateManager networkStateManager = NetworkStateManager.getInstance();
            // setSourceIndex and playState are already updated before this check. On mobile data
            // the user has not confirmed, mobile use is switched off and the index change plus
            // seek run only in the first Runnable; the second Runnable does nothing.
            if (networkStateManager.isMobileUnconfirmed()) {
                //运营商网络下先做确认再播放
                networkStateManager.setMobileAllowed(false);
                networkStateManager.checkNetworkForDownload(getActivity(), 0, new Runnable() {
                    @Override
                    public void run() {
                        onEpisodeIndexChanged(episode.index);
                        player.seekTo(episode.index);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } else {
                onEpisodeIndexChanged(episode.index);
                player.seekTo(episode.index);
            }
        }
    };

    /**
     * Builds the episode views from episodeList. Any exception thrown during setup is printed, and
     * the views stay as far as setup got.
     */
    private void setupEpisodeViews() {
        try {
            if (!MovieType.isShortVideo(movieType)) {
                if (episodeList != null && episodeList.episodes.length > 1) {
                    episodeListView.setVisibility(View.GONE);
                    episodeGridView.setVisibility(View.VISIBLE);
                    episodeAdapter = new EpisodeListAdapter(movieType, episodeList, true);
                    episodeAdapter.setListener(episodeSelectedListener);
                    episodeAdapter.setCurrentIndex(selectedIndex);
                    episodeGridView.setAdapter(episodeAdapter);
                    // Descending order is detected from the first two indices alone, and the strip
                    // position is then mirrored; e.g. 20 episodes with selectedIndex 3 scroll to
                    // position 16.
                    if (episodeList.episodes.length > 1
                            && episodeList.episodes[0].index > episodeList.episodes[1].index) {
                        //如果是降序排序的话，需要反算
                        episodeGridView.setSelection(episodeList.episodes.length - 1 - selectedIndex);
                    } else {
                        episodeGridView.setSelection(selectedIndex);
                    }
                    // The preview block appears only when ph_episodes is non-empty; otherwise it
                    // stays hidden as initViews left it.
                    if (episodeList.ph_episodes != null && episodeList.ph_episodes.length > 0) {
                        phLayout.setVisibility(View.VISIBLE);
                        //设置总数
                        TextView phCount = (TextView) rootLayout.findViewById(R.id.pianhua_count);
                        phCount.setText(String.valueOf(episodeList.ph_episodes.length));
                        //设置片花
                        phEpisodeAdapter = new EpisodeThumbnailAdapter(episodeList.ph_episodes, true);
                        phEpisodeGridView.setAdapter(phEpisodeAdapter);
                        phEpisodeGridView.setDividerWidth(10);
                        phEpisodeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                          int position, long id) {
                                Episode episode = null;
                                // The count check drops clicks beyond the adapter's items. A valid
                                // click goes to playEpisode, which switches to preview mode.
                                if(position < phEpisodeAdapter.getCount())
                                    episode = (Episode)phEpisodeAdapter.getItem(position);
                                if(episode != null)
                                    EpisodeFragment.this.playEpisode(episode);
                            }
                        });
                    }
                }else if (episodeList.episodes.length == 1) {
                    // With exactly one episode, the juqing_layout block is hidden and no adapter
                    // is attached.
                    rootLayout.findViewById(R.id.juqing_layout).setVisibility(View.GONE);
                }
            } else {
                ((TextView) rootLayout.findViewById(R.id.detail_juqing)).setText(R.string.detail_episode_remcomment_title);
                rootLayout.findViewById(R.id.juqing_update_info).setVisibility(View.GONE);
                rootLayout.findViewById(R.id.juqing_more).setVisibility(View.GONE);
                episodeListView.setVisibility(View.VISIBLE);
                episodeGridView.setVisibility(View.GONE);
                episodeAdapter = new EpisodeListAdapter(movieType, episodeList);
                episodeAdapter.setListener(episodeSelectedListener);
                episodeAdapter.setCurrentIndex(selectedIndex);
                episodeListView.setAdapter(episodeAdapter);
                // The list scrolls to the episode position divided by 6 when displayType2 is 1,
                // otherwise to the position itself, mirrored first for descending lists; e.g.
                // selectedIndex 13 with displayType2 1 gives row 2.
                if (episodeList.episodes.length > 1
                        && episodeList.episodes[0].index > episodeList.episodes[1].index) {
                    //如果是降序排序的话，需要反算
                    episodeListView.setSelection(
                            (episodeList.episodes.length - 1 - selectedIndex)
                                    / (episodeList.displayType2 == 1 ? 6 : 1));
                } else {
                    episodeListView.setSelection(
                            selectedIndex / (episodeList.displayType2 == 1 ? 6 : 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Highlights and play records are recomputed every time the fragment resumes.
        refreshSelection();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so a cancelled picker leaves the selection as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_EPISODE_LIST) {
                // The picked episode replays through the same listener as a tap, then the strip
                // scrolls to it, mirrored for descending lists as in setupEpisodeViews.
                Episode episode = (Episode) data.getSerializableExtra("episode");
                episodeSelectedListener.onEpisodeClick(episode);
                if (this.episodeList.episodes.length > 1 &&
                        (this.episodeList.episodes[0].index > this.episodeList.episodes[1].index)) {
                    episodeGridView.setSelection(this.episodeList.episodes.length - 1 - episode.index);
                } else {
                    episodeGridView.setSelection(episode.index);
                }
            } else if (requestCode == REQUEST_PH_EPISODE_LIST) {
                Episode episode = (Episode) data.getSerializableExtra("episode_ph");
                // A result without a preview extra is ignored.
                if (episode != null) {
                    playEpisode(episode);
                    phEpisodeGridView.setSelection(episode.index);
                }
            }
        }
    }

    /**
     * Updates only the highlight state, not the player. Both play paths call it next to their seek
     * call.
     */
    public void onEpisodeIndexChanged(int index) {
        selectedIndex = index;
        refreshSelection();
    }

    private void refreshSelection() {
        // In preview mode the preview adapter highlights selectedIndex and the main adapter gets
        // -1 to clear its highlight. In main mode it is the other way round, so at most one strip
        // shows a selection.
        if (playState == STATE_EPISODE_SELECTED) {
            if (phEpisodeAdapter != null) {
                phEpisodeAdapter
                        .setSelectedPosition(selectedIndex);
            }
            if (episodeAdapter != null) {
                episodeAdapter.setCurrentIndex(-1);
            }
        } else {
            if (episodeAdapter != null) {
                episodeAdapter.setCurrentIndex(selectedIndex);
            }
            if (phEpisodeAdapter != null) {
                phEpisodeAdapter
                        .setSelectedPosition(-1);
            }
        }
        if (!MovieType.isShortVideo(movieType)) {
            refreshPlayRecords();
        }

    }

    private int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Loads the play records stored for the movie id and skips those marked new. Records flagged
     * online (isOnline 1) are first matched to an episode index by CloudRecordUtils.
     */
    private void refreshPlayRecords() {
        List<PlayRecord> records = new ArrayList<PlayRecord>();
        if (this.movie != null && this.episodeList != null) {
            PlayRecordDao helper = new PlayRecordDao();
            List<PlayRecord> recordList = helper.getPlayRecord(this.movie.id);
            //处理云记忆数据,填充本地数据
            for (PlayRecord record : recordList) {
                if (!record.isNewRecord()) {
                    if(record.isOnline == 1){
                        CloudRecordUtils.matchEpisodeIndex(episodeList,record);
                    }
                    records.add(record);
                }
            }
        }
        // The adapter is updated only when at least one record survives, so an empty result leaves
        // any records it was given earlier.
        if (episodeAdapter != null && records.size() > 0) {
            episodeAdapter.setPlayRecords(records);
        }
    }

    /**
     * Preview counterpart of episodeSelectedListener. A repeat tap on the preview already playing
     * is ignored, the player source becomes 1, and the seek runs before the index change, the
     * reverse of the main-episode order.
     */
    private void playEpisode(final Episode episode) {
        if (playState == STATE_EPISODE_SELECTED && getSelectedIndex() == episode.index) {
            //当是片花播放并且和当前播放片花集数相同的时候，不做处理。
            return;
        }
        final PlayerFragment player = (PlayerFragment)getFragmentManager().findFragmentById(R.id.detail_base_fragment);
        if (this.episodeList == null || episode == null) {
            Toast.makeText(getActivity(), "无法播放此视频", Toast.LENGTH_LONG).show();
            return;
        }
        //点击的为片花剧集
        player.setSourceIndex(STATE_EPISODE_SELECTED);
        playState = STATE_EPISODE_SELECTED;
        NetworkStateManager networkStateManager = NetworkStateManager.getInstance();
        if (networkStateManager.isMobileUnconfirmed()) {
            //运营商网络切换做确认
            networkStateManager.setMobileAllowed(false);
            networkStateManager.checkNetworkForDownload(getActivity(), 0, new Runnable() {
                @Override
                public void run() {
                    player.seekTo(episode.index);
                    onEpisodeIndexChanged(episode.index);
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            player.seekTo(episode.index);
            onEpisodeIndexChanged(episode.index);
        }
    }

    /**
     * Call this before onCreateView, since initViews and onActivityCreated read the stored type,
     * movie and list. The pd and playType arguments are not stored.
     */
    public void setData(EpisodeList episodeList, Movie movie, ProductAuthority pd, int movieType, int selectedIndex, int playType) {
        this.episodeList = episodeList;
        this.movie = movie;
        this.movieType = movieType;
        this.selectedIndex = selectedIndex;
    }


    /**
     * Wires both "more" headers to onClick and hides the preview block until setupEpisodeViews
     * finds previews. Promotion views are built only for non-short types, using the movieType from
     * setData.
     */
    private void initViews(View rootLayout) {
        rootLayout.findViewById(R.id.detail_juqing_more_layout).setOnClickListener(this);
        rootLayout.findViewById(R.id.detail_pianhua_more_layout).setOnClickListener(this);
        updateInfoView = (TextView) rootLayout.findViewById(R.id.juqing_update_info);
        phLayout = (LinearLayout) rootLayout.findViewById(R.id.pianhua_layout);
        phLayout.setVisibility(View.GONE);
        if (!MovieType.isShortVideo(movieType)) {
            setupPromotion(rootLayout);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail_juqing_more_layout:
                // The list's displayType2, not the movie's, chooses the picker: 1 opens the grid
                // picker and any other value the list picker. Both reply with
                // REQUEST_EPISODE_LIST.
                if (episodeList.displayType2 == 1) { //展示数字部分
                    openEpisodeGrid();
                } else {
                    openEpisodeList();
                }
                break;
            case R.id.detail_pianhua_more_layout:
                openPhEpisodeList();
                break;
        }
    }

    /**
     * The preview picker always receives the whole list and the type, whatever the episode count.
     */
    private void openPhEpisodeList() {
        Bundle b = new Bundle();
        b.putSerializable("episode_detail", this.episodeList);
        b.putInt("movie_type", movieType);
        Intent intent = new Intent(getActivity(), FragmentActivity.class);
        intent.putExtras(b);
        intent.putExtra("intent_fragment_name", PHEpisodeListFragment.class.getName());
        startActivityForResult(intent, REQUEST_PH_EPISODE_LIST);
    }

    //跳转到智能分集页面
    private void openEpisodeGrid() {
        Log.d("goToEpisodeGrid", "mEpisodes.episodes.length:" + this.episodeList.episodes.length);
        Intent intent = new Intent(getActivity(), FragmentActivity.class);
        // Above 500 episodes the intent carries only the fragment name, with no list and no movie
        // type.
        if (this.episodeList.episodes.length <= 500) {
            //剧集过多时不通过Intent传递
            Bundle b = new Bundle();
            b.putSerializable("episode_detail", this.episodeList);
            b.putInt("movie_type", movieType);
            intent.putExtras(b);
        }
        intent.putExtra("intent_fragment_name", EpisodeGridFragment.class.getName());
        startActivityForResult(intent, REQUEST_EPISODE_LIST);
    }

    //跳转到普通分集页面
    private void openEpisodeList() {
        Log.d("goToEpisodeList", "mEpisodes.episodes.length:" + this.episodeList.episodes.length);
        Intent intent = new Intent(getActivity(), FragmentActivity.class);
        // Same 500-episode limit as the grid picker: above it, only the fragment name is sent.
        if (this.episodeList.episodes.length <= 500) {
            //剧集过多时不通过Intent传递
            Bundle b = new Bundle();
            b.putSerializable("episode_detail", this.episodeList);
            b.putInt("movie_type", movieType);
            intent.putExtras(b);
        }
        intent.putExtra("intent_fragment_name", EpisodeListFragment.class.getName());
        startActivityForResult(intent, REQUEST_EPISODE_LIST);
    }

    /**
     * 遍历子view累加高度，设置ListView完整显示所需的高度
     *
     * @param listView Listview
     */
    public static void setListViewHeight(ListView listView) {
        //获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        // Sizes the list to its full content height. Each item is built through the adapter's
        // getView, reusing one convert view, and measured with the list's current width in mode 0
        // (MeasureSpec.UNSPECIFIED) and a zero height spec. The measured heights are summed.
        if (listAdapter != null) {
            int totalHeight = 0;

            int listHeight = listView.getWidth();
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listHeight,
                    0);
            View listItem = null;
            for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
                // listAdapter.getCount()返回数据项的数目
                listItem = listAdapter.getView(i, listItem, listView);
                //计算子项View 的宽高&&第一个测量前可以先设置一下
                if (i == 0) {
                    listItem.setLayoutParams(new ViewGroup.LayoutParams(widthMeasureSpec,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                listItem.measure(widthMeasureSpec, 0); // 计算子项View 的宽高
                //统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Dividers add their height times count minus one; e.g. three 100px items with 2px
            // dividers give 304.
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            // On two specific Build.MODEL values, extra height taken from the
            // detail_bottom_btn_height dimension is added to the total.
            if (Build.MODEL.equals("MI 2A") || Build.MODEL.equals("MI 1SC")) {
                float height40 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        PhoneKankanApplication.instance.getResources().getDimension(R.dimen.detail_bottom_btn_height),
                        PhoneKankanApplication.instance.getResources().getDisplayMetrics());
                params.height += height40;
            }
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * 设置应用推荐模块并初始化
     */
    private void setupPromotion(View rootLayout) {
        // Runs only while PromoteConfig's extension switch is on; otherwise every promotion view
        // field stays null. The title and four items are added hidden. The first three items share
        // equal weight and the last has none.
        mContext = getActivity();
        if (PromoteConfig.isExtension1SwitchOpen(mContext)) {
            promoteTitleLayout = (LinearLayout) rootLayout.findViewById(R.id.hot_list_item_lin_title);
            promoteTitleView = new RecommendListItemViewTitle(mContext, null);
            promoteTitleLayout.addView(promoteTitleView);
            promoteTitleLayout.setVisibility(View.GONE);

            LinearLayout.LayoutParams layoutParamsHorizon =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            LinearLayout.LayoutParams layoutParamsHorizonLast =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            promoteItem1 = new ChannelPromoteListItemViewChild(mContext);
            promoteItem2 = new ChannelPromoteListItemViewChild(mContext);
            promoteItem3 = new ChannelPromoteListItemViewChild(mContext);
            promoteItem4 = new ChannelPromoteListItemViewChild(mContext);
            promoteChildLayout = (LinearLayout) rootLayout.findViewById(R.id.hot_list_item_lin);
            promoteChildLayout.addView(promoteItem1, layoutParamsHorizon);
            promoteChildLayout.addView(promoteItem2, layoutParamsHorizon);
            promoteChildLayout.addView(promoteItem3, layoutParamsHorizon);
            promoteChildLayout.addView(promoteItem4, layoutParamsHorizonLast);
            promoteChildLayout.setVisibility(View.GONE);
            //init size
            ImageSizer sizer = new ImageSizer(mContext);
            int[] itemSize = sizer.computeColumnSize(R.dimen.tab_hot_listview_child_grid_4_width,
                    R.dimen.tab_hot_listview_child_grid_4_height,
                    4);
            promoteItemWidth = itemSize[0];
            promoteItemHeight = itemSize[1];
        }

    }

    //加载数据
    private void loadPromotion() {
        // The row is shown only when the config returns exactly four items; any other count leaves
        // the title and items hidden. Each item is sized, made visible and bound before the
        // container is shown.
        if (PromoteConfig.isExtension1SwitchOpen(getActivity())) {
            ArrayList<ChannelPromoteItem> promoteList
                    = PromoteConfig.getExtension1Items(mContext);
            if (promoteList.size() == 4) {
                showPromotionTitle();
                promoteItem1.refreshLayout(promoteItemWidth, promoteItemHeight);
                promoteItem1.setVisibility(View.VISIBLE);
                promoteItem1.bind(promoteList.get(0),
                        buildImageOptions(R.drawable.common_movie_place_holder));
                promoteItem2.refreshLayout(promoteItemWidth, promoteItemHeight);
                promoteItem2.setVisibility(View.VISIBLE);
                promoteItem2.bind(promoteList.get(1),
                        buildImageOptions(R.drawable.common_movie_place_holder));
                promoteItem3.refreshLayout(promoteItemWidth, promoteItemHeight);
                promoteItem3.setVisibility(View.VISIBLE);
                promoteItem3.bind(promoteList.get(2),
                        buildImageOptions(R.drawable.common_movie_place_holder));
                promoteItem4.refreshLayout(promoteItemWidth, promoteItemHeight);
                promoteItem4.setVisibility(View.VISIBLE);
                promoteItem4.bind(promoteList.get(3),
                        buildImageOptions(R.drawable.common_movie_place_holder));
                promoteChildLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the same placeholder drawable for an empty URI, a failed load and the loading state.
     */
    private DisplayImageOptions buildImageOptions(int placeHolderRes) {
        return ImageLoaderHelper.getDefaultOptionsBuilder()
                .showImageForEmptyUri(placeHolderRes)
                .showImageOnFail(placeHolderRes)
                .showImageOnLoading(placeHolderRes)
                .build();
    }

    //初始化应用推荐 头部
    private void showPromotionTitle() {
        promoteTitleView.setTitle("应用推荐", true);
        promoteTitleLayout.setVisibility(View.VISIBLE);
    }
}
