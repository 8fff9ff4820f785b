/*
 * Fills the detail screen's text fields from one Movie. setMovie must be called first, since every
 * bind method reads the stored movie directly. Each bind method sets visibility as well as text,
 * so calling it again after a new setMovie fully redraws its views. For short video types,
 * everything except the intro and the play count is hidden.
 */
package com.alnolia.phone.tab.detail.subfragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alnolia.data.MovieType;
import com.alnolia.phone.data.Movie;
import com.alnolia.util.StringUtils2;

/**
 * 把影片信息填进详情页信息区（fragment_movie_info）的各个文本框。短视频只显示简介和播放次数。
 */
public class MovieInfoBinder {

    private Movie movie;
    private int movieType;

    public void setMovie(Movie movie, int movieType) {
        this.movie = movie;
        this.movieType = movieType;
    }

    /**
     * 更新方式，如“每周五更新”；没有时隐藏
     */
    public void bindUpdateMethod(TextView view) {
        // Hidden for short videos, for an empty value and for the literal "not update".
        if (MovieType.isShortVideo(movieType) || TextUtils.isEmpty(movie.updateMethod)
                || "not update".equals(movie.updateMethod)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(movie.updateMethod);
        }
    }

    public void bindPlayTimes(TextView view) {
        // Applies to every movie type; the line is shown only when a play count string is present.
        if (TextUtils.isEmpty(movie.play_times)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText("播放：" + movie.play_times);
        }
    }

    public void bindActors(TextView view) {
        // A null or empty actor array hides the line. movie.actorName, when present, replaces the
        // default label.
        if (MovieType.isShortVideo(movieType) || movie.actors == null || movie.actors.length == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            String label = TextUtils.isEmpty(movie.actorName) ? "主演" : movie.actorName;
            view.setText(label + "：" + StringUtils2.join(movie.actors));
        }
    }

    public void bindMovieInfo(TextView introView, TextView introContentView,
            TextView directorView, TextView directorLabelView, TextView scoreLabelView,
            TextView scoreView, TextView yearView, TextView yearLabelView, TextView typeView,
            TextView typeLabelView, TextView areaView, TextView areaLabelView) {
        introView.setText("简介：");
        introContentView.setText(displayOrUnknown(movie.intro));

        // The intro is set before this check so short videos still show it. The early return skips
        // every other field after hiding it.
        if (MovieType.isShortVideo(movieType)) {
            setVisible(View.GONE, directorView, directorLabelView, scoreLabelView, scoreView,
                    yearView, yearLabelView, typeView, typeLabelView, areaView, areaLabelView);
            return;
        }
        // Made visible again explicitly, because an earlier short-video movie may have hidden
        // these same views.
        setVisible(View.VISIBLE, directorView, directorLabelView, scoreLabelView, scoreView,
                yearView, yearLabelView, typeView, typeLabelView, areaView, areaLabelView);

        directorLabelView.setText((TextUtils.isEmpty(movie.directorName) ? "导演" : movie.directorName) + "：");
        // A null director array is passed on as null instead of being joined, and displayOrUnknown
        // then picks the text.
        directorView.setText(displayOrUnknown(movie.directors == null ? null
                : StringUtils2.join(movie.directors)));
        scoreLabelView.setText("评分：");
        // Any score above 0 is shown as its string value; 0 or less shows "--".
        scoreView.setText(movie.score > 0 ? String.valueOf(movie.score) : "--");
        yearLabelView.setText("年代：");
        yearView.setText(displayOrUnknown(movie.year));
        typeLabelView.setText("类型：");
        // Tags are joined with "/", while directors and actors use StringUtils2's default join.
        typeView.setText(displayOrUnknown(movie.tags == null ? null
                : StringUtils2.joinWithSeparator(movie.tags, "/")));
        areaLabelView.setText("地区：");
        areaView.setText(displayOrUnknown(movie.area));
    }

    // 文本为空时显示“未知”
    private String displayOrUnknown(String text) {
        return StringUtils2.isBlank(text) ? "未知" : text;
    }

    private void setVisible(int visibility, View... views) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }
}
