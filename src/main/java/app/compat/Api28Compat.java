package app.compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Creates the main thread handler as an asynchronous handler.
 */
@TargetApi(Build.VERSION_CODES.P)
public final class Api28Compat extends Api26Compat {
  @Override
  public final Handler createHandler(Looper mainLooper) {
    // Messages from this handler skip sync barriers, so they are not held up behind layout passes.
    return Handler.createAsync(mainLooper);
  }
}
