/*
 * Reads, downsamples and writes bitmaps through static helpers that share one stream-closing
 * routine, closeQuietly. decodeSampledBitmap reads the image twice: first only its bounds, to pick
 * a power-of-two sample size, then the pixels at that size. decodeFile and saveBitmapAsPng turn
 * their failures into a null result or a silent no-op. getFilesDirPath caches the app's files
 * directory in a static field that every later call reuses.
 */
package net.garvovel.QuickSearch.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class BitmapIoUtils {

    /**
     * Null until the first getFilesDirPath call; after that it holds the cached files-directory
     * path, ending in a slash.
     */
    public static String filesDirPath;

    /**
     * Immutable pair of a decoded bitmap and the cropped flag given by whoever builds it.
     */
    public static final class DecodedBitmap {
        public final Bitmap bitmap;
        public final boolean cropped;

        public DecodedBitmap(Bitmap bitmap, boolean cropped) {
            this.bitmap = bitmap;
            this.cropped = cropped;
        }
    }

    /**
     * Only the first call reads the context, so later calls return the same path even when given a
     * different context; the trailing "/" lets callers append a file name directly.
     */
    public static String getFilesDirPath(Context context) {
        if (filesDirPath == null) {
            filesDirPath = context.getFilesDir().getAbsolutePath() + "/";
        }
        return filesDirPath;
    }

    public static Bitmap decodeFile(String path) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(path));
            // Any failure, such as a missing file, lands in the catch and returns null;
            // decodeStream also returns null for data it cannot decode.
            return BitmapFactory.decodeStream(inputStream, null, null);
        } catch (Exception ignored) {
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static Bitmap decodeSampledBitmap(FragmentActivity activity, Uri uri, String fallbackFilePath, int maxWidth) {
        InputStream inputStream = null;
        try {
            inputStream = (uri != null) ? activity.getContentResolver().openInputStream(uri)
                    : new FileInputStream(new File(fallbackFilePath));

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // The target height keeps the source aspect ratio: a 4000x3000 image with maxWidth
            // 1000 gives ratio 0.25 and maxHeight 750.
            final float ratio = (float) maxWidth / options.outWidth;
            final int maxHeight = Math.round(options.outHeight * ratio);
            options.inJustDecodeBounds = false;

            int height = options.outHeight;
            int width  = options.outWidth;
            int inSampleSize = 1;

            if (height > maxHeight || width > maxWidth) {
                int halfHeight = height / 2;
                int halfWidth = width / 2;
                // Doubles the sample size while both halved sides still exceed their limits: for
                // 4000x3000, halves 2000 and 1500 pass at size 1, but 1500/2 = 750 is not above
                // 750, so the size stops at 2 and decodes to 2000x1500.
                while (halfHeight / inSampleSize > maxHeight && halfWidth / inSampleSize > maxWidth) {
                    inSampleSize *= 2;
                }
            }
            options.inSampleSize = inSampleSize;

            // The bounds pass has consumed the stream, so it is closed and the same source
            // reopened before the real decode.
            closeQuietly(inputStream);

            inputStream = (uri != null) ? activity.getContentResolver().openInputStream(uri)
                    : new FileInputStream(new File(fallbackFilePath));
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            return bitmap;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static void saveBitmapAsPng(Bitmap bitmap, String outputPath) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputPath);
            // PNG is lossless, so the quality value 100 has no effect; any IOException is
            // swallowed and the caller gets no sign that the write failed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException ignored) {

        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Null is accepted, and a failed close is only recorded to Crashlytics, so the caller keeps
     * going.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
