/*
 * Lists an EpisodeList's episodes by title and returns the tapped one to the calling activity. The
 * list comes from the fragment arguments or, failing that, from ObjectSpUtil, and the action bar
 * title is set on each resume. The adapter and click handler are attached only when a list was
 * found. The result intent carries the Episode under "episode" and its array index under
 * "position", and then the activity finishes.
 */
package com.alnolia.phone.tab.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.settings.ObjectSpUtil;
import com.quavelio.kankan.R;

public class EpisodeListFragment extends CustomActionBarFragment {

    private ListView listView;
    private EpisodeListAdapter adapter;
    private EpisodeList episodeList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Arguments take priority, and the object stored under EpisodeList is used only when
            // they give none.
            episodeList = (EpisodeList) args.getSerializable("episode_detail");
        }
        if (episodeList == null) {
            episodeList = (EpisodeList) ObjectSpUtil.loadObject("EpisodeList");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (episodeList != null) {
            setTitle(true, episodeList.title, null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episode_list, container, false);
        // Without an EpisodeList the inflated layout is returned with no adapter, so the list
        // stays empty.
        if (episodeList != null) {
            bindViews(view);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void bindViews(View view) {
        listView = (ListView) view.findViewById(R.id.episode_list_lv);
        adapter = new EpisodeListAdapter(episodeList, getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes episodes directly, since the adapter shows one row per array
                // entry, in order.
                Intent data = new Intent().putExtra("episode", episodeList.episodes[position]).putExtra("position", position);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
    }

    /**
     * Adapts the episodes array with one row per entry, each showing only the title. It holds its
     * own reference to the list and the context.
     */
    private class EpisodeListAdapter extends BaseAdapter {

        private EpisodeList episodeList;
        private Context context;

        public EpisodeListAdapter(EpisodeList episodeList, Context context) {
            this.episodeList = episodeList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return episodeList.episodes.length;
        }

        @Override
        public Object getItem(int position) {
            return episodeList.episodes[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are reused. A new row is inflated, and its TextView cached in a ViewHolder tag,
            // only when no recycled view is given; otherwise the cached holder is read back.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.episode_list_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.episode_title_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String title = episodeList.episodes[position].title;
            holder.titleView.setText(title);
            return convertView;
        }

        class ViewHolder {
            TextView titleView;
        }
    }
}
