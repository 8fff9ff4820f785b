/*
 * Pages poster headers in a looping pager: setMovies keeps the movies to show, and the adapter
 * reports a near-endless page count while getMovieAt maps any page position back into that list by
 * modulo. Page views removed in destroyItem go into a queue and are taken out again by
 * instantiateItem, so only a few poster views are ever built. getRealItem and getRealCount expose
 * the true list to the pager base class. setMovies has to run before the pager asks for pages,
 * since movies starts out null.
 */
package com.alnolia.phone.cinema.adpter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.phone.cinema.info.InfoCinemaHomeMovie;
import com.alnolia.phone.cinema.view.CinemaHomePosterItemView;
import com.alnolia.phone.tab.recommend.view.CusomPagerAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;

/*******************************************************************************
 * 文件描述：电影页Header显示适配器
 *******************************************************************************/
public class CinemaPosterAdapter extends CusomPagerAdapter {

    protected Context context;   // 上下文

    /**
     * Poster views taken off-screen, waiting to be rebound to another position.
     */
    private Queue<CinemaHomePosterItemView> recycledViews;

    protected List<InfoCinemaHomeMovie> movies;

    public CinemaPosterAdapter(Context context) {
        this.context = context;
        recycledViews = new LinkedList<>();
    }

    /** 设置数据 */
    public void setMovies(InfoCinemaHomeMovie[] movies) {
        // With several movies, only those with a non-blank image are kept; a single movie is kept
        // even if its image is blank. An empty array leaves an empty list.
        this.movies = new ArrayList<>();
        if (movies.length > 1) {
            for (int i = 0; i < movies.length; i++) {
                InfoCinemaHomeMovie movie = movies[i];
                if (StringUtils.isNotBlank(movie.image)) {
                    this.movies.add(movie);
                }
            }
        } else if (movies.length > 0) {
            this.movies.add(movies[0]);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CinemaHomePosterItemView posterView;
        // A reused view is rebound through setData, so it shows the new position's movie.
        if (!recycledViews.isEmpty()) {
            posterView = recycledViews.remove();
        } else {
            posterView = new CinemaHomePosterItemView(context);
        }
        InfoCinemaHomeMovie movie = getMovieAt(position);
        posterView.setData(movie);
        container.addView(posterView);
        return posterView;
    }

    @Override
    public int getCount() {
        // Reports an effectively endless count so the pager can keep swiping; positions are folded
        // back into the real list by getMovieAt.
        return Integer.MAX_VALUE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        CinemaHomePosterItemView view = (CinemaHomePosterItemView) object;
        container.removeView(view);
        // Queued for reuse by the next instantiateItem.
        recycledViews.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so identity is the right match.
        return view == object;
    }

    @Override
    public Object getRealItem(int position) {
        return getMovieAt(position);
    }

    @Override
    public int getRealCount() {
        return movies.size();
    }

    /**
     * Example: with 3 movies, position 7 maps to 7 % 3 = 1. With no movies it returns null, and
     * the modulo is skipped so no division by zero happens.
     */
    public InfoCinemaHomeMovie getMovieAt(int position) {
        final int count = getRealCount();
        if (count > 0) {
            position = position % count;
        }
        return count > 0 ? movies.get(position) : null;
    }
}
