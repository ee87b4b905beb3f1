/*
 * Keeps downloaded bitmaps in one process-wide cache keyed by url, with a reference count for each
 * url. load counts a reference and, for the first one, enqueues a Volley ImageRequest through
 * ApiClient; BitmapLoadCallback stores the bitmap, and both callbacks decrement pendingCount,
 * which getPendingCount returns. release counts references down and recycles a bitmap when its
 * last reference goes, while onTrimMemory recycles everything. The maps are plain HashMaps with no
 * locking.
 */
package com.calreren.sdk.media;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;
import com.calreren.sdk.fence.ApiClient;
import com.calreren.sdk.infra.Lifecycle;
import com.calreren.sdk.scene.VariableStore;

import java.util.HashMap;
import java.util.Map;

public class ImageCache
    implements Lifecycle
{

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ImageCache instance = null;
    Map<String, Bitmap> bitmaps;
    /**
     * Requests issued minus callbacks received; reset sets it to 0 without cancelling requests in
     * flight, whose callbacks still decrement it.
     */
    int pendingCount;
    private Map<String, Integer> refCounts;

    public static ImageCache getInstance()
    {
        if (instance == null)
        {
            synchronized (ImageCache.class)
            {
                if (instance == null)
                {
                    instance = new ImageCache();
                }
            }
        }
        return instance;
    }

    // Counts a reference to the url and starts a download only for the first one
    public final void load(String url)
    {
        // Example: the first load of a url stores 1 and enqueues a request, and a second load
        // stores 2 and shares the same download.
        Integer integer = refCounts.get(url);
        Integer integer1;
        if (integer != null)
        {
            integer1 = Integer.valueOf(integer.intValue() + 1);
        } else
        {
            integer1 = Integer.valueOf(1);
        }
        refCounts.put(url, integer1);
        if (integer == null || integer.intValue() == 0)
        {
            pendingCount = 1 + pendingCount;
            // Width and height 0 leave the decoded size unscaled, and the null is the bitmap
            // config argument.
            ImageRequest request = new ImageRequest(url, new BitmapLoadCallback(this, url), 0, 0, ImageView.ScaleType.MATRIX, null, new BitmapErrorCallback(this));
            ApiClient.getInstance().enqueue(request);
        }
    }

    public final Bitmap get(String url)
    {
        return bitmaps.get(url);
    }

    @Override
    public final void onAppCreated()
    {
    }

    @Override
    public final void onStart()
    {
    }

    // Drops one reference; the bitmap is recycled once no reference is left
    public final void release(String url)
    {
        if (url == null)
        {
            return;
        }
        // The key comes from VariableStore.resolveUrl, while load and get use the url exactly as
        // given.
        String key = VariableStore.resolveUrl(url);
        Integer integer = refCounts.get(key);
        boolean flag;
        Bitmap bitmap;
        // A count above 1 is decremented; a count of 1, or no entry at all, removes and recycles
        // the bitmap and drops the count.
        if (integer != null && integer.intValue() > 1)
        {
            flag = false;
        } else
        {
            flag = true;
        }
        if (flag)
        {
            bitmap = bitmaps.remove(key);
            if (bitmap != null)
            {
                CommonUtils.recycleBitmap(bitmap);
            }
            refCounts.remove(key);
        } else
        {
            refCounts.put(key, Integer.valueOf(integer.intValue() - 1));
        }
    }

    @Override
    public final void onResume()
    {
    }

    @Override
    public final void onPause()
    {
    }

    @Override
    public final void onTrimMemory()
    {
        for (Bitmap bitmap : bitmaps.values())
        {
            CommonUtils.recycleBitmap(bitmap);
        }
        bitmaps.clear();
        // With the counts cleared, the next load of any url starts a new download.
        refCounts.clear();
    }

    @Override
    public final void onStop()
    {
    }

    @Override
    public final void onActivityCreated()
    {
    }

    @Override
    public final void onReset()
    {
    }

    @Override
    public final void onDestroy()
    {
    }

    public final void reset()
    {
        pendingCount = 0;
    }

    public final int getPendingCount()
    {
        return pendingCount;
    }

    static
    {
        ImageCache.class.getSimpleName();
    }

    public ImageCache()
    {
        pendingCount = 0;
        bitmaps = new HashMap<>();
        refCounts = new HashMap<>();
    }
}
