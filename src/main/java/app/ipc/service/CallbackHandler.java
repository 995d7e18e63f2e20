package app.ipc.service;

import android.os.Handler;
import android.os.Looper;


/**
 * Thin Handler whose only addition is a constructor taking a Handler.Callback.
 */
public class CallbackHandler extends Handler {
    public CallbackHandler(Looper looper) {
        super(looper);
    }

    public CallbackHandler(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }
}
