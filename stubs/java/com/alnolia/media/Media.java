// Stand-in for the maker's native media library: reads durations and makes thumbnails with android.media.MediaMetadataRetriever.
package com.alnolia.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Media {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    /** Duration in seconds; 0 when the file cannot be read. */
    public static int getDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, uri);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : (int) (Long.parseLong(ms) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * Writes a frame near timeUs (any frame when negative), scaled to width x height, as a JPEG to
     * out. Answers whether the file was written.
     */
    public static boolean makeThumbnail(Uri src, File out, int width, int height, int timeUs) {
        if (out == null) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, src);
            Bitmap frame = retriever.getFrameAtTime(timeUs);
            if (frame == null) {
                return false;
            }
            Bitmap thumb = ThumbnailUtils.extractThumbnail(frame, width, height);
            File dir = out.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            FileOutputStream stream = new FileOutputStream(out);
            try {
                return thumb.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        } finally {
            release(retriever);
        }
    }

    private static void setSource(MediaMetadataRetriever retriever, Uri uri) {
        String scheme = uri.getScheme();
        if ((scheme == null || "file".equals(scheme)) && uri.getPath() != null) {
            retriever.setDataSource(uri.getPath());
        } else {
            retriever.setDataSource(context, uri);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing held
        } catch (RuntimeException e) {
            // nothing held
        }
    }
}
