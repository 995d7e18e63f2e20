package app.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

/**
 * Class for APIs that can only be checked for when at least API 20 is available.
 */
@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
public class Api20Compat extends Api18Compat {

  /** @return Flags that describe the screen. */
  @Override
  public final int getScreenFlags(Context context) {
    // Stays 0 when no display is found or the lookup throws.
    int screenInfo = 0;
    try {
      DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
      Display[] displays = dm.getDisplays();
      if (displays != null && displays.length > 0) {
        // Find 'the' display: the default one, else the first valid one.
        int buffpos = 0;
        Display theDisplay = displays[buffpos];
        // Starts from the first display and scans the rest: the default display wins, otherwise
        // the first valid one replaces an invalid choice.
        while (++buffpos < displays.length) {
          if (displays[buffpos].isValid()) {
            if (displays[buffpos].getDisplayId() == Display.DEFAULT_DISPLAY) {
              theDisplay = displays[buffpos];
              break;
            }
            // Heuristics to get better values when no sure to which is the default display.
            if (!theDisplay.isValid()) {
              theDisplay = displays[buffpos];
            }
          }
        }
        // Always odd when a display was found, e.g. state 2 gives 5, so 1 marks a known state.
        screenInfo =  1 + 2 * theDisplay.getState();
      }
    } catch (Throwable t) {
      // Can't get the displays, report it.
      ErrorReporter.reportWarning("Problem getting screenflags", t);
    }
    // These bits sit two places above the parent's flags, which must therefore fit in the low 2
    // bits.
    return (screenInfo << 2) + super.getScreenFlags(context);
  }

}
