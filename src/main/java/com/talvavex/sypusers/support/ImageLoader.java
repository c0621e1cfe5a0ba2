/*
 * Keeps row images in a 4 MiB cache measured in bitmap bytes and fetches missing ones with
 * ImageTask, which downloads off the main thread. Both entry points read the cache first. On a
 * miss a task starts, and when it ends it caches the bitmap and sets it on whichever view the
 * ListView finds tagged with the url. Pending tasks sit in tasks so cancelAllTasks can stop them.
 */
package com.talvavex.sypusers.support;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads list row images. A row's ImageView carries its url as tag; a loaded image is set only
 * on the view that still carries that url.
 */
public class ImageLoader {

    private final ListView listView;
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Read and changed without locking, so start and onPostExecute must both run on the main
     * thread.
     */
    private final Set<ImageTask> tasks = new HashSet<ImageTask>();

    public ImageLoader(ListView listView) {
        this.listView = listView;
    }

    public void showImageByAsyncTask(ImageView iv, String url) {
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
        } else {
            start(url);
        }
    }

    /** Loads urls[start] up to, not including, urls[end]. */
    public void loadImages(int start, int end, String[] urls) {
        // end is clamped to the array: start 3 and end 10 over 5 urls loads indexes 3 and 4.
        for (int i = start; i < Math.min(end, urls.length); i++) {
            Bitmap bitmap = cache.get(urls[i]);
            ImageView iv = (ImageView) listView.findViewWithTag(urls[i]);
            if (bitmap == null) {
                start(urls[i]);
            } else if (iv != null) {
                iv.setImageBitmap(bitmap);
            }
        }
    }

    public void cancelAllTasks() {
        for (ImageTask task : tasks) {
            // false lets a running download finish, but a cancelled AsyncTask skips onPostExecute,
            // so its bitmap is neither cached nor shown.
            task.cancel(false);
        }
        tasks.clear();
    }

    private void start(String url) {
        ImageTask task = new ImageTask(url);
        tasks.add(task);
        task.execute();
    }

    private class ImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;

        ImageTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return new GetImageByUrl().getUrlImage(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Removed before the null check, so failed downloads also leave the set.
            tasks.remove(this);
            if (bitmap == null) {
                return;
            }
            cache.put(url, bitmap);
            ImageView iv = (ImageView) listView.findViewWithTag(url);
            if (iv != null) {
                iv.setImageBitmap(bitmap);
            }
        }
    }
}
