/*
 * Empty compatibility layer for Ice Cream Sandwich that inherits everything.
 */
package app.compat;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Api14Compat extends BaseCompat {

}
