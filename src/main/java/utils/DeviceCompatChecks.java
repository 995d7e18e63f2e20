package utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Memory figures of the device, filled in by QSApplication at start, and the checks derived from
 * them.
 */
public final class DeviceCompatChecks {
    public static long totalRamKb;
    /**
     * Zero until QSApplication fills it in, and 0 < 64, so until then every device counts as at
     * risk.
     */
    public static long vmMemoryMb;

    /** A device the system counts as low-RAM, or an app heap under 64 MB, can freeze under load. */
    public static boolean isAtRiskOfFreezing(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // vmMemoryMb is compared in MB: a heap of 48 MB is at risk, one of 64 MB is not.
        return activityManager.isLowRamDevice() || vmMemoryMb < 64L;
    }

    /** The ad banner is left out where it could make the app freeze. */
    public static boolean shouldHideAds(Context context) {
        return isAtRiskOfFreezing(context);
    }
}
