package app.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

/** Class for APIs that can only be checked for when API 17 is available. */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class Api17Compat extends BaseDeviceInfo {

  /** @return User Agent String */
  @Override
  public final String getUserAgent(Context context) {
    // A failure of any kind here, even an Error, drops back to the parent's user agent.
    try {
      return WebSettings.getDefaultUserAgent(context);
    } catch (Throwable e) {
      // ignore
    }
    return super.getUserAgent(context);
  }

  /**
   * @return Number of CPUs.
   */
  @Override
  public final int getCpuCount() {
    // Counts the processors open to the VM at this moment, which may be fewer than the device has.
    return Runtime.getRuntime().availableProcessors();
  }

}
