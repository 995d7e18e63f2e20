package app.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;
import android.webkit.WebView;

/**
 * Platform helper for API level 11 and above.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombHelper extends PlatformHelper {

    /**
     * Turns on hardware acceleration for the activity's window.
     */
    @Override
    public final void enableHardwareAcceleration(Activity activity) {
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /**
     * Pauses and resumes the WebView through its own onPause and onResume calls.
     */
    @Override
    public final void pauseWebView(WebView wv) {
        wv.onPause();
    }

    /**
     * Resumes a WebView.
     * @param wv the WebView to resume.
     */
    @Override
    public final void resumeWebView(WebView wv) {
        wv.onResume();
    }

}
