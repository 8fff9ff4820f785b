/*
 * Row entity holding only the movie id of a played random video, printed by toString as
 * [movie_id=N].
 */
package com.alnolia.data.local;

/**
 * 随机视频播放记录
 */
public class RandomVideoPlayRecord extends BaseInfo {

    /** 影片id */
    @DbField(isNull = false, type = DbField.DataType.INTEGER, name = "movie_id")
    public int movieId;

    @Override
    public String toString() {
        return "[movie_id=" + movieId + "]";
    }

}
