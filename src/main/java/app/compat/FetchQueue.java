/*
 * Merges concurrent downloads of the same URL. request adds the task to the list for that URL and
 * starts a FetchTask only for the first task. When the fetch finishes, onPostExecute hands one
 * ImageResponse to every waiting task and removes the entry, so a later request for that URL
 * fetches again. Every access to the listener map holds the map's own lock.
 */
package app.compat;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Internal class used to track current fetches. 
 */
public final class FetchQueue {
    
    /**
     * Maps a URL to the tasks waiting on it; an entry exists only while its fetch is running.
     */
    public final HashMap<String, List<BitmapLoadTask>> listeners =
        new HashMap<String, List<BitmapLoadTask>>();
 
    public static final class ImageResponse {
        public final byte[] bytes;
        public ImageResponse(byte[] bytes) {
            this.bytes = bytes;
        }
    }
  
    public final static class FetchTask extends AsyncTask2 {
        public final String key;
        public final FetchQueue queue;

        public FetchTask(FetchQueue queue, String key) {
            this.queue = queue;
            this.key = key;
        }
        @Override
        public final Object doInBackground() {
            try {
                HttpClient.getInstance();
                final HttpClient.Response response =
                    HttpClient.fetch(key, null, false);
                // A 404 gives a response with null bytes; other codes pass the body through as it
                // is.
                if (response.code == HttpURLConnection.HTTP_NOT_FOUND) {
                    return new ImageResponse(null);
                }
                return new ImageResponse(response.body);
            } catch (Throwable e) {
                // Any failure yields an empty response so the listeners are still notified.
                return new ImageResponse(null);
            }
        }

        @Override
        public final void onPostExecute(final Object result) {
            final ImageResponse response = (ImageResponse) result;
            // The key is removed only after notifying, so requests that join the list before this
            // point get this same response.
            synchronized (queue.listeners) {
                final List<BitmapLoadTask> tasks = queue.listeners.get(key);
                if (tasks != null) {
                    for (final BitmapLoadTask task : tasks) {
                        task.onResult(response);
                    }
                }
                queue.listeners.remove(key);
            }
        }
    }
     
    public FetchQueue() {}

    public void request(final String url, final BitmapLoadTask task) {
        synchronized (listeners) {
            List<BitmapLoadTask> tasks = listeners.get(url);
            // Checked before the add, so only one FetchTask starts per entry.
            final boolean alreadyRequested = (tasks != null);
            if (tasks == null) {
                tasks = new ArrayList<BitmapLoadTask>();
                listeners.put(url, tasks);
            }
            tasks.add(task);
            if (!alreadyRequested) {
                new FetchTask(this, url).execute(new Void[]{null});
            }
        }
    }
}
