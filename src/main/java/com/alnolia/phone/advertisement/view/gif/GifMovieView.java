package com.alnolia.phone.advertisement.view.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.alnolia.logging.Log2;
import com.alnolia.phone.advertisement.util.BaseFileCache;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifMovieView extends GifImageView{

    private GifDrawable gifDrawable;

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * GIF paths are played as an animated drawable with the background cleared; other paths are
     * shown as a static background with the image cleared (so is a GIF when the native decoder
     * cannot load). Returns false for null, empty,
     * undecodable or unloadable paths.
     */
    public boolean setImageSource(String filePath){
        boolean result = false;
        if (!TextUtils.isEmpty(filePath)) {
            if (isGifPath(filePath)) {
                try {
                    // The previous gifDrawable is replaced without being recycled; call release()
                    // first to free it.
                    gifDrawable = new GifDrawable(filePath);
                    super.setImageDrawable(gifDrawable);
                    super.setBackgroundDrawable(null);
                    result = true;
                } catch (Exception | LinkageError e) {
                    // without the native decoder the GIF shows as a still image
                    Log2.debug(e.toString());
                    result = loadStaticImage(filePath);
                }
            } else{
                // 非gif图片作为背景显示
                result = loadStaticImage(filePath);
            }
        }
        return result;
    }

    private boolean loadStaticImage(String filePath){
        boolean result = false;
        Drawable drawable = new BaseFileCache().loadDrawable(filePath);
        if(drawable != null){
            setBackgroundDrawable(drawable);
            super.setImageDrawable(null);
            result = true;
        }
        return result;
    }

    private boolean isGifPath(String path){
        // Only the exact lowercase or uppercase extensions match, so a mixed-case ".Gif" is
        // treated as a static image.
        if(path.endsWith(".gif") || path.endsWith(".GIF")){
            return true;
        }
        return false;
    }

    /**
     * Any exception from recycle() is logged; in that case the field is not cleared.
     */
    public void release(){
        try {
            if(gifDrawable != null) {
                gifDrawable.recycle();
                gifDrawable = null;
            }
        } catch (Exception e){
            Log2.debug(e.toString());
        }
    }
}
