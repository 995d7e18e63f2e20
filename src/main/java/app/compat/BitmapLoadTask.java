package app.compat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Callback that decodes a downloaded image, caches it and distributes the result to all subscribed
 * views and callbacks.
 */
public final class BitmapLoadTask implements Callback {
  /**
   * The loader whose maps and cache are updated under its own lock once the download ends.
   */
  public final ImageLoader imageLoader;
  public final String key;
  public final boolean hideOnFailure;

  public BitmapLoadTask(ImageLoader imageLoader, String key) {
    this.imageLoader = imageLoader;
    this.key = key;
    this.hideOnFailure = true;
  }

  /**
   * Runs once per url download; every view and callback queued for the url gets the same result,
   * even a null one.
   */
  @Override
  public final void onResult(Object result) {
    Bitmap bitmap = null;
    FetchQueue.ImageResponse response = (FetchQueue.ImageResponse) result;
    if (response != null && response.bytes != null) {
      try {
        // A decode that fails or runs out of memory leaves bitmap null, so it is reported as a
        // failure.
        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(response.bytes));
      } catch (OutOfMemoryError e) {
        // Lets make sure things get released.
        System.gc();
      } catch (Exception e) {
        // Ignore, non-fatal.
      }
    }
    // We are done with this task, report the bitmap (possibly null).
    ImageLoader loader = imageLoader;
    String url = key;
    boolean hide = hideOnFailure;
    WeakHashMap<ImageView, String> urlByView = loader.urlByView;
    // Locks the same monitor as loadImageWithCallback, so no view or callback can be added to the
    // lists while they are being drained and removed.
    synchronized (loader) {
      if (bitmap == null) {
        // Mark it as failed. Put it in the memoryCache with the placeholder image, so we don't
        // retry too often.
        AbstractMap entries = loader.memoryCache.entries;
        if (loader.placeholder == null) {
          entries.put(url, null);
        } else {
          entries.put(url, new SoftReference<>(loader.placeholder));
        }
        List<ImageView> views = loader.viewsByUrl.get(url);
        if (views != null) {
          for (ImageView view : views) {
            // Views that have since been given another url are skipped, so a reused view is not
            // changed by a stale download.
            if (view != null && url.equals(urlByView.get(view))) {
              if (hide) {
                view.setVisibility(View.GONE);
              }
              urlByView.remove(view);
            }
          }
        }
        List<Callback> callbacks = loader.callbacksByUrl.get(url);
        if (callbacks != null) {
          for (Callback callback : callbacks) {
            try {
              callback.onResult(null);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        loader.viewsByUrl.remove(url);
      } else {
        // Image load was successful, make it accessible on next load, and set on all views
        if (loader.maxPixels == 0) {
          // The pixel limit is set on first use: a 160 dp square, e.g. 480 by 480 = 230400 pixels
          // at 3 px per dp.
          loader.maxPixels = AppContext.dpToPx(160.0F) * AppContext.dpToPx(160.0F);
        }
        // Bitmaps above the limit are handed to the views but not cached.
        if (bitmap.getWidth() * bitmap.getHeight() <= loader.maxPixels) {
          loader.memoryCache.entries.put(url, new SoftReference<>(bitmap));
        }

        List<ImageView> views = loader.viewsByUrl.get(url);
        if (views != null) {
          for (ImageView view : views) {
            if (view != null && url.equals(urlByView.get(view))) {
              urlByView.remove(view);
              view.setVisibility(View.VISIBLE);
              view.setImageBitmap(bitmap);
            }
          }
        }
        List<Callback> callbacks = loader.callbacksByUrl.get(url);
        if (callbacks != null) {
          for (Callback callback : callbacks) {
            try {
              callback.onResult(bitmap);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
        loader.viewsByUrl.remove(url);
      }
      // Removing both lists ends the download for this url; the next miss starts a fresh request.
      loader.callbacksByUrl.remove(url);
    }
  }
}
