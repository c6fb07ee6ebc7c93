package app.cache;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Holds the image cache the filter list's thumbnails go through; release() drops what it keeps in
 * memory.
 */
public class CacheHelper {
    private final Context context;

    public CacheHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void release() {
        Glide.get(context).clearMemory();
    }
}
