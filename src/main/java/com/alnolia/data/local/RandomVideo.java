/*
 * Row entity for a random video: movie id, title, local path, play URL, label and poster, all
 * non-null columns.
 */
package com.alnolia.data.local;

import com.alnolia.mediaserver.download.TaskInfo;

/**
 * 随机视频
 */
public class RandomVideo extends BaseInfo {

    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "movie_id")
    public int movieId;

    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "title")
    public String title;

    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "local_path")
    public String localPath;

    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "play_url")
    public String playUrl;

    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "label")
    public String label;

    @DbField(isNull = false, type = DbField.DataType.TEXT, name = "poster")
    public String poster;

    public TaskInfo taskInfo;

    @Override
    public boolean equals(Object o) {
        // Equality rests on playUrl alone, the same column RandomVideoDao uses to choose between
        // update and insert.
        RandomVideo video = (RandomVideo) o;
        return video != null && video.playUrl.equals(this.playUrl);
    }
}
