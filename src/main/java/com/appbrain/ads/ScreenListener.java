/*
 * Callbacks a listener receives as a screen opens, changes size, pauses, closes or is dismissed.
 */
package com.appbrain.ads;

public interface ScreenListener {

  public interface ScreenListenerTag {
  }

  public void onOpen();

  public void onSizeChanged(int absoluteWidth, int absoluteHeight);

  public void onPause();

  public void onClose();

  public void onDismiss();
}
