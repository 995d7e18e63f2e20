package app.compat;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.appbrain.internal.ImageLoadListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

/** Utility class to load images from remote with caching. */
final public class ImageLoader {

  /** Mapping of urls to views waiting for that url. */
  public final HashMap<String, List<ImageView>> viewsByUrl;

  /**
   * Callbacks waiting for each url; they are drained and removed by BitmapLoadTask.
   */
  public final HashMap<String, List<Callback>> callbacksByUrl;
  /**
   * We keep track of what urls this imageView has. In this way, when the imageview is reused, we
   * only update it if it still waits for the url that finished loading in viewsByUrl.
   */
  public final WeakHashMap<ImageView, String> urlByView;

  /**
   * Placeholder to put in the memoryCache if we fail to load an image.
   */
  public final Bitmap placeholder;

  /**
   * Zero until the first successful load, when BitmapLoadTask sets it.
   */
  public int maxPixels;

  /** Cache, for faster loading next time. */
  public final BoundedCache memoryCache;

  /** Queue that downloads the images. */
  public final FetchQueue downloader;

  /** Singleton ImageLoader object for the view used on the UI thread. */
  public static ImageLoader instance;

  public ImageLoader() {
    this.viewsByUrl = new HashMap<String, List<ImageView>>();
    this.callbacksByUrl = new HashMap<String, List<Callback>>();
    this.urlByView = new WeakHashMap<ImageView, String>();
    // A distinct 1x1 bitmap; it is compared by identity to spot urls that failed before.
    placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    this.memoryCache = new BoundedCache();
    this.downloader = new FetchQueue();
  }

  /**
   * @return The singleton ImageLoader.
   */
  public static synchronized ImageLoader getInstance() {
    if (instance == null) {
      instance = new ImageLoader();
    }
    return instance;
  }

  /**
   * Callers must be on the UI thread. An empty url reports null to the callback and leaves the
   * view as it is.
   */
  public final synchronized void loadImageWithCallback(ImageView view, String url,
      ImageLoadListener cb) {
    if (!MainThread.isMainThread()) {
      throw new IllegalStateException("Call imagedownloader on the UI thread only.");
    }

    // Always register the ImageView - we will only look at the ones that have
    // the latest url in them when returning.
    if (view != null) {
      // Records the latest url per view, so results for older urls are not applied to this view.
      urlByView.put(view, url);
    }
    if (TextUtils.isEmpty(url)) {
      if (cb != null) {
        cb.onResult(null);
      }
      return;
    }
    // Check the cache first
    BoundedMap entries = memoryCache.entries;
    SoftReference reference = (SoftReference) entries.get(url);
    Object cached;
    if (reference == null) {
      cached = null;
    } else {
      cached = reference.get();
      if (cached == null) {
        // Cleared soft references are dropped, so the url is downloaded again.
        entries.remove(url);
      }
    }
    Bitmap fromCache = (Bitmap) cached;
    if (fromCache != null) {
      // The placeholder means an earlier load failed: the view is hidden and null is reported.
      if (fromCache != placeholder) {
        if (view != null) {
          view.setVisibility(View.VISIBLE);
          view.setImageBitmap(fromCache);
        }
        if (cb != null) {
          cb.onResult(fromCache);
        }
      } else {
        if (view != null) {
          view.setVisibility(View.GONE);
        }
        if (cb != null) {
          cb.onResult(null);
        }
      }
      if (view != null) {
        // Cache hits are served at once, so the view no longer waits for an earlier download.
        urlByView.remove(view);
      }
      return;
    }
    // Image is not in the cache, add it to the queue to be downloaded later.
    if (cb != null) {
      List<Callback> callbacks = callbacksByUrl.get(url);
      if (callbacks == null) {
        callbacks = new ArrayList<Callback>();
        callbacksByUrl.put(url, callbacks);
      }
      callbacks.add(cb);
    }
    List<ImageView> views = viewsByUrl.get(url);
    if (views != null) {
      // Add view to the existing list.
      if (view != null) {
        views.add(view);
      }
    } else {
      // There is no current download for that URL, start one.
      views = new ArrayList<ImageView>();
      if (view != null) {
        views.add(view);
      }
      viewsByUrl.put(url, views);
      // Only the first miss for a url starts a download; later callers join the lists.
      downloader.request(url, new BitmapLoadTask(this, url));
    }
  }

  /** See {@link #loadImageWithCallback(ImageView, String, ImageLoadListener)}. */
  public final synchronized void loadImage(ImageView view, String url) {
    loadImageWithCallback(view, url, null);
  }

}
