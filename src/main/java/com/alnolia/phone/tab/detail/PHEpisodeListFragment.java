/*
 * Shows the ph_episodes of an EpisodeList from the fragment arguments in a list using
 * EpisodeThumbnailAdapter, and returns the tapped Episode to the calling activity under
 * "episode_ph" before finishing it. The ListView is found in onCreateView and filled in
 * onActivityCreated, so setupList needs the view to exist first. The action bar title is the back
 * string rather than the list title.
 */
package com.alnolia.phone.tab.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.quavelio.kankan.R;

public class PHEpisodeListFragment extends CustomActionBarFragment {

    private ListView listView;
    private EpisodeThumbnailAdapter adapter;
    private EpisodeList episodeList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        episodeList = (EpisodeList) getArguments().getSerializable("episode_detail");
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(true, getString(R.string.back), null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail_ph_list, container, false);
        listView = (ListView) view.findViewById(R.id.ph_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupList();
    }

    /**
     * Public, and builds a new adapter on each call. It must run after onCreateView has set
     * listView.
     */
    public void setupList() {
        adapter = new EpisodeThumbnailAdapter(episodeList.ph_episodes, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result holds only the Episode, with no position extra.
                Intent data = new Intent().putExtra("episode_ph", (Episode) adapter.getItem(position));
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
    }
}
