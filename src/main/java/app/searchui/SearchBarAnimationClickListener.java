/*
 * Saves the option picked in the search bar animation dialog: the clicked position indexes the
 * values array, that value is applied under searchBarAnimation, and the dialog is dismissed 300 ms
 * later.
 */
package app.searchui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;

public final class SearchBarAnimationClickListener implements DialogInterface.OnClickListener {
  public final SharedPreferences prefs;
  public final String[] animationValues;

  public SearchBarAnimationClickListener(SharedPreferences prefs, String[] animationValues) {
    this.prefs = prefs;
    this.animationValues = animationValues;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("searchBarAnimation", animationValues[which]);
    editor.apply();
    new Handler().postDelayed(new DismissDialogRunnable(dialog), 300);
  }
}
