/*
 * Lets a screen supply a movie poster bitmap to the share flow.
 */
package com.alnolia.phone.share;

import android.graphics.Bitmap;

/**
 * 提供分享用的影片海报
 */
public interface MoviePosterInterface {
    Bitmap getMoviePoster();
}
