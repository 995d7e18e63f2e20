/*
 * Runnable that dismisses the dialog it was given; posting it with a delay closes that dialog
 * later.
 */
package app.searchui;

import android.content.DialogInterface;

public final class DismissDialogRunnable implements Runnable {
  public final DialogInterface dialog;

  public DismissDialogRunnable(DialogInterface dialog) {
    this.dialog = dialog;
  }

  @Override
  public void run() {
    dialog.dismiss();
  }
}
