/*
 * Shows one channel's ranking list and opens the detail screen for a tapped entry. The "type"
 * argument read in onCreateView is used in three places. It is the key for fetching the list from
 * RankingDataManager. It is also the adapter's list type. The click listener later maps it through
 * ChannelType to the detail screen's movie type and plate name.
 */
package com.alnolia.phone.tab.channel.ranking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.ranking.RankingInfo.RankList;
import com.quavelio.kankan.R;

/**
 * 一个频道的排行榜列表，参数"type"为teleplay/movie/tv/anime
 */
public class RankListFragment extends Fragment {

    private ListView listView;
    private RankListAdapter adapter;
    private String type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rank_list, container, false);
        type = getArguments().getString("type");
        listView = (ListView) v.findViewById(R.id.rank_list);
        adapter = new RankListAdapter(getActivity());
        adapter.setListType(type);
        // The list is read once from the shared RankingDataManager when the view is built, and
        // nothing here refreshes it afterwards.
        adapter.setData(RankingDataManager.getInstance().getRankList(type));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        return v;
    }

    /**
     * The position comes straight from the ListView, so it indexes the same data set handed to the
     * adapter in onCreateView. Ranking entries carry no product id or referer, so those extras are
     * sent as 0 and an empty string.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RankList rank = adapter.getRankItem(position);
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            intent.putExtra("id", rank.movieid);
            intent.putExtra("type", ChannelType.getMovieType(type));
            intent.putExtra("title", rank.title);
            intent.putExtra("productId", 0);
            intent.putExtra("referer", "");
            intent.putExtra(UMengEventUtil.playFromKey, UMengEventUtil.PlayFrom.CHANNEL);
            intent.putExtra(UMengEventUtil.plateNameKey, ChannelType.getName(type));
            startActivity(intent);
        }
    };
}
