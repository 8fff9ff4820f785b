/*
 * Shows recommended movies in a GridView and opens a detail screen for the tapped one. The
 * recommendation response can arrive before or after the view exists. setResponse stores it, and
 * both setResponse and onCreateView call showResponse, which appends it only once the adapter
 * exists. A tap reads the movie back from the adapter by position and passes its id, type, title
 * and product id on to DetailActivity.
 */
package com.alnolia.phone.tab.detail.subfragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.RecommendResponse;
import com.alnolia.phone.tab.detail.MovieRecommendAdapter;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 详情页“相关推荐”：以海报网格显示推荐影片，点击打开该影片的详情页
 */
public class RecommentFragment extends Fragment {

    private GridView gridView;
    private MovieRecommendAdapter adapter;
    private RecommendResponse response;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_recommend, container, false);
        gridView = (GridView) view.findViewById(R.id.detail_recommend_grid);
        // The adapter starts empty; rows are only added by showResponse.
        adapter = new MovieRecommendAdapter(getActivity(), new ArrayList<Movie>());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);
        showResponse();
        return view;
    }

    public void setResponse(RecommendResponse response) {
        this.response = response;
        showResponse();
    }

    /**
     * Needs the adapter and the whole response chain to be non-null; otherwise the response is
     * kept for the next call.
     */
    private void showResponse() {
        if (adapter != null && response != null && response.data != null
                && response.data.items != null) {
            adapter.appendMovies(Arrays.asList(response.data.items), null);
            // Cleared after appending, so a later call to showResponse cannot add the same items a
            // second time.
            response = null;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Movie movie = adapter.getMovie(position);
            // A null movie for the position makes the tap do nothing.
            if (movie != null) {
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtra("id", movie.id);
                intent.putExtra("type", movie.type);
                intent.putExtra("title", movie.title);
                intent.putExtra("productId", movie.productId);
                intent.putExtra("referer", "");
                intent.putExtra(UMengEventUtil.playFromKey, UMengEventUtil.PlayFrom.OTHER);
                intent.putExtra(UMengEventUtil.plateNameKey, "");
                startActivity(intent);
            }
        }
    };
}
