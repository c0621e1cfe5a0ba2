package com.talvavex.sypusers.support;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Loads an image on a worker thread and sets it on the main thread.
 */
public class AsyncImageLoader {

    public void LoadImage(final String url, final ImageView iv) {
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = new GetImageByUrl().getUrlImage(url);
                if (bitmap != null) {
                    iv.post(new Runnable() {
                        @Override
                        public void run() {
                            iv.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }.start();
    }
}
