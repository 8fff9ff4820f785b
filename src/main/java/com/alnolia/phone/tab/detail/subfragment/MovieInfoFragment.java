/*
 * Shows a movie's title and info block and lets a touch on the title bar expand or collapse the
 * intro section. setMovie must be called before the view is created: initViews hides the title
 * area for short videos based on the stored type, and onActivityCreated binds text only when a
 * movie is set. Binding each field is delegated to MovieInfoBinder. It first receives the movie
 * and type, then each group of views in turn.
 */
package com.alnolia.phone.tab.detail.subfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.data.MovieType;
import com.alnolia.phone.KankanFragment;
import com.alnolia.phone.data.Movie;
import com.quavelio.kankan.R;

public class MovieInfoFragment extends KankanFragment {

    private LinearLayout rootLayout;
    private LinearLayout titleBarLayout;
    private LinearLayout introLayout;
    private RelativeLayout titleLayout;
    private ImageButton moreDownButton;
    private ImageButton moreUpButton;

    private Movie movie;
    private int movieType;
    /**
     * Created in initViews, so it exists only once the view is built; onActivityCreated relies on
     * that order.
     */
    MovieInfoBinder movieInfoHelper;

    private TextView titleView;
    private TextView playTimesView;
    private TextView artistView;
    private TextView updateMethodView;
    private TextView introView;
    private TextView introContentView;
    private TextView directorView;
    private TextView yearView;
    private TextView typeView;
    private TextView areaView;
    private TextView directorLabelView;
    private TextView scoreLabelView;
    private TextView scoreView;
    private TextView yearLabelView;
    private TextView typeLabelView;
    private TextView areaLabelView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_movie_info, container, false);
        initViews(rootLayout);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a movie the inflated layout keeps its default text.
        if (movie != null) {
            titleView.setText(movie.title);
            // setMovie must come first so that each bind call below works on this movie and type.
            movieInfoHelper.setMovie(movie, movieType);
            movieInfoHelper.bindUpdateMethod(updateMethodView);
            movieInfoHelper.bindPlayTimes(playTimesView);
            movieInfoHelper.bindActors(artistView);
            movieInfoHelper.bindMovieInfo(introView, introContentView,
                    directorView, directorLabelView, scoreLabelView, scoreView,
                    yearView, yearLabelView, typeView, typeLabelView, areaView, areaLabelView);
        }
    }

    public void setMovie(Movie movie, int movieType) {
        this.movie = movie;
        this.movieType = movieType;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View rootLayout) {
        moreDownButton = (ImageButton) rootLayout.findViewById(R.id.detail_more_down);
        moreUpButton = (ImageButton) rootLayout.findViewById(R.id.detail_more_up);
        titleLayout = (RelativeLayout) rootLayout.findViewById(R.id.detail_title_rlayout);
        titleBarLayout = (LinearLayout) rootLayout.findViewById(R.id.detail_title_linearlayout);
        // Acts only on ACTION_DOWN and returns true for every event, so the title bar consumes the
        // whole gesture. A visible down button means the intro is collapsed, so a touch expands
        // it; otherwise the touch collapses it.
        titleBarLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (moreDownButton.getVisibility() == View.VISIBLE) {
                        toggleIntro(false);
                    } else {
                        toggleIntro(true);
                    }
                }
                return true;
            }
        });
        introLayout = (LinearLayout) rootLayout.findViewById(R.id.detail_fragment_introduction_layout);
        titleView = (TextView) rootLayout.findViewById(R.id.detail_title);
        playTimesView = (TextView) rootLayout.findViewById(R.id.play_times);
        artistView = (TextView) rootLayout.findViewById(R.id.detail_artist_text);
        updateMethodView = (TextView) rootLayout.findViewById(R.id.tv_update_method_info);
        introView = (TextView) rootLayout.findViewById(R.id.movieIntro);
        directorView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_director);
        yearView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_year);
        typeView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_type);
        areaView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_area);
        directorLabelView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_director_label);
        scoreLabelView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_score_label);
        scoreView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_score);
        yearLabelView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_year_label);
        typeLabelView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_type_label);
        areaLabelView = (TextView) rootLayout.findViewById(R.id.tv_intermediatepage_area_label);
        introContentView = (TextView) rootLayout.findViewById(R.id.movieIntroContent);
        movieInfoHelper = new MovieInfoBinder();
        // movieType is the value setMovie stored before view creation, or 0 if it was never
        // called.
        if (MovieType.isShortVideo(movieType)) {
            titleLayout.setVisibility(View.GONE);
        } else {
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * isOpen true collapses the section: it hides the intro and the up button and shows the down
     * button. false expands the intro and shows the up button.
     */
    private void toggleIntro(boolean isOpen) {
        if (isOpen) {
            moreUpButton.setVisibility(View.GONE);
            introLayout.setVisibility(View.GONE);
            moreDownButton.setVisibility(View.VISIBLE);
        } else {
            moreDownButton.setVisibility(View.GONE);
            moreUpButton.setVisibility(View.VISIBLE);
            introLayout.setVisibility(View.VISIBLE);
        }
    }

}
