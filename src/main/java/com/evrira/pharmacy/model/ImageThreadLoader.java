package com.evrira.pharmacy.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Loads images off the UI thread and keeps each loaded image for later requests of its URL.
 */
public class ImageThreadLoader {

  public interface ImageLoadedListener {
    /**
     * Called on the UI thread; the image is null when it could not be loaded.
     */
    void OnImageLoaded(Bitmap imageBitmap);
  }

  /**
   * Static, so it is shared by every loader; entries are never removed here.
   */
  private static final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();
  private final Handler mHandler = new Handler(Looper.getMainLooper());

  /**
   * Returns the image at once when it was loaded before; otherwise returns null and hands the
   * image to the listener when it arrives.
   */
  public Bitmap loadImage(final String url, final ImageLoadedListener listener) throws MalformedURLException {
    // The lock covers only the lookup. Two calls for the same uncached URL both download it, and
    // the later put wins.
    synchronized (mCache) {
      if (mCache.containsKey(url))
        return mCache.get(url);
    }

    // Built before the thread starts, so a malformed URL throws to the caller.
    final URL imageUrl = new URL(url);
    new Thread(new Runnable() {
      public void run() {
        Bitmap bitmap = null;
        try {
          InputStream stream = imageUrl.openStream();
          bitmap = BitmapFactory.decodeStream(stream);
          stream.close();
        } catch (Exception e) {
          Log.e("Pharmacy", "Image " + url + ": " + e);
        }

        // A failed load is not cached, so the next call for the URL tries again.
        if (bitmap != null) {
          synchronized (mCache) {
            mCache.put(url, bitmap);
          }
        }

        final Bitmap result = bitmap;
        // Posted to the main looper so the listener runs on the UI thread.
        mHandler.post(new Runnable() {
          public void run() {
            // With no listener the load only fills the cache.
            if (listener != null)
              listener.OnImageLoaded(result);
          }
        });
      }
    }).start();

    return null;
  }
}
